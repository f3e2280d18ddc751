package com.brirotro.cardiacscout.data.provider

import android.net.Uri

/**
 * @description NoteDataProvider exposes the MIME types for note data; its operations are not implemented.
 */
class NoteDataProvider : BaseContentProvider() {
    /**
     * MIME strings follow Android's vnd.android.cursor.item/ and .dir/ convention for one note
     * versus many; getType below throws rather than returning them.
     */
    companion object {
        /**
         * The MIME type for a single note.
         */
        val contentTypeItem = "vnd.android.cursor.item/note"

        /**
         * The MIME type for multiple notes.
         */
        val contentTypeDir = "vnd.android.cursor.dir/note"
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
