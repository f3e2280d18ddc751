/*
 * Extends the SQLCipher-backed ORMLite open helper so that DAOs are created once per helper and
 * then reused from a map keyed by the model class's simple name. getDao and getCachedDao share
 * that map and both lock on the helper instance, so a DAO fetched through either one is returned
 * by the other.
 */
package app.database

import android.content.Context
import com.j256.ormlite.cipher.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.dao.Dao
import net.sqlcipher.database.SQLiteDatabase
import java.sql.SQLException
import java.util.HashMap

internal abstract class BaseDatabaseHelper constructor(context: Context, 
                                                            databaseName: String, 
                                                            factory: SQLiteDatabase.CursorFactory?,
                                                            databaseVersion: Int) :
        OrmLiteSqliteOpenHelper(context, databaseName, factory, databaseVersion) {

    /**
     * Two model classes with the same simple name in different packages would share one entry.
     */
    val daoCache = HashMap<String, Dao<*, *>>()

    override fun close() {
        super.close()
        for (key in daoCache.keys) {
            val dao: Dao<*, *>? = daoCache[key]

        }
    }

    @Synchronized
    @Throws(SQLException::class)
    override fun <D : Dao<T, *>, T> getDao(clazz : Class<T>) : D {
        var dao: Dao<*, *>? = null
        val className:String = clazz.getSimpleName()
        if (daoCache.containsKey(className)) {
            dao = daoCache[className] as Dao<T, *>
        }
        if (dao == null) {
            // Only a cache miss reaches the parent's getDao, and the result is stored before
            // returning.
            dao = super.getDao<D, T>(clazz)
            daoCache[className] = dao
        }
        return dao as D
    }

    @Synchronized
    @Throws(SQLException::class)
    fun <M, K> getCachedDao(clazz: Class<M>): Dao<M, K> {
        var dao: Dao<M, K>? = null
        val className = clazz.simpleName
        if (daoCache.containsKey(className)) {
            dao = daoCache[className] as Dao<M, K>
        }
        if (dao == null) {
            dao = super.getDao<Dao<M, K>, M>(clazz)
            daoCache[className] = dao
        }
        return dao
    }
}
