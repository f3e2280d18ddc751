/*
 * Routes each CloudService call to one or both of two other CloudService objects: `local`, from
 * CloudApi, and `remote`, built by DatabaseRepository over AppDatabase. There is one process-wide
 * instance. Most event and note writes first check NetworkChecker.isConnected. When connected,
 * they call `local` with a wrapping listener that, on success, repeats the call (or a related one)
 * on `remote` with a null callback and then forwards local's result. When not connected, they call
 * `remote` with the caller's own listener. Account and password calls go to `local` only, and
 * several reads go to `remote` only. Many paths set `sync` or `isMark` on the caller's model
 * objects in place before `remote` sees them.
 */
package app.database

import android.annotation.SuppressLint
import android.arch.lifecycle.LifecycleOwner
import android.content.Context
import android.support.annotation.IntRange
import app.base.error.ApiError
import app.base.net.NetworkChecker
import app.pager.ListListener
import app.pager.Loader
import app.pager.ValueListener
import app.remote.api.CloudApi
import app.storage.db.DatabaseRepository
import com.brirotro.cardiacscout.model.Account
import com.brirotro.cardiacscout.model.AppReportModel
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.cardiacscout.model.HealthData
import com.brirotro.cardiacscout.model.NoteModel
import com.brirotro.cardiacscout.model.TagModel
import com.brirotro.sdk.model.Event

/**
 * The private constructor means instances come only from the companion's getInstance, so every
 * caller shares the same `local` and `remote` pair.
 */
class SyncDataSource private constructor(var context: Context) : CloudService {
    /**
     * Both backends are created once, when the single instance is constructed, and are held for
     * the life of that instance.
     */
    private var remote: CloudService = DatabaseRepository.factory.createInstance(
        context,
        AppDatabase.getInstance(context)
    )
    private var local: CloudService = CloudApi.getInstance(context)


    companion object Factory {
        // The stored instance keeps a Context, but getInstance only ever stores the application
        // context, never the caller's Activity or Service.
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: SyncDataSource? = null

        // Creation is double-checked: @Volatile publishes the written instance to other threads,
        // and the second null check inside the class lock stops a thread that waited from building
        // a second instance. After the first call, the context argument is ignored.
        @Synchronized
        fun getInstance(context: Context): SyncDataSource {
            if (instance == null) {
                synchronized(SyncDataSource::class.java) {
                    if (instance == null) {
                        // The application context is what `context` holds afterwards, and every
                        // NetworkChecker.isConnected call below uses it.
                        instance = SyncDataSource(context.applicationContext)
                    }
                }
            }
            return instance!!
        }

        // The names callers reach the singleton by; each is getInstance.
        val factory: Factory
            get() = this

        fun create(context: Context): SyncDataSource = getInstance(context)

        fun get(context: Context): SyncDataSource = getInstance(context)

        // setContext does not replace the context of an existing instance; the first application
        // context passed in stays for the process.
        fun setContext(context: Context): SyncDataSource = getInstance(context)
    }

    /**
     * When connected, local.markEvent runs first. On success the model is flagged synced, stored
     * through remote.markEvent without a callback, and the caller gets local's value. On a local
     * error, the unflagged model goes to remote.markEvent with the caller's callback, so the
     * caller sees remote's outcome instead of the ApiError.
     */
    override fun markEvent(
        owner: LifecycleOwner?,
        eventModel: EventModel,
        callback: ValueListener<EventModel>?
    ) {
        if (NetworkChecker.isConnected(context)) {
            local.markEvent(owner, eventModel, object : ValueListener<EventModel> {
                override fun onValue(model: EventModel?) {
                    // 同步
                    eventModel.sync = true
                    // remote receives the caller's eventModel, not the `model` returned by local,
                    // so if local returns a different object, only the caller's object is stored.
                    remote.markEvent(owner, eventModel, null)


                    // The caller is answered right after the remote write starts; it does not wait
                    // for that write, which has no listener.
                    callback?.onValue(model)
                }

                override fun onError(error: ApiError) {
                    remote.markEvent(owner, eventModel, callback)
                }
            })
        } else {
            remote.markEvent(owner, eventModel, callback);
        }
    }

    // Sends the event to the server; on success stores it as synced, otherwise stores it locally as marked
    override fun uploadEvent(
        owner: LifecycleOwner?,
        eventModel: EventModel,
        callback: ValueListener<EventModel>?
    ) {
        if (NetworkChecker.isConnected(context)) {
            local.uploadEvent(owner, eventModel, object : ValueListener<EventModel> {
                override fun onValue(model: EventModel?) {
                    eventModel.sync = true
                    // A successful send is stored through remote.confirmEvent, while the error and
                    // offline paths use remote.markEvent, so the two outcomes take different
                    // remote calls.
                    remote.confirmEvent(owner, eventModel, null)
                    callback?.onValue(model)
                }

                // On failure, the model keeps whatever sync value it had.
                override fun onError(error: ApiError) {
                    remote.markEvent(owner, eventModel, callback)
                }
            })
        } else {
            remote.markEvent(owner, eventModel, callback)
        }
    }

    /**
     * Same shape as markEvent, but nothing here sets sync, so remote stores whatever sync flag the
     * caller set, on every path.
     */
    override fun confirmEvent(
        owner: LifecycleOwner?,
        eventModel: EventModel,
        callback: ValueListener<EventModel>?
    ) {
        if (NetworkChecker.isConnected(context)) {
            local.confirmEvent(owner, eventModel, object : ValueListener<EventModel> {
                override fun onValue(model: EventModel?) {
                    // 同步
                    remote.confirmEvent(owner, eventModel, null)

                    callback?.onValue(model)
                }

                override fun onError(error: ApiError) {
                    remote.confirmEvent(owner, eventModel, callback)
                }
            })
        }else{
            remote.confirmEvent(owner, eventModel, callback);
        }
    }

    /**
     * When connected, the event comes from local; its health data for startTime..endTime is then
     * read from remote and attached before the caller is answered. A null event from local is
     * passed straight to the caller with none of the follow-up calls. A local error goes to the
     * caller, with no remote lookup.
     */
    override fun getEvent(
        owner: LifecycleOwner?,
        account: Account,
        timestamp: Long,
        callback: ValueListener<EventModel>
    ) {
        if (NetworkChecker.isConnected(context)) {
            local.getEvent(owner, account, timestamp, object : ValueListener<EventModel> {
                override fun onValue(model: EventModel?) {
                    if(model==null){
                        callback?.onValue(model)
                        return
                    }
                    // startTime and endTime must be non-null on the event local returns, or the !!
                    // throws inside this listener. The caller hears back only once
                    // remote.getHealthData replies.
                    remote.getHealthData(owner, account, model.startTime!!, model.endTime!!, object:
                        ListListener<HealthData> {
                        override fun onList(respones: List<HealthData>) {
                            // An empty result leaves eventData as it was on the model. For
                            // example, if remote returns three items, eventData becomes those
                            // three; if it returns none, eventData is untouched.
                            if (respones.isEmpty() == false) {
                                model.eventData = respones
                            }
                            callback?.onValue(model)
                        }

                        override fun onError(error: ApiError) {
                            callback?.onError(error)
                        }

                    })
                    // These writes start right after the health-data read starts, not after it
                    // replies, so they run whatever that read's outcome.
                    remote.confirmEvent(owner, model, null);
                    if(model.noteModel!=null){
                        remote.updateNote(owner,model.noteModel!!,null);
                    }
                }

                override fun onError(error: ApiError) {
                    callback?.onError(error)
                }
            })
        }else{
            remote.getEvent(owner,account,timestamp,callback)
        }
    }

    /**
     * Registration goes to local whatever the network state. The returned account must not be
     * null, or the !! throws before the caller is answered. It is handed to remote.getAccount
     * without a callback.
     */
    override fun register(
        owner: LifecycleOwner?,
        account: Account,
        code: String,
        callback: ValueListener<Account>?
    ) {
        local.register(owner, account, code, object : ValueListener<Account> {
            override fun onValue(account: Account?) {
                remote.getAccount(owner, account!!, null)
                callback?.onValue(account)
            }

            override fun onError(error: ApiError) {
                callback?.onError(error)
            }
        })
    }

    /**
     * Passed straight to local with the caller's Loader. Unlike register and login, nothing is
     * handed to remote here.
     */
    override fun loginWithPhone(
        owner: LifecycleOwner?,
        phone: String,
        sms: String,
        password: String,
        callback: Loader
    ) {
        local.loginWithPhone(owner, phone, sms, password, callback)
    }

    /**
     * isMark is set to true before either path, so the caller's object keeps it too. When
     * connected, a local error reaches the caller and remote is not called. Offline, sync is set
     * to false before remote stores the model.
     */
    override fun restoreEvent(
        owner: LifecycleOwner?,
        eventModel: EventModel,
        callback: ValueListener<EventModel>?
    ) {
        eventModel.isMark = true
        if (NetworkChecker.isConnected(context)) {
            local.restoreEvent(owner, eventModel, object : ValueListener<EventModel> {
                override fun onValue(model: EventModel?) {
                    remote.restoreEvent(owner, eventModel, null)
                    callback?.onValue(model)
                }

                override fun onError(error: ApiError) {
                    callback?.onError(error)
                }
            })

        } else{
            eventModel.sync = false
            remote.restoreEvent(owner,eventModel,callback)
        }
    }

    /**
     * Same flow as register: local decides, then the non-null returned account goes to
     * remote.getAccount with no callback, then to the caller.
     */
    override fun login(
        owner: LifecycleOwner?,
        account: Account,
        loginType: Account.LoginType,
        callback: ValueListener<Account>?
    ) {
        local.login(owner, account, loginType, object : ValueListener<Account> {
            override fun onValue(account: Account?) {
                remote.getAccount(owner, account!!, null)
                callback?.onValue(account)
            }

            override fun onError(error: ApiError) {
                callback?.onError(error)
            }
        })
    }

    /**
     * Accounts whose loginType is Orgranization are served by remote alone, with no network check.
     * Every other account is read from local regardless of connectivity, and a local error goes to
     * the caller with no remote fallback.
     */
    override fun getAccount(
        owner: LifecycleOwner?,
        account: Account,
        callback: ValueListener<Account>?
    ) {
        if (account.loginType == Account.LoginType.Orgranization) {
            remote.getAccount(owner, account, callback)
        } else {
            local.getAccount(owner, account, object : ValueListener<Account> {
                override fun onValue(value: Account?) {
                    // the local copy is refreshed from the account that was passed in
                    remote.getAccount(owner, account, null);
                    callback?.onValue(value)
                }

                override fun onError(error: ApiError) {
                    callback?.onError(error)
                }
            })
        }
    }

    /**
     * Mirrors restoreEvent, with isMark set to false instead of true.
     */
    override fun archiveEvent(
        owner: LifecycleOwner?,
        eventModel: EventModel,
        callback: ValueListener<EventModel>?
    ) {
        eventModel.isMark = false
        if (NetworkChecker.isConnected(context)) {
            local.archiveEvent(owner, eventModel, object : ValueListener<EventModel> {
                override fun onValue(model: EventModel?) {
                    remote.archiveEvent(owner, eventModel, null)
                    callback?.onValue(model)
                }

                override fun onError(error: ApiError) {
                    callback?.onError(error)
                }
            })
        }else{
            eventModel.sync = false
            remote.archiveEvent(owner,eventModel,callback)
        }
    }

    /**
     * Read from remote only, with no network check; getEventsInRange, getEventById and
     * getHealthData work the same way.
     */
    override fun getEvents(
        owner: LifecycleOwner?,
        account: Account,
        timestamp: Long,
        callback: ListListener<EventModel>
    ) {
        remote.getEvents(owner, account, timestamp, callback)
    }

    override fun deleteEvents(
        owner: LifecycleOwner?,
        eventModels: List<EventModel>,
        callback: Loader?
    ) {
        // Only remote is told; nothing is sent to local.
        remote.deleteEvents(owner, eventModels, callback);
    }

    override fun deleteEventsInRange(
        owner: LifecycleOwner?,
        account: Account,
        start: Long,
        end: Long,
        callback: Loader?
    ) {
    }

    override fun getEventsInRange(
        owner: LifecycleOwner?,
        account: Account,
        start: Long,
        end: Long,
        callback: ListListener<EventModel>
    ) {
        remote.getEventsInRange(owner, account, start, end, callback)
    }

    override fun uploadEvents(
        owner: LifecycleOwner?,
        account: Account,
        types: Array<Event.EventType>?,
        callback: Loader?
    ) {
        throw NotImplementedError("An operation is not implemented: not implemented")

    }

    override fun deleteEvent(
        owner: LifecycleOwner?,
        account: Account,
        start: Long,
        end: Long,
        callback: Loader?
    ) {
        remote.deleteEvent(owner, account, start, end, callback);
    }


    /**
     * pageSize and page start at 1, per the IntRange annotations. When connected, the caller gets
     * local's page first and the remote follow-up work starts afterwards. Offline,
     * remote.queryEvents answers with the same arguments.
     */
    override fun queryEvents(
        owner: LifecycleOwner?,
        account: Account,
        timestamp: Long,
        @IntRange(from = 1L) pageSize: Long,
        @IntRange(from = 1L) page: Long,
        types: Array<Event.EventType>?,
        isOrder: Boolean?,
        callback: ListListener<EventModel>
    ) {

        if (NetworkChecker.isConnected(context)) {

            local.queryEvents(
                owner,
                account,
                timestamp,
                pageSize,
                page,
                types,
                isOrder,
                object : ListListener<EventModel> {
                    override fun onList(response: List<EventModel>) {
                        callback.onList(response);
                        // sync event
                        if (page == 1L) {
                            // Only page 1 triggers remote.uploadEvents for this account and types,
                            // so paging through pages 1, 2 and 3 starts it once.
                            remote.uploadEvents(owner, account, types, null)
                        }
                        // Every returned event is flagged synced and the page is passed to
                        // remote.deleteEvents; an empty page skips both. The flags are set after
                        // callback.onList, on the very objects the caller received.
                        if (response.isEmpty() == false) {

                            response.forEach {
                                it.sync = true
                            }
                            remote.deleteEvents(owner,response,null)
                        }

                    }
                    // Errors from local go to the caller, with no remote fallback.
                    override fun onError(error: ApiError) {
                        callback?.onError(error)
                    }
                })

        } else {
            remote.queryEvents(
                owner,
                account,
                timestamp,
                pageSize,
                page,
                types,
                isOrder,
                callback
            )
        }
    }


    override fun getEventById(
        owner: LifecycleOwner?,
        eventId: Long,
        callback: ValueListener<EventModel>
    ) {
        remote.getEventById(owner,eventId,callback)
    }


    /**
     * Here Loader.loadMore signals success. After local succeeds, remote.removeEvent runs without
     * a callback and then the caller's loadMore fires. A local error reaches the caller and skips
     * remote.
     */
    override fun removeEvent(
        owner: LifecycleOwner?,
        eventModel: EventModel,
        callback: Loader?
    ) {
        if (NetworkChecker.isConnected(context)) {
            local.removeEvent(owner, eventModel, object : Loader {
                override fun loadMore() {
                    remote.removeEvent(owner, eventModel, null)
                    callback?.loadMore()
                }

                override fun onError(error: ApiError) {
                    callback?.onError(error)
                }
            })


        }else{
            remote.removeEvent(owner,eventModel,callback)
        }
    }

    /**
     * Remote only, with no network check, unlike updateNote.
     */
    override fun addNote(
        owner: LifecycleOwner?,
        account: Account,
        eventModel: EventModel,
        callback: ValueListener<NoteModel>
    ) {
        remote.addNote(owner,account,eventModel,callback)
    }

    /**
     * When connected, the tags from local, even an empty list, are passed to remote.deleteTags
     * without a callback and then delivered to the caller. A local error falls back to
     * remote.getTags, so the caller sees remote's list instead of the error.
     */
    override fun getTags(owner: LifecycleOwner?, callback: ListListener<TagModel>) {
        if (NetworkChecker.isConnected(context)) {

            local.getTags(owner,object: ListListener<TagModel> {
                override fun onList(respones: List<TagModel>) {
                    remote.deleteTags(owner,respones,null)
                    callback?.onList(respones)
                }

                override fun onError(error: ApiError) {
                    remote.getTags(owner,callback)
                }
            })
        }else{
            remote.getTags(owner,callback)
        }
    }

    override fun updateNote(
        owner: LifecycleOwner?,
        noteModel: NoteModel,
        callback: ValueListener<NoteModel>?
    ) {
        // A local error reaches the caller and remote is not written. On success, remote stores
        // the caller's noteModel, not the returned one.
        if (NetworkChecker.isConnected(context)) {
            local.updateNote(owner,noteModel,object: ValueListener<NoteModel> {
                override fun onValue(model: NoteModel?) {
                    remote.updateNote(owner,noteModel,null)
                    callback?.onValue(model)
                }

                override fun onError(error: ApiError) {
                    callback?.onError(error)
                }
            })
        }else{
            remote.updateNote(owner,noteModel!!,callback)
        }
    }

    override fun deleteTags(owner: LifecycleOwner?, tags: List<TagModel>, callback: Loader?) {
        remote.deleteTags(owner,tags,callback)
    }

    /**
     * Remote only, as is saveHealthData.
     */
    override fun uploadHealthData(
        owner: LifecycleOwner?,
        healthDatas: List<HealthData>,
        callback: Loader?
    ) {
        remote.uploadHealthData(owner,healthDatas,callback)
    }

    // Only works online: after the server accepts the data it is stored locally as synced
    override fun syncHealthData(
        owner: LifecycleOwner?,
        healthDatas: List<HealthData>,
        callback: Loader?
    ) {
        if (NetworkChecker.isConnected(context)) {
            local.syncHealthData(owner, healthDatas, object : Loader {
                override fun loadMore() {
                    // Items are flagged only after local succeeds, and the flags land on the
                    // caller's objects. A local error leaves them unchanged.
                    healthDatas.forEach {
                        it.sync = true
                    }
                    remote.syncHealthData(owner, healthDatas, null)
                    callback?.loadMore()
                }

                override fun onError(error: ApiError) {
                    callback?.onError(error)
                }
            })
        }
    }

    override fun saveHealthData(
        owner: LifecycleOwner?,
        healthData: HealthData,
        callback: ValueListener<HealthData>?
    ) {
        remote.saveHealthData(owner,healthData,callback)
    }


    override fun resetPassword(
        owner: LifecycleOwner?,
        phone: String,
        callback: Loader
    ) {
        // resetPassword, sendEmail, changePassword, getServerTime, getDeviceInfo, unbindDevice,
        // refreshAccount and submitFeedback all pass the caller's listener straight to local, with
        // no network check and nothing written to remote.
        local.resetPassword(owner, phone, callback)
    }

    override fun sendEmail(owner: LifecycleOwner?, email: String, callback: Loader) {
        local.sendEmail(owner, email, callback)
    }

    override fun changePassword(owner: LifecycleOwner?, phone: String, sms: String, callback: Loader) {
        local.changePassword(owner, phone, sms, callback)
    }


    override fun reportApp(owner: LifecycleOwner?, report: AppReportModel, callback: Loader?) {
        // The report goes through local only while connected; when offline, this method makes no
        // call.
        if (NetworkChecker.isConnected(context)) {
            local.reportApp(owner,report,callback)
        }
    }


    override fun getServerTime(owner: LifecycleOwner?, callback: ValueListener<String>) {
        local.getServerTime(owner, callback)
    }

    override fun getDeviceInfo(
        owner: LifecycleOwner?,
        version: String,
        callback: ValueListener<String>
    ) {
        local.getDeviceInfo(owner, version, callback)
    }



    override fun unbindDevice(owner: LifecycleOwner?, phone: String, callback: Loader) {
        local.unbindDevice(owner, phone, callback)
    }


    override fun logout(
        owner: LifecycleOwner?,
        account: Account,
        callback: ValueListener<Account>?
    ) {
        // Like login, the account local returns must be non-null, or the !! throws. It is passed
        // to remote.getAccount before the caller is answered.
        local.logout(owner, account, object : ValueListener<Account> {
            override fun onValue(account: Account?) {
                remote.getAccount(owner, account!!, null);
                callback?.onValue(account)
            }

            override fun onError(error: ApiError) {
                callback?.onError(error)
            }
        })
    }

    override fun findAccount(
        owner: LifecycleOwner?,
        accountId: String,
        callback: ValueListener<Account>
    ) {
        // Looks up the account by id through local, then hands the found account to
        // remote.getAccount without a callback. A null result throws at the !! and never reaches
        // the caller.
        local.findAccount(owner, accountId, object : ValueListener<Account> {
            override fun onValue(account: Account?) {
                remote.getAccount(owner, account!!, null);
                callback?.onValue(account)
            }

            override fun onError(error: ApiError) {
                callback?.onError(error)
            }
        })
    }

    override fun refreshAccount(
        owner: LifecycleOwner?,
        account: Account,
        callback: ValueListener<Account>?
    ) {
        local.refreshAccount(owner, account, callback)
    }

    override fun getAccountHealthData(
        owner: LifecycleOwner?,
        account: Account,
        callback: ListListener<HealthData>
    ) {
        // Read from remote only, as in getHealthData.
        remote.getAccountHealthData(owner, account, callback)
    }


    override fun submitFeedback(
        owner: LifecycleOwner?,
        tenantName: String,
        phone: String?,
        deviceId: String,
        callback: Loader?
    ) {
        local.submitFeedback(owner, tenantName, phone, deviceId, callback)
    }



    override fun getHealthData(
        owner: LifecycleOwner?,
        account: Account,
        start: Long,
        end: Long,
        callback: ListListener<HealthData>
    ) {
        remote.getHealthData(owner, account, start, end, callback)
    }

}
