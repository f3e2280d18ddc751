/*
 * Extends the OrmLite open helper with a cache of DAOs keyed by entity class name. The four
 * constructors pass their arguments unchanged to the matching superclass constructor. getCachedDao
 * fills daoCache the first time each class is requested and returns the stored DAO after that.
 * close empties the cache, so DAOs built for the closed connection are not handed out again.
 */
package com.brirotro.baselibrary.base

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.dao.Dao
import java.io.File
import java.io.InputStream
import java.sql.SQLException

abstract class BaseOrmLiteSqliteOpenHelper : OrmLiteSqliteOpenHelper {
    /**
     * A plain HashMap; within this class it is read and written only in the synchronized
     * getCachedDao, apart from the clear in close.
     */
    val daoCache: HashMap<String, Dao<*, *>> = HashMap()

    constructor(context: Context, databaseName: String,
                factory: SQLiteDatabase.CursorFactory?, databaseVersion: Int) : super(context, databaseName, factory, databaseVersion)

    constructor(context: Context, databaseName: String,
                factory: SQLiteDatabase.CursorFactory?, databaseVersion: Int,
                configFileId: Int) : super(context, databaseName, factory, databaseVersion, configFileId)

    constructor(context: Context, databaseName: String,
                factory: SQLiteDatabase.CursorFactory?, databaseVersion: Int,
                configFile: File) : super(context, databaseName, factory, databaseVersion, configFile)

    constructor(context: Context, databaseName: String,
                factory: SQLiteDatabase.CursorFactory?, databaseVersion: Int,
                stream: InputStream) : super(context, databaseName, factory, databaseVersion, stream)

    override fun close() {
        super.close()
        // Cleared after super.close, so the next getCachedDao call builds a new DAO.
        daoCache.clear()
    }

    // DAOs are created once and cached by the simple name of their class
    @Synchronized
    @Throws(SQLException::class)
    fun <T> getCachedDao(clazz: Class<T>): Dao<T, Any> {
        var dao: Dao<T, Any>? = null
        val className = clazz.simpleName
        if (daoCache.containsKey(className)) {
            // The stored entry is cast to the requested type without a runtime check.
            dao = daoCache[className] as Dao<T, Any>
        }
        if (dao == null) {
            dao = super.getDao<Dao<T, Any>, T>(clazz)
            daoCache[className] = dao
        }
        // Non-null here, because the DAO was either found in the cache or just created and stored.
        return dao!!
    }
}
