package com.brirotro.cardiacscout.data.provider

import android.net.Uri

/**
 * @description UserDataProvider exposes the MIME types for user data; its operations are not implemented.
 */
class UserDataProvider : BaseContentProvider() {

    /**
     * MIME strings follow Android's vnd.android.cursor.item/ and .dir/ convention for one user
     * versus many; getType below throws rather than returning them.
     */
    companion object {

        /**
         * The MIME type for a single user.
         */
        val contentTypeItem = "vnd.android.cursor.item/user"

        /**
         * The MIME type for multiple users.
         */
        val contentTypeDir = "vnd.android.cursor.dir/user"
    }

    /**
     * @description Not implemented; always throws NotImplementedError.
     */
    override fun getType(uri: Uri): String? {
        TODO("not implemented")
    }

    /**
     * @description Not implemented; always throws NotImplementedError.
     */
    override fun onCreate(): Boolean {
        TODO("not implemented")
    }
}
