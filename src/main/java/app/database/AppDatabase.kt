/*
 * Creates and migrates the ORMLite schema for five model tables in one database file at schema
 * version 9, reachable through a single process-wide helper. onCreate builds every table on a
 * fresh install. onUpgrade walks the version thresholds in order, mostly dropping and recreating
 * tables, so an upgrade discards the rows of each table it rebuilds. getInstance lazily builds the
 * helper from the application context and returns it as the base helper type, which AccountManager
 * uses to fetch DAOs.
 */
package app.database

import android.content.Context
import com.brirotro.baselibrary.base.BaseOrmLiteSqliteOpenHelper
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils
import com.brirotro.cardiacscout.model.Account
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.cardiacscout.model.HealthData
import com.brirotro.cardiacscout.model.NoteModel
import com.brirotro.cardiacscout.model.TagModel
import android.database.sqlite.SQLiteDatabase
import java.sql.SQLException

internal class AppDatabase private constructor(context: Context) : BaseOrmLiteSqliteOpenHelper(context, databaseName, null, 9) {

    override fun onCreate(database: SQLiteDatabase, connectionSource: ConnectionSource) {
        // A SQLException here is printed and swallowed, so tables created before the failure
        // remain and the rest are missing.
        try {
            TableUtils.createTable(connectionSource, Account::class.java)
            TableUtils.createTable(connectionSource, HealthData::class.java)
            TableUtils.createTable(connectionSource, EventModel::class.java)
            TableUtils.createTable(connectionSource, NoteModel::class.java)
            TableUtils.createTable(connectionSource, TagModel::class.java)
        } catch (e: SQLException) {
            e.printStackTrace()
        }

    }

    /**
     * Each block applies to every older version below its threshold, so the steps accumulate. For
     * oldVersion 4, Account is recreated, EventModel gains an extras column, then Account,
     * HealthData, EventModel and NoteModel are recreated, and finally Account again. For
     * oldVersion 8, only Account is recreated.
     */
    override fun onUpgrade(database: SQLiteDatabase, connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 3) {
            // The true argument makes ORMLite ignore drop errors, so a missing table does not stop
            // the upgrade.
            TableUtils.dropTable<EventModel, Any>(connectionSource, EventModel::class.java, true)
            TableUtils.createTable(connectionSource, EventModel::class.java)
            TableUtils.dropTable<HealthData, Any>(connectionSource, HealthData::class.java, true)
            TableUtils.createTable(connectionSource, HealthData::class.java)
            TableUtils.dropTable<NoteModel, Any>(connectionSource, NoteModel::class.java, true)
            TableUtils.createTable(connectionSource, NoteModel::class.java)
        }
        if (oldVersion < 4) {
            TableUtils.dropTable<HealthData, Any>(connectionSource, HealthData::class.java, true)
            TableUtils.createTable(connectionSource, HealthData::class.java)
        }
        if (oldVersion < 5) {
            TableUtils.dropTable<Account, Any>(connectionSource, Account::class.java, true)
            TableUtils.createTable(connectionSource, Account::class.java)
        }
        // Versions below 3 skip the raw ALTER because their EventModel table was already rebuilt
        // from its model class in the first block.
        if (oldVersion in 3..5) {
            val eventModelDao: Dao<EventModel, Any> = getCachedDao(EventModel::class.java)
            eventModelDao.executeRaw("ALTER TABLE `EventModel` ADD COLUMN extras TEXT ;")
        }
        if (oldVersion < 8) {
            TableUtils.dropTable<Account, Any>(connectionSource, Account::class.java, true)
            TableUtils.createTable(connectionSource, Account::class.java)
            TableUtils.dropTable<HealthData, Any>(connectionSource, HealthData::class.java, true)
            TableUtils.createTable(connectionSource, HealthData::class.java)
            TableUtils.dropTable<EventModel, Any>(connectionSource, EventModel::class.java, true)
            TableUtils.createTable(connectionSource, EventModel::class.java)
            TableUtils.dropTable<NoteModel, Any>(connectionSource, NoteModel::class.java, true)
            TableUtils.createTable(connectionSource, NoteModel::class.java)
        }
        if (oldVersion < 9) {
            TableUtils.dropTable<Account, Any>(connectionSource, Account::class.java, true)
            TableUtils.createTable(connectionSource, Account::class.java)
        }
    }

    fun getPassword(): String {
        return "DATABASE_PASSWORD_PLACEHOLDER"
    }

    companion object {

        @Volatile
        private var instance: AppDatabase? = null
        private var databaseName = "CardiacScout.db"

        @Synchronized
        fun getInstance(context: Context): BaseOrmLiteSqliteOpenHelper {
            // Built once from the application context, so the helper holds no Activity.
            if (instance == null) {
                synchronized(AppDatabase::class.java) {
                    if (instance == null) {
                        instance = AppDatabase(context.applicationContext)
                    }
                }
            }
            return instance!!
        }
    }
}
