package com.brirotro.cardiacscout.data.provider

import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import app.database.AppDatabase
import com.j256.ormlite.android.AndroidDatabaseResults
import com.j256.ormlite.dao.CloseableIterator
import com.j256.ormlite.stmt.QueryBuilder
import com.j256.ormlite.support.DatabaseResults
import com.brirotro.cardiacscout.model.HealthData

/**
 * @description SampleDataProvider is a common struct to access database
 */
class SampleDataProvider : BaseContentProvider() {

    companion object {
        /**
         * Both URI patterns below are registered under this authority; URIs with any other
         * authority never match.
         */
        private val authority = "org.test.auth"

        /**
         * The MIME type for a single sample data row.
         */
        val contentTypeItem = "vnd.android.cursor.item/sampleData"

        /**
         * The MIME type for multiple sample data rows.
         */
        val contentTypeDir = "vnd.android.cursor.dir/sampleData"
        val eventContentTypeDir = "vnd.android.cursor.dir/event"
        val eventContentTypeItem = "vnd.android.cursor.item/event"
    }

    /**
     * match returns UriMatcher.NO_MATCH (-1) for any URI not registered in init.
     */
    val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

    init {
        // "sampleData" matches the whole collection; "sampleData/#" matches one row by numeric id,
        // e.g. sampleData/42 gives CODE_SAMPLE_ITEM.
        uriMatcher.addURI(authority, "sampleData", CODE_SAMPLE_BASE)
        uriMatcher.addURI(authority, "sampleData/#", CODE_SAMPLE_ITEM)
    }

    /**
     * @description Returns the MIME type of data at the given URI.
     */
    override fun getType(uri: Uri): String? {
        // Unregistered URIs, including event URIs, fall to the else branch.
        val code = uriMatcher.match(uri)
        return when (code) {
            CODE_SAMPLE_BASE -> contentTypeDir
            CODE_SAMPLE_ITEM -> contentTypeItem
            else -> ""
        }
    }

    /**
     * The database is opened on the first query.
     */
    override fun onCreate(): Boolean {
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val match = uriMatcher.match(uri)
        if (match == CODE_SAMPLE_BASE) {
            return queryHealthData()
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder)
    }

    /**
     * Builds an unfiltered query over all HealthData rows through the cached DAO; context!! throws
     * if the provider has no context yet. The caller closes the returned cursor.
     */
    private fun queryHealthData(): Cursor {
        var queryBuilder: QueryBuilder<HealthData, Any>
        var dao = AppDatabase.getInstance(this.context!!).getCachedDao(HealthData::class.java)
        queryBuilder = dao.queryBuilder();

        var iterator: CloseableIterator<HealthData> = dao.iterator(queryBuilder.prepare())

        var results: DatabaseResults? = iterator.rawResults
        // The cast throws ClassCastException unless the results come from the ORMLite
        // Android backend, which wraps a raw Cursor.
        var rawCursor = (results as AndroidDatabaseResults).rawCursor
        // Handed back before its first row, so a caller reads every row with moveToNext.
        rawCursor.moveToPosition(-1)
        return rawCursor;
    }
}
