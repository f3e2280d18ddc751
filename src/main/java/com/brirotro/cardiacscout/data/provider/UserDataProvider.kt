package com.brirotro.cardiacscout.data.provider

import android.database.Cursor
import android.net.Uri
import app.database.AppDatabase
import com.brirotro.cardiacscout.model.Account
import com.j256.ormlite.android.AndroidDatabaseResults

/**
 * @description UserDataProvider exposes the MIME types for user data and answers queries with all Account rows.
 */
class UserDataProvider : BaseContentProvider() {

    /**
     * MIME strings follow Android's vnd.android.cursor.item/ and .dir/ convention for one user
     * versus many; getType answers with the collection type.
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

    override fun getType(uri: Uri): String? {
        return contentTypeDir
    }

    /**
     * The database is opened on the first query.
     */
    override fun onCreate(): Boolean {
        return true
    }

    /**
     * All Account rows as a cursor over the table; the caller closes it.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val dao = AppDatabase.getInstance(this.context!!).getCachedDao(Account::class.java)
        // Handed back before its first row, so a caller reads every row with moveToNext.
        return (dao.iterator().rawResults as AndroidDatabaseResults).rawCursor.apply { moveToPosition(-1) }
    }
}
