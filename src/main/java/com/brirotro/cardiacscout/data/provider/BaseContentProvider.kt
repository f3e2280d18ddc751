package com.brirotro.cardiacscout.data.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/**
 * @description BaseContentProvider is a common struct to access database
 */
abstract class BaseContentProvider : ContentProvider() {
    /**
     * Codes come in base and item pairs per table, with the item being base plus one: 1000 and
     * 1001, sample 2000 and 2001, event 3000 and 3001.
     */
    companion object {
        const val CODE_BASE = 1000
        const val CODE_BASE_ITEM = 1001

        const val CODE_SAMPLE_BASE = 2000
        const val CODE_SAMPLE_ITEM = 2001

        const val CODE_EVENT_BASE = 3000;
        const val CODE_EVENT_ITEM = 3001;
    }

    /**
     * @description Deletion is not implemented; always throws NotImplementedError.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        TODO("not implemented")
    }

    /**
     * A subclass that does not override this throws NotImplementedError on every insert.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        TODO("not implemented")
    }

    /**
     * A subclass can fall back here for unmatched URIs, which then throw.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        TODO("not implemented")
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        TODO("not implemented")
    }
}
