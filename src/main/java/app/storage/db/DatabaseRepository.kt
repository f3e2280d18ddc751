/*
 * Stores accounts, heart events, notes, tags and health samples in a local ORMLite database behind
 * the CloudService interface, as a process-wide singleton obtained from the companion. Each
 * database operation posts a task to the executor that AppExecutors exposes as uiExecutor. That
 * task gets a cached DAO from helper, runs an ORMLite query, update or delete, and reports through
 * the listener it was given: onValue or onList with the result, loadMore as the done signal for a
 * Loader, or onError with an ApiError when an SQLException is thrown. Event types are stored as
 * their enum names in eventTypeString and rebuilt on read. Note tags pass through Gson as JSON.
 * Health arrays are flattened to colon-separated strings before insert and split back by
 * restoreHealthArrays after a query.
 */
package app.storage.db

import android.annotation.SuppressLint
import android.arch.lifecycle.LifecycleOwner
import android.content.Context
import android.support.annotation.IntRange

import com.brirotro.baselibrary.base.BaseOrmLiteSqliteOpenHelper
import app.database.CloudService
import app.pager.ListListener
import app.pager.Loader
import app.pager.ValueListener
import app.base.error.ApiError
import app.concurrency.AppExecutors
import app.database.AppDatabase

import com.google.gson.Gson
import com.brirotro.cardiacscout.model.Account
import com.brirotro.cardiacscout.model.AppReportModel
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.cardiacscout.model.HealthData
import com.brirotro.cardiacscout.model.NoteModel
import com.brirotro.cardiacscout.model.TagModel
import com.brirotro.sdk.model.Event
import com.brirotro.sdk.model.Motion

import java.util.Calendar

import java.sql.SQLException

/**
 * Holds the application context, which is used only to build ApiError values on failure, and the
 * ORMLite open helper whose cached DAOs serve every query.
 */
class DatabaseRepository private constructor(var context: Context, var helper: BaseOrmLiteSqliteOpenHelper) : CloudService {

    /**
     * One Gson instance shared by updateNote and addNote to encode and decode NoteModel tags as
     * JSON.
     */
    private val gson = Gson()

    companion object factory {
        // The static field only ever keeps an application context, which lives as long as the
        // process, so the static-field-leak lint warning is suppressed. @Volatile makes the write
        // done under the lock visible to the unlocked null check.
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: DatabaseRepository? = null

        // Returns the single instance, building it on the first call with the helper from
        // AppDatabase.getInstance. The method is already @Synchronized on the companion, and the
        // inner block also locks the class object. The null check is repeated inside that block,
        // so a thread that waited on the lock never builds a second repository.
        @Synchronized
        fun create(context: Context): DatabaseRepository {
            if (instance == null) {
                synchronized(DatabaseRepository::class.java) {
                    if (instance == null) {
                        // Keeps the application context rather than the caller's, so an Activity
                        // passed here is not retained by the static instance.
                        val app = context.applicationContext
                        instance = DatabaseRepository(app, AppDatabase.getInstance(context))
                    }
                }
            }
            // Non-null here because the checks above either found the instance or assigned it.
            return instance!!
        }

        // Uses the same double-checked construction as create, but with the caller's helper
        // instead of the one from AppDatabase.
        @Synchronized
        fun createInstance(
            context: Context, helper: BaseOrmLiteSqliteOpenHelper
        ): DatabaseRepository {
            // If an instance already exists, the helper argument is ignored. This must run before
            // any create call for the helper to be used.
            if (instance == null) {
                synchronized(DatabaseRepository::class.java) {
                    if (instance == null) {
                        val app = context.applicationContext
                        instance = DatabaseRepository(app, helper)
                    }
                }
            }
            return instance!!
        }
    }

    override fun uploadEvent(
        owner: LifecycleOwner?, eventModel: EventModel, callback: ValueListener<EventModel>?
    ) {
        TODO("not implemented")
    }

    /**
     * Writes the model's isMark and sync values in place to every row with this account whose
     * record time equals the model's startTime. When no row matches, nothing is inserted and the
     * callback still receives the input model.
     */
    override fun archiveEvent(
        owner: LifecycleOwner?, eventModel: EventModel, callback: ValueListener<EventModel>?
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<EventModel>(EventModel::class.java)
                // The update builder writes only the two named columns, so every other stored
                // column keeps its value.
                val where = dao.updateBuilder()
                where.where().eq(EventModel.COLUMN_ACCOUNTID, eventModel.accountId).and()
                    .eq(EventModel.COLUMN_RECORDTIME, eventModel.startTime)
                where.updateColumnValue(EventModel.COLUMN_ISMARK, eventModel.isMark)
                where.updateColumnValue(EventModel.COLUMN_ISSYNC, eventModel.sync)
                where.update()
                callback?.onValue(eventModel)
            } catch (e: SQLException) {
                e.printStackTrace()
                callback?.onError(ApiError(context))
            }
        }
    }

    /**
     * Uses the same matching rule and columns as archiveEvent: rows keyed by account and startTime
     * get the model's isMark and sync values, and nothing else changes.
     */
    override fun restoreEvent(
        owner: LifecycleOwner?, eventModel: EventModel, callback: ValueListener<EventModel>?
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<EventModel>(EventModel::class.java)
                val update = dao.updateBuilder()
                update.where().eq(EventModel.COLUMN_ACCOUNTID, eventModel.accountId).and()
                    .eq(EventModel.COLUMN_RECORDTIME, eventModel.startTime)
                update.updateColumnValue(EventModel.COLUMN_ISMARK, eventModel.isMark)
                update.updateColumnValue(EventModel.COLUMN_ISSYNC, eventModel.sync)
                update.update()
                callback?.onValue(eventModel)
            } catch (e: SQLException) {
                e.printStackTrace()
                callback?.onError(ApiError(context))
            }
        }
    }

    /**
     * Upserts an event. A model without a uid is matched against an existing row by account and
     * startTime; a model with a uid is treated as already stored.
     */
    override fun confirmEvent(
        owner: LifecycleOwner?, eventModel: EventModel, callback: ValueListener<EventModel>?
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                // The table keeps the type as a string, so the enum is copied into eventTypeString
                // by name. A null type leaves whatever string the model already holds.
                if (eventModel.eventType != null) {
                    eventModel.eventTypeString = eventModel.eventType.name
                }
                val dao = helper.getCachedDao<EventModel>(EventModel::class.java)
                val model = if (eventModel.uid == null) {
                    dao.queryBuilder().where().eq(EventModel.COLUMN_ACCOUNTID, eventModel.accountId)
                        .and().eq(EventModel.COLUMN_RECORDTIME, eventModel.startTime)
                        .queryForFirst()
                } else eventModel

                // With no stored match, the input is inserted. Otherwise only endTime is copied
                // onto the stored row before it is written back by id, so the stored row's other
                // fields win. When a uid was set, model is the input itself, so the whole input is
                // written.
                if (model == null) {
                    dao.create(eventModel)
                } else {
                    model.endTime = eventModel.endTime
                    dao.update(model)
                }
                // Reports the stored row when one was found, otherwise the newly inserted input.
                callback?.onValue(model ?: eventModel)
            } catch (e: SQLException) {
                e.printStackTrace()
                callback?.onError(ApiError(context))
            }
        }
    }

    /**
     * Inserts every given model inside one ORMLite batch, converting each model's event type to
     * its name first.
     */
    override fun deleteEvents(
        owner: LifecycleOwner?, eventModels: List<EventModel>, callback: Loader?
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<EventModel>(EventModel::class.java)
                // loadMore is called from inside the batch callable, so it fires before
                // callBatchTasks returns. It is skipped if any insert throws, and that
                // SQLException reaches the catch below.
                dao.callBatchTasks {
                    eventModels.forEach {
                        if (it.eventType != null) {
                            it.eventTypeString = it.eventType.name
                        }
                        dao.create(it)
                    }
                    callback?.loadMore()
                }
            } catch (e: SQLException) {
                e.printStackTrace()
                callback?.onError(ApiError(context))
            }
        }
    }

    /**
     * Looks up the first event for the account at exactly recordTime and passes it to onValue, or
     * null when none exists.
     */
    override fun getEvent(
        owner: LifecycleOwner?, account: Account, recordTime: Long, callback: ValueListener<EventModel>
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<EventModel>(EventModel::class.java)
                val model = dao.queryBuilder().where().eq(EventModel.COLUMN_ACCOUNTID, account.accountId)
                    .and().eq(EventModel.COLUMN_RECORDTIME, recordTime)
                    .queryForFirst()
                // Rebuilds the enum from its stored name. A name outside Event.EventType makes
                // valueOf throw IllegalArgumentException, which the SQLException catch does not
                // handle.
                if (model != null && model.eventTypeString.isNotEmpty()) {
                    model.eventType = Event.EventType.valueOf(model.eventTypeString)
                }
                callback.onValue(model)
            } catch (e: SQLException) {
                e.printStackTrace()
                callback.onError(ApiError(context))
            }
        }
    }

    /**
     * Deletes only events already flagged as synced for the account whose record time lies in the
     * inclusive range start..end; unsynced events in that range are kept. For start=100 and
     * end=200, rows stamped 100 and 200 are both removed.
     */
    override fun deleteEventsInRange(
        owner: LifecycleOwner?, account: Account, start: Long, end: Long, callback: Loader?
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<EventModel>(EventModel::class.java)
                val where = dao.deleteBuilder()
                where.where().eq(EventModel.COLUMN_ACCOUNTID, account.accountId).and()
                    .eq(EventModel.COLUMN_ISSYNC, true).and()
                    .between(EventModel.COLUMN_RECORDTIME, start, end)
                where.delete()
                callback?.loadMore()
            } catch (e: SQLException) {
                e.printStackTrace()
                callback?.onError(ApiError(context))
            }
        }
    }

    /**
     * The id value is matched against the record-time column, and the first match or null is
     * returned without rebuilding the enum from eventTypeString.
     */
    override fun getEventById(
        owner: LifecycleOwner?, id: Long, callback: ValueListener<EventModel>
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<EventModel>(EventModel::class.java)
                val where = dao.queryBuilder().where()
                where.eq(EventModel.COLUMN_RECORDTIME, id)
                callback.onValue(where.queryForFirst())
            } catch (e: SQLException) {
                e.printStackTrace()
                callback.onError(ApiError(context))
            }
        }
    }

    /**
     * Returns up to limit unsynced events of the account. No ordering is applied, so the database
     * decides which rows fall inside the limit.
     */
    override fun getEvents(
        owner: LifecycleOwner?, account: Account, limit: Long, callback: ListListener<EventModel>
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<EventModel>(EventModel::class.java)
                val builder = dao.queryBuilder()
                builder.limit(limit)
                val where = builder.where()
                where.eq(EventModel.COLUMN_ACCOUNTID, account.accountId)
                    .and()
                    .eq(EventModel.COLUMN_ISSYNC, false)
                val result = where.query()

                result.forEach {
                    // Null entries are skipped; for the rest, the enum is rebuilt from its stored
                    // name in the same way as getEvent.
                    it ?: return@forEach
                    if (it.eventTypeString.isNotEmpty()) {
                        it.eventType = Event.EventType.valueOf(it.eventTypeString)
                    }
                }
                callback.onList(result)
            } catch (e: SQLException) {
                e.printStackTrace()
                callback.onError(ApiError(context))
            }
        }
    }

    /**
     * Returns the account's events with record time in start..end inclusive, newest first,
     * restricted to the AFib and Pause types by comparing the stored names.
     */
    override fun getEventsInRange(
        owner: LifecycleOwner?,
        account: Account,
        start: Long,
        end: Long,
        callback: ListListener<EventModel>
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<EventModel>(EventModel::class.java)
                val builder = dao.queryBuilder()
                builder.orderBy(EventModel.COLUMN_RECORDTIME, false)
                val where = builder.where()
                where.eq(EventModel.COLUMN_ACCOUNTID, account.accountId).and()
                    .between(EventModel.COLUMN_RECORDTIME, start, end)
                where.and().`in`(
                    EventModel.COLUMN_EVENTTYPE, Event.EventType.AFib.name, Event.EventType.Pause.name
                )
                val result = where.query()
                result.forEach {
                    it ?: return@forEach
                    if (it.eventTypeString.isNotEmpty()) {
                        it.eventType = Event.EventType.valueOf(it.eventTypeString)
                    }
                }
                callback.onList(result)
            } catch (e: SQLException) {
                e.printStackTrace()
                callback.onError(ApiError(context))
            }
        }
    }

    /**
     * Pages backward through the account's events: rows strictly older than endTime, newest first,
     * at most limit of them. Because lt excludes the row at endTime, the oldest record time of one
     * page can serve as the next call's endTime.
     */
    override fun queryEvents(
        owner: LifecycleOwner?,
        account: Account,
        endTime: Long,
        @IntRange(from = 1) limit: Long,
        @IntRange(from = 1) count: Long,
        types: Array<Event.EventType>?,
        isMark: Boolean?,
        callback: ListListener<EventModel>
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<EventModel>(EventModel::class.java)
                val builder = dao.queryBuilder()
                builder.orderBy(EventModel.COLUMN_RECORDTIME, false)
                builder.limit(limit)
                val where = builder.where()
                where.eq(EventModel.COLUMN_ACCOUNTID, account.accountId).and()
                    .lt(EventModel.COLUMN_RECORDTIME, endTime)
                // A non-empty types array adds one more in-clause. The fixed AFib/Pause clause
                // below is ANDed too, so a row must match both. Passing [AFib] therefore narrows
                // the result to AFib, while a type outside AFib and Pause yields no rows.
                if (!types.isNullOrEmpty()) {
                    where.and()
                    val names = mutableListOf<String>()
                    types.forEach { names.add(it.name) }
                    where.`in`(EventModel.COLUMN_EVENTTYPE, *names.toTypedArray())
                }
                where.and().`in`(
                    EventModel.COLUMN_EVENTTYPE, Event.EventType.AFib.name, Event.EventType.Pause.name
                )
                // Null applies no filter on the mark flag; true or false limits the result to
                // marked or unmarked rows.
                if (isMark != null) {
                    where.and().eq(EventModel.COLUMN_ISMARK, isMark)
                }
                val result = where.query()
                result.forEach {
                    it ?: return@forEach
                    if (it.eventTypeString.isNotEmpty()) {
                        it.eventType = Event.EventType.valueOf(it.eventTypeString)
                    }
                }
                callback.onList(result)
            } catch (e: SQLException) {
                e.printStackTrace()
                callback.onError(ApiError(context))
            }
        }
    }

    /**
     * Always inserts a new row, with no lookup for an existing event at the same account and time.
     */
    override fun markEvent(
        owner: LifecycleOwner?, eventModel: EventModel, callback: ValueListener<EventModel>?
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<EventModel>(EventModel::class.java)
                if (eventModel.eventType != null) {
                    eventModel.eventTypeString = eventModel.eventType.name
                }
                dao.create(eventModel)
                callback?.onValue(eventModel)
            } catch (e: SQLException) {
                e.printStackTrace()
                callback?.onError(ApiError(context))
            }
        }
    }

    override fun uploadEvents(
        owner: LifecycleOwner?, account: Account, types: Array<Event.EventType>?, callback: Loader?
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<EventModel>(EventModel::class.java)
                // Removes the account's already synced events, optionally only of the given types
                val builder = dao.deleteBuilder()
                // also applies eq to the Where and returns that Where, so and() chains from the
                // account condition, giving the filter account AND isSync=true.
                val where = builder.where().also { it.eq(EventModel.COLUMN_ACCOUNTID, account.accountId) }.and().eq(EventModel.COLUMN_ISSYNC, true)
                if (!types.isNullOrEmpty()) {
                    where.and().`in`(
                        EventModel.COLUMN_EVENTTYPE, *(types.map { it.name }.toTypedArray())
                    )
                }
                // Deletes through builder, which owns the Where built above; loadMore follows only
                // after the delete succeeds.
                builder.delete()
                callback?.loadMore()
            } catch (e: SQLException) {
                e.printStackTrace()
                callback?.onError(ApiError(context))
            }
        }
    }

    /**
     * Deletes the account's events whose record time equals the model's recordTime, whereas
     * archiveEvent and restoreEvent key on startTime.
     */
    override fun removeEvent(owner: LifecycleOwner?, eventModel: EventModel, callback: Loader?) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<EventModel>(EventModel::class.java)
                val builder = dao.deleteBuilder()
                builder.where().eq(EventModel.COLUMN_ACCOUNTID, eventModel.accountId).and()
                    .eq(EventModel.COLUMN_RECORDTIME, eventModel.recordTime)
                builder.delete()
                callback?.loadMore()
            } catch (e: SQLException) {
                e.printStackTrace()
                callback?.onError(ApiError(context))
            }
        }
    }

    /**
     * Upserts the note keyed by account and eventRecordTime.
     */
    override fun updateNote(
        owner: LifecycleOwner?, noteModel: NoteModel, callback: ValueListener<NoteModel>?
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<NoteModel>(NoteModel::class.java)
                // The stored column is a string, so tags are serialized to JSON in tagsString
                // before saving; addNote decodes them back.
                noteModel.tagsString = gson.toJson(noteModel.tags)
                val exist = dao.queryBuilder().where()
                    .eq(NoteModel.COLUMN_ACCOUNTID, noteModel.accountId).and()
                    .eq(NoteModel.COLUMN_EVENTRECORDTIME, noteModel.eventRecordTime)
                    .queryForFirst()
                if (exist == null) {
                    dao.create(noteModel)
                } else {
                    // Copying the existing uid makes dao.update overwrite that row by id instead
                    // of inserting a second note for the same event.
                    noteModel.uid = exist.uid
                    dao.update(noteModel)
                }
                callback?.onValue(noteModel)
            } catch (e: SQLException) {
                e.printStackTrace()
                callback?.onError(ApiError(context))
            }
        }
    }

    /**
     * Reads rather than writes: fetches the note whose account matches and whose eventRecordTime
     * equals the event's recordTime, and passes it, or null, to onValue.
     */
    override fun addNote(
        owner: LifecycleOwner?, account: Account, eventModel: EventModel, callback: ValueListener<NoteModel>
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<NoteModel>(NoteModel::class.java)
                val builder = dao.queryBuilder()
                val where = builder.where()
                where.eq(NoteModel.COLUMN_ACCOUNTID, account.accountId)
                where.and().eq(NoteModel.COLUMN_EVENTRECORDTIME, eventModel.recordTime)
                val result = where.queryForFirst()
                if (result != null) {
                    // need to be restored to tags
                    result.tags = gson.fromJson<IntArray>(result.tagsString, IntArray::class.java)
                }
                callback.onValue(result)
            } catch (e: SQLException) {
                e.printStackTrace()
                callback.onError(ApiError(context))
            }
        }
    }

    /**
     * Inserts one health sample after flattening each of its array fields into the matching string
     * column.
     */
    override fun saveHealthData(
        owner: LifecycleOwner?, healthData: HealthData, callback: ValueListener<HealthData>?
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<HealthData>(HealthData::class.java)
                // An array is encoded only when its string column is still empty and the array has
                // elements, so a string already set on the model takes precedence. Int and float
                // arrays are joined with colons; for example, rri [800, 812] becomes "800:812".
                if (healthData.rriString.isNullOrEmpty() && healthData.rri != null && healthData.rri!!.isNotEmpty()) {
                    healthData.rriString = healthData.rri!!.joinToString(":")
                }
                if (healthData.ecgString.isNullOrEmpty() && healthData.ecg != null && healthData.ecg!!.isNotEmpty()) {
                    healthData.ecgString = healthData.ecg!!.joinToString(":")
                }
                if (healthData.accString.isNullOrEmpty() && healthData.acc != null && healthData.acc!!.isNotEmpty()) {
                    // Motion samples use colons between samples and commas inside each one, so
                    // [Motion(1,2,3), Motion(4,5,6)] becomes "1,2,3:4,5,6", the shape that
                    // restoreHealthArrays splits back.
                    healthData.accString =
                        healthData.acc!!.joinToString(":", transform = MotionFormatter.instance)
                }
                if (healthData.rwlString.isNullOrEmpty() && healthData.rwl != null && healthData.rwl!!.isNotEmpty()) {
                    healthData.rwlString = healthData.rwl!!.joinToString(":")
                }
                dao.create(healthData)
                callback?.onValue(healthData)
            } catch (e: SQLException) {
                e.printStackTrace()
                callback?.onError(ApiError(context))
            }
        }
    }

    /**
     * Returns the account's samples from the truncated start through endTime inclusive, oldest
     * first, with their arrays decoded.
     */
    override fun getHealthData(
        owner: LifecycleOwner?,
        account: Account,
        startTime: Long,
        endTime: Long,
        callback: ListListener<HealthData>
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val cal = Calendar.getInstance()
                cal.timeInMillis = startTime
                // Zeroing the millisecond field rounds the start down to a whole second: startTime
                // 12345 becomes 12000, so a sample stamped earlier in that same second is still
                // included.
                cal.set(Calendar.MILLISECOND, 0)
                val start = cal.timeInMillis
                val dao = helper.getCachedDao<HealthData>(HealthData::class.java)
                val builder = dao.queryBuilder()
                builder.orderBy(HealthData.COLUMN_RECORDTIME, true)
                val where = builder.where()
                where.eq(HealthData.COLUMN_ACCOUNTID, account.accountId)
                where.and().between(HealthData.COLUMN_RECORDTIME, start, endTime)
                val datas = where.query()
                // Decodes each row's string columns back into arrays. A malformed number throws
                // NumberFormatException, which the SQLException catch does not handle.
                if (!datas.isNullOrEmpty()) {
                    datas.forEach { restoreHealthArrays(it) }
                }
                callback.onList(datas)
            } catch (e: SQLException) {
                e.printStackTrace()
                callback.onError(ApiError(context))
            }
        }
    }

    /**
     * Deletes the account's HealthData rows with record time in startTime..endTime inclusive;
     * event rows are not touched.
     */
    override fun deleteEvent(
        owner: LifecycleOwner?,
        account: Account,
        startTime: Long,
        endTime: Long,
        callback: Loader?
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<HealthData>(HealthData::class.java)
                val builder = dao.deleteBuilder()
                builder.where().eq(HealthData.COLUMN_ACCOUNTID, account.accountId).and()
                    .between(HealthData.COLUMN_RECORDTIME, startTime, endTime)
                builder.delete()
                callback?.loadMore()
            } catch (e: SQLException) {
                e.printStackTrace()
                callback?.onError(ApiError(context))
            }
        }
    }

    /**
     * Writes each given sample back by its id inside one batch, so samples with no stored row are
     * not inserted. loadMore runs inside the batch callable after the last update.
     */
    override fun syncHealthData(
        owner: LifecycleOwner?, healthDatas: List<HealthData>, callback: Loader?
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<HealthData>(HealthData::class.java)
                dao.callBatchTasks {
                    healthDatas.forEach { dao.update(it) }
                    callback?.loadMore()
                }
            } catch (e: SQLException) {
                e.printStackTrace()
                callback?.onError(ApiError(context))
            }
        }
    }

    /**
     * Fetches the account's newest unsynced samples, at most 2 * 60 = 120 rows, in descending
     * record time, with their arrays decoded.
     */
    override fun getAccountHealthData(
        owner: LifecycleOwner?, account: Account, callback: ListListener<HealthData>
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<HealthData>(HealthData::class.java)
                val builder = dao.queryBuilder()
                builder.orderBy(HealthData.COLUMN_RECORDTIME, false)
                    .limit(2 * 60L)
                val where = builder.where()
                where.eq(HealthData.COLUMN_ACCOUNTID, account.accountId)
                where.and().eq(HealthData.COLUMN_ISSYNC, false)
                val datas = where.query()
                if (!datas.isNullOrEmpty()) {
                    datas.forEach { restoreHealthArrays(it) }
                }
                callback.onList(datas)
            } catch (e: SQLException) {
                e.printStackTrace()
                callback.onError(ApiError(context))
            }
        }
    }

    /**
     * Replaces the whole tag table with the given list: every row is deleted first, then the list
     * is inserted. The two steps are not batched together, so if the insert throws, the earlier
     * delete is not undone and onError is called.
     */
    override fun deleteTags(
        owner: LifecycleOwner?, tags: List<TagModel>, callback: Loader?
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<TagModel>(TagModel::class.java)
                dao.deleteBuilder().delete()
                dao.create(tags)
                callback?.loadMore()
            } catch (e: SQLException) {
                e.printStackTrace()
                callback?.onError(ApiError(context))
            }
        }
    }

    /**
     * Returns every stored tag in the order the database yields them.
     */
    override fun getTags(
        owner: LifecycleOwner?, callback: ListListener<TagModel>
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<TagModel>(TagModel::class.java)
                val tags = dao.queryForAll()
                callback.onList(tags)
            } catch (e: SQLException) {
                e.printStackTrace()
                callback.onError(ApiError(context))
            }
        }
    }

    override fun uploadHealthData(
        owner: LifecycleOwner?, healthDatas: List<HealthData>, callback: Loader?
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<HealthData>(HealthData::class.java)
                dao.callBatchTasks {
                    // The range comes from the first and last items, so the list must be in
                    // ascending record time; if start is later than end, BETWEEN matches nothing
                    // and the old rows stay. All rows are deleted under the first item's
                    // accountId. An empty list does nothing, and loadMore is never called.
                    val start = healthDatas.firstOrNull()
                    val end = healthDatas.lastOrNull()
                    if (start != null && end != null) {
                        // Replace the stored records within the time range covered by the batch
                        val builder = dao.deleteBuilder()
                        builder.where().eq(HealthData.COLUMN_ACCOUNTID, start.accountId).and()
                            .between(HealthData.COLUMN_RECORDTIME, start.recordTime, end.recordTime)
                        builder.delete()
                        healthDatas.forEach {
                            if (it.rriString.isNullOrEmpty() && it.rri != null && it.rri!!.isNotEmpty()) {
                                it.rriString = it.rri!!.joinToString(":")
                            }
                            if (it.ecgString.isNullOrEmpty() && it.ecg != null && it.ecg!!.isNotEmpty()) {
                                it.ecgString = it.ecg!!.joinToString(":")
                            }
                            if (it.accString.isNullOrEmpty() && it.acc != null && it.acc!!.isNotEmpty()) {
                                // MotionFormatterAlt yields the same x,y,z text as
                                // MotionFormatter, so rows saved by either path decode the same
                                // way.
                                it.accString =
                                    it.acc!!.joinToString(":", transform = MotionFormatterAlt.instance)
                            }
                            if (it.rwlString.isNullOrEmpty() && it.rwl != null && it.rwl!!.isNotEmpty()) {
                                it.rwlString = it.rwl!!.joinToString(":")
                            }
                            dao.create(it)
                        }
                        callback?.loadMore()
                    }
                }
            } catch (e: SQLException) {
                e.printStackTrace()
                callback?.onError(ApiError(context))
            }
        }
    }

    override fun getDeviceInfo(
        owner: LifecycleOwner?,
        version: String,
        callback: ValueListener<String>
    ) {
        TODO("not implemented")
    }

    /**
     * Looks up the account by primary key. queryForId yields null when it is absent, and that null
     * is passed on to onValue.
     */
    override fun findAccount(
        owner: LifecycleOwner?,
        accountId: String,
        callback: ValueListener<Account>
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<Account>(Account::class.java)
                val account = dao.queryForId(accountId)
                callback.onValue(account)
            } catch (e: SQLException) {
                e.printStackTrace()
                callback.onError(ApiError(context))
            }
        }
    }

    override fun login(
        owner: LifecycleOwner?,
        account: Account,
        loginType: Account.LoginType,
        callback: ValueListener<Account>?
    ) {
    }

    override fun register(
        owner: LifecycleOwner?,
        account: Account,
        code: String,
        callback: ValueListener<Account>?
    ) {
    }

    override fun logout(
        owner: LifecycleOwner?,
        account: Account,
        callback: ValueListener<Account>?
    ) {
        TODO("not implemented")
    }

    override fun reportApp(
        owner: LifecycleOwner?,
        report: AppReportModel,
        callback: Loader?
    ) {
        TODO("not implemented")
    }

    override fun submitFeedback(owner: LifecycleOwner?,
        tenantName: String,
        name: String?,
        deviceId: String,
        callback: Loader?
    ) {
    }

    override fun resetPassword(owner: LifecycleOwner?, email: String, callback: Loader) {
        TODO("not implemented")
    }

    override fun sendEmail(owner: LifecycleOwner?, phone: String, callback: Loader) {
        TODO("not implemented")
    }

    override fun unbindDevice(owner: LifecycleOwner?, phone: String, callback: Loader) {
        TODO("not implemented")
    }

    override fun refreshAccount(
        owner: LifecycleOwner?,
        account: Account,
        callback: ValueListener<Account>?
    ) {
    }

    override fun getServerTime(owner: LifecycleOwner?, callback: ValueListener<String>) {
        TODO("not implemented")
    }

    /**
     * Inserts the account or updates the row with its id, then hands back the same object.
     */
    override fun getAccount(
        owner: LifecycleOwner?, account: Account, callback: ValueListener<Account>?
    ) {
        AppExecutors.getInstance().uiExecutor.execute {
            try {
                val dao = helper.getCachedDao<Account>(Account::class.java)
                dao.createOrUpdate(account)
                callback?.onValue(account)
            } catch (e: SQLException) {
                e.printStackTrace()
                callback?.onError(ApiError(context))
            }
        }
    }

    override fun changePassword(owner: LifecycleOwner?,
        phone: String, sms: String, callback: Loader
    ) {
        TODO("not implemented")
    }

    override fun loginWithPhone(owner: LifecycleOwner?,
        phone: String, sms: String, password: String, callback: Loader
    ) {
        TODO("not implemented")
    }

    /**
     * Reverses the encoding done in saveHealthData and uploadHealthData: each non-empty string
     * column is split on colons and overwrites the matching array. An empty or null string leaves
     * that array as loaded.
     */
    private fun restoreHealthArrays(healthData: HealthData) {
        if (!healthData.rriString.isNullOrEmpty()) {
            healthData.rri = healthData.rriString!!.split(":").map { it.toInt() }.toIntArray()
        }
        if (!healthData.ecgString.isNullOrEmpty()) {
            healthData.ecg = healthData.ecgString!!.split(":").map { it.toFloat() }.toFloatArray()
        }
        if (!healthData.accString.isNullOrEmpty()) {
            // Each motion part is split on commas. A part with fewer than three fields, such as
            // "1,2", becomes Motion(0, 0, 0), so the array length still equals the number of
            // colon-separated parts; fields beyond the third are ignored.
            healthData.acc = healthData.accString!!.split(":").map { s ->
                val s1 = s.split(",")
                if (s1.size >= 3) {
                    Motion(s1[0].toInt(), s1[1].toInt(), s1[2].toInt())
                } else {
                    Motion(0, 0, 0)
                }
            }.toTypedArray()
        }
        if (!healthData.rwlString.isNullOrEmpty()) {
            healthData.rwl = healthData.rwlString!!.split(":").map { it.toInt() }.toIntArray()
        }

    }
}
