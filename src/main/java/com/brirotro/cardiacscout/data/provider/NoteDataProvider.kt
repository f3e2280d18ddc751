package com.brirotro.cardiacscout.data.provider

import android.database.Cursor
import android.net.Uri
import app.database.AppDatabase
import com.brirotro.cardiacscout.model.NoteModel
import com.j256.ormlite.android.AndroidDatabaseResults

/**
 * @description NoteDataProvider exposes the MIME types for note data and answers queries with all NoteModel rows.
 */
class NoteDataProvider : BaseContentProvider() {
    /**
     * MIME strings follow Android's vnd.android.cursor.item/ and .dir/ convention for one note
     * versus many; getType answers with the collection type.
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
     * All NoteModel rows as a cursor over the table; the caller closes it.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val dao = AppDatabase.getInstance(this.context!!).getCachedDao(NoteModel::class.java)
        // Handed back before its first row, so a caller reads every row with moveToNext.
        return (dao.iterator().rawResults as AndroidDatabaseResults).rawCursor.apply { moveToPosition(-1) }
    }
}
