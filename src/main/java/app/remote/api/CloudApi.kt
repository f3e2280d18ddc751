/*
 * Implements CloudService by sending the app's account, event, note, tag, report and health-data
 * operations to a remote server over HTTP. Before building a request, each method that sends one
 * checks connectivity with NetworkChecker. Otherwise it builds a request with one of the ApiConfig
 * builders, binds it to the optional LifecycleOwner and enqueues a callback subclass. That
 * callback parses the reply with one of the nested TypeToken classes and passes the result to a
 * ValueListener, a ListListener or a Loader, whose loadMore() signals success with no value. Many
 * methods take a parameter map from ApiConfig.obtainMap and hand it back through
 * ApiConfig.releaseMap in the callback's onFinish.
 */
package app.remote.api

import android.arch.lifecycle.LifecycleOwner
import android.content.Context
import android.os.Build
import android.support.annotation.IntRange
import android.text.TextUtils
import app.api.ApiConfig
import app.api.ListResponseCallback
import app.api.ResponseModelCallback
import app.api.TypedResponseCallback
import app.config.AppConfig
import app.database.CloudService
import app.zalvivel.EventCodec
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.data.remote.model.NetEventModel
import com.brirotro.cardiacscout.model.Account
import com.brirotro.cardiacscout.model.AppReportItemModel
import com.brirotro.cardiacscout.model.AppReportModel
import com.brirotro.cardiacscout.model.BaseResponeModel
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.cardiacscout.model.HealthData
import com.brirotro.cardiacscout.model.NoteModel
import com.brirotro.cardiacscout.model.ResponeModel
import com.brirotro.cardiacscout.model.TagModel
import com.brirotro.sdk.model.Event
import app.base.error.ApiError
import app.base.net.NetworkChecker
import app.pager.ListListener
import app.pager.Loader
import app.pager.ValueListener
import app.ui.util.Clock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder
import java.util.ArrayList
import java.util.TimeZone

/**
 * One process-wide instance, created only through getInstance because the constructor is private;
 * context is the application context passed in by getInstance.
 */
class CloudApi private constructor(var context: Context) : CloudService {

    companion object {

        /**
         * Volatile so that a write made inside the synchronized block is seen by the first,
         * unlocked null check in other threads.
         */
        @Volatile
        private var instance: CloudApi? = null

        @Synchronized
        fun getInstance(context: Context): CloudApi {
            if (instance == null) {
                synchronized(CloudApi::class.java) {
                    if (instance == null) {
                        instance = CloudApi(context.applicationContext)
                    }
                }
            }
            // Non-null here because the block above assigns the field whenever it was null.
            return instance!!
        }

    }


    /**
     * Sends the whole Account as a Gson JSON body to api/user/{accountId} through the stream
     * builder, with the media type stated explicitly as UTF-8 JSON. The reply is read as
     * BaseResponeModel<Account> through UpdateAccountType, and the server's Account, not the
     * argument, goes to the listener. No pooled map is used, so there is no onFinish override.
     */
    override fun getAccount(
        lifecycleOwner: LifecycleOwner?,
        account: Account,
        callback: ValueListener<Account>?
    ) {
        // Offline guard used by every request method below: the listener gets ApiError code 103
        // with the localized no-network text synchronously on the calling thread, and no request
        // is built. With a null callback the call simply returns.
        if (!NetworkChecker.isConnected(context)) {
            callback?.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }

        ApiConfig.createStreamBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("api/user/${account.accountId}")
            .body(ApiConfig.gson.toJson(account).toRequestBody("application/json;charset=UTF-8".toMediaType()))
            .build()
            .enqueue(object : TypedResponseCallback<Account>(context, UpdateAccountType()) {
                // super.handleError runs first, so the base callback's own error handling happens
                // before the listener is told; the other callbacks in this class keep the same
                // order.
                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback?.onError(baseHttpError)
                }

                // The parameter shadows the outer account, so the listener receives the parsed
                // server copy.
                override fun parseResponse(account: Account) {
                    callback?.onValue(account)
                }
            })
    }

    /**
     * Registers by phone: posts the shared device fields plus a nested user object to
     * api/user/mobile and returns the parsed Account.
     */
    override fun register(
        lifecycleOwner: LifecycleOwner?,
        account: Account,
        code: String,
        callback: ValueListener<Account>?
    ) {
        if (!NetworkChecker.isConnected(context)) {
            callback?.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }

        // The map comes from ApiConfig and is given back in onFinish below; it must not be used
        // after the request finishes.
        val params = ApiConfig.obtainMap()

        params[ApiConfig.deviceTokenKey] = ApiConfig.getDefaultDeviceToken(context)
        params[ApiConfig.platformKey] = ApiConfig.platformAndroid
        params[ApiConfig.osVersionKey] = Build.VERSION.RELEASE
        params[ApiConfig.appVersionKey] = ApiConfig.getAppVersion(context)
        params[ApiConfig.appNameKey] = ApiConfig.appTitle
        // getDisplayName(false, SHORT) gives the short standard-time name even during daylight
        // saving time. For America/Los_Angeles it is "PST" in both winter and summer; zones
        // without a short name yield a form such as "GMT+08:00".
        params["timezone"] =
            TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)

        val user = JsonObject()
        user.addProperty("mobile", account.phone)
        user.addProperty("password", account.password)
        user.addProperty("code", code)
        // Putting a JsonObject into the map makes Gson write it as a nested object, giving a body
        // shaped like {"user":{"mobile":…,"password":…,"code":…}, …} next to the flat device
        // fields.
        params["user"] = user

        ApiConfig.createJsonHttpBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("api/user/mobile")
            .body(ApiConfig.gson.toJson(params))
            .build()
            .enqueue(object : TypedResponseCallback<Account>(context, MobileAccountType()) {

                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback?.onError(baseHttpError)
                }

                override fun parseResponse(account: Account) {
                    callback?.onValue(account)
                }

                // Runs after success or error handling, so the pooled map is only released once
                // the body is no longer needed.
                override fun onFinish() {
                    ApiConfig.releaseMap(params)
                }
            })
    }

    /**
     * Posts mobile and code to api/user/mobile/validate_code. Success carries no data and is
     * reported through callback.loadMore(). The callback is non-null here, so the offline guard
     * always reaches it.
     */
    override fun changePassword(
        lifecycleOwner: LifecycleOwner?, phone: String, sms: String, callback: Loader
    ) {
        if (!NetworkChecker.isConnected(context)) {
            callback.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        // Flat map, so the body is just {"mobile":…,"code":…}.
        val params =  ApiConfig.obtainMap()
        params["mobile"] = phone
        params["code"] = sms
        ApiConfig.createJsonHttpBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("api/user/mobile/validate_code")
            .body(ApiConfig.gson.toJson(params))
            .build()
            .enqueue(object : ResponseModelCallback(context) {
                override fun parseResponse(response: ResponeModel) {
                    callback.loadMore()
                }

                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback.onError(baseHttpError)
                }

                override fun onFinish() {
                    ApiConfig.releaseMap(params)
                }
            })

        
    }

    /**
     * Posts only the mobile number to api/user/send_mobile_register_code. Success is signalled by
     * loadMore(), and the map is released in onFinish.
     */
    override fun unbindDevice(
        lifecycleOwner: LifecycleOwner?, phone: String, callback: Loader
    ) {
        if (!NetworkChecker.isConnected(context)) {
            callback.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        val params = ApiConfig.obtainMap()
        params["mobile"] = phone
        ApiConfig.createJsonHttpBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("api/user/send_mobile_register_code")
            .body(ApiConfig.gson.toJson(params))
            .build()
            .enqueue(object : ResponseModelCallback(context) {
                override fun parseResponse(response: ResponeModel) {
                    callback.loadMore()
                }

                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback.onError(baseHttpError)
                }

                override fun onFinish() {
                    ApiConfig.releaseMap(params)
                }
            })
    }

    /**
     * Posts the shared device fields plus a nested user object with email and password to
     * api/user. The reply is parsed with RegisterAccountType and the parsed Account goes to the
     * listener.
     */
    override fun logout(
        lifecycleOwner: LifecycleOwner?,
        account: Account,
        callback: ValueListener<Account>?
    ) {

        if (!NetworkChecker.isConnected(context)) {
            callback?.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        val params = ApiConfig.obtainMap()

        params[ApiConfig.deviceTokenKey] = ApiConfig.getDefaultDeviceToken(context)
        params[ApiConfig.platformKey] = ApiConfig.platformAndroid
        params[ApiConfig.osVersionKey] = Build.VERSION.RELEASE
        params[ApiConfig.appVersionKey] = ApiConfig.getAppVersion(context)
        params[ApiConfig.appNameKey] = ApiConfig.appTitle
        params["timezone"] =
            TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)

        // Unlike register, the nested user object carries email instead of mobile and has no code.
        val user = JsonObject()
        user.addProperty("email", account.email)
        user.addProperty("password", account.password)
        params["user"] = user

        ApiConfig.createJsonHttpBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("api/user")
            .body(ApiConfig.gson.toJson(params))
            .build()
            .enqueue(object : TypedResponseCallback<Account>(context, RegisterAccountType()) {
                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback?.onError(baseHttpError)
                }

                override fun parseResponse(account: Account) {
                    callback?.onValue(account)
                }

                override fun onFinish() {
                    ApiConfig.releaseMap(params)
                }
            })
    }

    /**
     * The only request here besides the organization login that targets its own host:
     * createJsonBuilderForHost uses AppConfig.deviceBindUrl and no path is appended. Success goes
     * to loadMore().
     */
    override fun submitFeedback(
        lifecycleOwner: LifecycleOwner?,
        tenantName: String,
        userId: String?,
        deviceId: String,
        callback: Loader?
    ) {
        if (!NetworkChecker.isConnected(context)) {
            callback?.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }

        val params = ApiConfig.obtainMap()
        params["tenantName"] = tenantName
        // TextUtils.isEmpty is true for both null and "", so the userId key is left out in either
        // case. That also means the !! below can only see a non-empty string. Example: userId ""
        // gives a body with only tenantName and deviceId.
        if (!TextUtils.isEmpty(userId)) {
            params["userId"] = userId!!
        }
        params["deviceId"] = deviceId

        ApiConfig.createJsonBuilderForHost(context, AppConfig.deviceBindUrl)
            .lifecycle(lifecycleOwner)
            .body(ApiConfig.gson.toJson(params))
            .build()
            .enqueue(object : ResponseModelCallback(context) {
                override fun parseResponse(respone: ResponeModel) {
                    callback?.loadMore()
                }

                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback?.onError(baseHttpError)
                }
            })
    }

    /**
     * Posts the mobile number to /resetPassword/mobile/send_code and reports success through
     * loadMore(). There is no onFinish override, so params is not passed to releaseMap.
     */
    override fun resetPassword(lifecycleOwner: LifecycleOwner?, phone: String, callback: Loader) {
        if (!NetworkChecker.isConnected(context)) {
            callback.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        val params = ApiConfig.obtainMap()
        params["mobile"] = phone

        ApiConfig.createJsonHttpBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("/resetPassword/mobile/send_code")
            .body(ApiConfig.gson.toJson(params))
            .build()
            .enqueue(object : ResponseModelCallback(context) {
                override fun parseResponse(response: ResponeModel) {
                    callback.loadMore()
                }

                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback.onError(baseHttpError)
                }
            })
    }

    /**
     * Sends the address as a query parameter with an empty JSON body to resetPassword/request.
     * Success goes to loadMore().
     */
    override fun sendEmail(lifecycleOwner: LifecycleOwner?, email: String, callback: Loader) {
        if (!NetworkChecker.isConnected(context)) {
            callback.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        ApiConfig.createJsonHttpBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("resetPassword/request?email=" + URLEncoder.encode(email, "UTF-8"))
            .body("")
            .build()
            .enqueue(object : ResponseModelCallback(context) {
                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback.onError(baseHttpError)
                }

                override fun parseResponse(respone: ResponeModel) {
                    callback.loadMore()
                }
            })
    }

    /**
     * Posts mobile, the SMS code and the new password together in one flat map to
     * /resetPassword/mobile/reset. Success is reported through loadMore().
     */
    override fun loginWithPhone(
        lifecycleOwner: LifecycleOwner?,
        phone: String,
        sms: String,
        password: String,
        callback: Loader
    ) {
        if (!NetworkChecker.isConnected(context)) {
            callback.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        val params = ApiConfig.obtainMap()
        params["mobile"] = phone
        params["code"] = sms
        params["password"] = password
        ApiConfig.createJsonHttpBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("/resetPassword/mobile/reset")
            .body(ApiConfig.gson.toJson(params))
            .build()
            .enqueue(object : ResponseModelCallback(context) {
                override fun parseResponse(response: ResponeModel) {
                    callback.loadMore()
                }

                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback.onError(baseHttpError)
                }
            })
    }

    override fun uploadEvents(
        lifecycleOwner: LifecycleOwner?,
        account: Account,
        eventTypes: Array<out Event.EventType>?,
        callback: Loader?
    ) {
        TODO("not implemented")
    }

    override fun getEventById(lifecycleOwner: LifecycleOwner?, id: Long, callback: ValueListener<EventModel>) {
        TODO("not implemented")
    }

    /**
     * Fetches one page of the account's events with a GET to api/event/owneventlistpage. marker
     * becomes the endTime query value and limit is passed through. Optional filters are appended
     * only when given. The server list is converted to EventModel before onList.
     */
    override fun queryEvents(
        lifecycleOwner: LifecycleOwner?,
        account: Account,
        marker: Long,
        @IntRange(from = 1) limit: Long,
        @IntRange(from = 1) page: Long,
        eventTypes: Array<out Event.EventType>?,
        marked: Boolean?,
        callback: ListListener<EventModel>
    ) {
        if (!NetworkChecker.isConnected(context)) {
            callback.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        // Example: marker 1500, limit 20, no types and marked false build
        // "api/event/owneventlistpage?endTime=1500&limit=20&filter.marked=false".
        var url = "api/event/owneventlistpage?endTime=$marker&limit=$limit"
        // Null and empty arrays both skip the type filter. Otherwise each type goes through
        // EventModel.formatNetEvent and joinToString joins the results with its default separator
        // ", ". Two types that format to X and Y give "&filter.eventType=X, Y".
        if (!eventTypes.isNullOrEmpty()) {
            url += "&filter.eventType=" + eventTypes.joinToString(
                transform = EventTypeFormatter.formatter
            )
        }
        // A null marked means no marked filter at all; true or false is written literally, as in
        // "&filter.marked=true".
        if (marked != null) {
            url += "&filter.marked=$marked"
        }

        ApiConfig.createHttpBuilder(context)
            .lifecycle(lifecycleOwner)
            .url(url)
            .build()
            .enqueue(object : ListResponseCallback<NetEventModel>(context, EventListType()) {
                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback.onError(baseHttpError)
                }

                // Each NetEventModel is converted with getEventModel in server order. An empty
                // reply still reaches onList as an empty list rather than an error.
                override fun parseResponse(models: List<NetEventModel>) {
                    val eventModels = ArrayList<EventModel>()
                    if (models.isNotEmpty()) {
                        models.forEach {
                            eventModels.add(it.getEventModel())
                        }
                    }
                    callback.onList(eventModels)
                }
            })
    }

    /**
     * Plain GET of api/user/{accountId}. The reply is parsed through AccountType and the Account
     * goes to onValue.
     */
    override fun findAccount(lifecycleOwner: LifecycleOwner?, accountId: String, callback: ValueListener<Account>) {
        if (!NetworkChecker.isConnected(context)) {
            callback.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        ApiConfig.createHttpBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("api/user/$accountId")
            .build()
            .enqueue(object : TypedResponseCallback<Account>(context, AccountType()) {
                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback.onError(baseHttpError)
                }

                override fun parseResponse(account: Account) {
                    callback.onValue(account)
                }
            })
    }

    /**
     * GET of api/event/detail selected by accountId and recordTime. The result is delivered
     * through onValue.
     */
    override fun getEvent(lifecycleOwner: LifecycleOwner?, account: Account, recordTime: Long, callback: ValueListener<EventModel>) {
        if (!NetworkChecker.isConnected(context)) {
            callback.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        ApiConfig.createHttpBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("api/event/detail?accountId=${account.accountId}&recordTime=$recordTime")
            .build()
            .enqueue(object : TypedResponseCallback<EventModel>(context, EventDetailType()) {
                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback.onError(baseHttpError)
                }

                override fun parseResponse(eventModel: EventModel) {
                    callback.onValue(eventModel)
                }

                // Overrides the default parsing: the reply's data string is decoded with
                // EventCodec.decodeEvent instead of being mapped by EventDetailType, and that
                // decoded model is what parseResponse receives.
                override fun parseData(data: String): EventModel? {
                    return EventCodec.decodeEvent(data)
                }
            })
    }

    override fun getEventsInRange(lifecycleOwner: LifecycleOwner?, account: Account, startTime: Long, endTime: Long, callback: ListListener<EventModel>) {
        TODO("not implemented")
    }

    override fun deleteEventsInRange(lifecycleOwner: LifecycleOwner?, account: Account, startTime: Long, endTime: Long, callback: Loader?) {
        TODO("not implemented")
    }

    /**
     * Marking is sent as a full upload of the event, so it has the same offline guard, endpoint
     * and result as uploadEvent.
     */
    override fun markEvent(lifecycleOwner: LifecycleOwner?, eventModel: EventModel, callback: ValueListener<EventModel>?) {
        uploadEvent(lifecycleOwner, eventModel, callback)
    }

    override fun deleteEvents(lifecycleOwner: LifecycleOwner?, eventModels: MutableList<EventModel>, callback: Loader?) {
        TODO("not implemented")
    }

    override fun saveHealthData(lifecycleOwner: LifecycleOwner?, healthData: HealthData, callback: ValueListener<HealthData>?) {
        TODO("not implemented")
    }

    /**
     * Posts accountId, recordTime and endTime to api/event/updateendtime. On success the listener
     * gets back the same eventModel object that was passed in, not data from the reply.
     */
    override fun confirmEvent(lifecycleOwner: LifecycleOwner?, eventModel: EventModel, callback: ValueListener<EventModel>?) {
        if (!NetworkChecker.isConnected(context)) {
            callback?.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        val params = ApiConfig.obtainMap()
        // Each !! throws NullPointerException before any request is sent if that field is null.
        // The pooled map has already been taken at that point and is never released.
        params["accountId"] = eventModel.accountId!!
        params["recordTime"] = eventModel.recordTime!!
        params["endTime"] = eventModel.endTime!!

        ApiConfig.createJsonHttpBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("api/event/updateendtime")
            .body(ApiConfig.gson.toJson(params))
            .build()
            .enqueue(object : ResponseModelCallback(context) {
                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback?.onError(baseHttpError)
                }

                override fun parseResponse(respone: ResponeModel) {
                    callback?.onValue(eventModel)
                }

                // super.onFinish() runs before the map is released, so base-class completion
                // handling is kept here.
                override fun onFinish() {
                    super.onFinish()
                    ApiConfig.releaseMap(params)
                }
            })
    }

    /**
     * The body is the event encoded by EventCodec.encodeEvent rather than by Gson. Success echoes
     * the caller's eventModel unchanged, so any server-assigned fields are not read back.
     */
    override fun uploadEvent(lifecycleOwner: LifecycleOwner?, eventModel: EventModel, callback: ValueListener<EventModel>?) {
        if (!NetworkChecker.isConnected(context)) {
            callback?.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        ApiConfig.createJsonHttpBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("api/event/upload")
            .body(EventCodec.encodeEvent(eventModel))
            .build()
            .enqueue(object : ResponseModelCallback(context) {
                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback?.onError(baseHttpError)
                }

                override fun parseResponse(respone: ResponeModel) {
                    callback?.onValue(eventModel)
                }
            })
    }

    /**
     * Sends the whole list in one request, encoded by EventCodec.encodeHealthData with its second
     * argument false, to api/data/upload_record_data. Success goes to loadMore().
     */
    override fun syncHealthData(lifecycleOwner: LifecycleOwner?, healthDatas: MutableList<HealthData>, callback: Loader?) {
        if (!NetworkChecker.isConnected(context)) {
            callback?.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        ApiConfig.createJsonHttpBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("api/data/upload_record_data")
            .body(EventCodec.encodeHealthData(healthDatas, false))
            .build()
            .enqueue(object : ResponseModelCallback(context) {
                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback?.onError(baseHttpError)
                }

                override fun parseResponse(respone: ResponeModel) {
                    callback?.loadMore()
                }
            })
    }

    /**
     * Posts accountId and recordTime through the stream builder with an explicit UTF-8 JSON body
     * to api/event/cancel_bookmark_event. Success echoes the given eventModel.
     */
    override fun archiveEvent(lifecycleOwner: LifecycleOwner?, eventModel: EventModel, callback: ValueListener<EventModel>?) {
        if (!NetworkChecker.isConnected(context)) {
            callback?.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        val params = ApiConfig.obtainMap()
        params["accountId"] = eventModel.accountId!!
        // The recordTime key is filled from eventModel.startTime, not eventModel.recordTime.
        params["recordTime"] = eventModel.startTime!!
        ApiConfig.createStreamBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("api/event/cancel_bookmark_event")
            .body(ApiConfig.gson.toJson(params)
                .toRequestBody("application/json;charset=UTF-8".toMediaType()))
            .build()
            .enqueue(object : ResponseModelCallback(context) {
                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback?.onError(baseHttpError)
                }

                override fun parseResponse(respone: ResponeModel) {
                    callback?.onValue(eventModel)
                }

                override fun onFinish() {
                    ApiConfig.releaseMap(params)
                }
            })
    }

    /**
     * Same request shape as archiveEvent, but to api/event/bookmark_event. recordTime again comes
     * from startTime, and success echoes the given eventModel.
     */
    override fun restoreEvent(lifecycleOwner: LifecycleOwner?, eventModel: EventModel, callback: ValueListener<EventModel>?) {
        if (!NetworkChecker.isConnected(context)) {
            callback?.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        val params = ApiConfig.obtainMap()
        params["accountId"] = eventModel.accountId!!
        params["recordTime"] = eventModel.startTime!!
        ApiConfig.createStreamBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("api/event/bookmark_event")
            .body(ApiConfig.gson.toJson(params)
                .toRequestBody("application/json;charset=UTF-8".toMediaType()))
            .build()
            .enqueue(object : ResponseModelCallback(context) {
                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback?.onError(baseHttpError)
                }

                override fun parseResponse(respone: ResponeModel) {
                    callback?.onValue(eventModel)
                }

                override fun onFinish() {
                    ApiConfig.releaseMap(params)
                }
            })
    }

    /**
     * Removes one event through the batch endpoint api/event/batch_delete by sending its
     * recordTime as a one-element array. Success is reported by loadMore().
     */
    override fun removeEvent(lifecycleOwner: LifecycleOwner?, eventModel: EventModel, callback: Loader?) {
        if (!NetworkChecker.isConnected(context)) {
            callback?.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        // The 1L is only a placeholder: the next line overwrites index 0. Gson writes the long
        // array as a JSON array, giving {"recordTimes":[1500]} for a recordTime of 1500.
        val recordTimes = longArrayOf(1L)
        recordTimes[0] = eventModel.recordTime!!
        val params = ApiConfig.obtainMap()
        params["recordTimes"] = recordTimes
        ApiConfig.createJsonHttpBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("api/event/batch_delete")
            .body(ApiConfig.gson.toJson(params))
            .build()
            .enqueue(object : ResponseModelCallback(context) {
                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback?.onError(baseHttpError)
                }

                override fun parseResponse(respone: ResponeModel) {
                    callback?.loadMore()
                }

                override fun onFinish() {
                    super.onFinish()
                    ApiConfig.releaseMap(params)
                }
            })

    }

    override fun getHealthData(lifecycleOwner: LifecycleOwner?, account: Account, startTime: Long, endTime: Long, callback: ListListener<HealthData>) {
        TODO("not implemented")
    }

    override fun getAccountHealthData(lifecycleOwner: LifecycleOwner?, account: Account, callback: ListListener<HealthData>) {
        TODO("not implemented")
    }

    override fun deleteEvent(lifecycleOwner: LifecycleOwner?, account: Account, startTime: Long, endTime: Long, callback: Loader?) {
        TODO("not implemented")
    }

    override fun uploadHealthData(lifecycleOwner: LifecycleOwner?, healthDatas: MutableList<HealthData>, callback: Loader?) {
        TODO("not implemented")
    }

    override fun getEvents(lifecycleOwner: LifecycleOwner?, account: Account, time: Long, callback: ListListener<EventModel>) {
        TODO("not implemented")
    }

    /**
     * Posts an empty map, which Gson serializes as "{}", to api/signout. Success hands back the
     * same account object that was passed in.
     */
    override fun refreshAccount(lifecycleOwner: LifecycleOwner?, account: Account, callback: ValueListener<Account>?) {
        if (!NetworkChecker.isConnected(context)) {
            callback?.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        val params = ApiConfig.obtainMap()

        ApiConfig.createJsonHttpBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("api/signout")
            .body(ApiConfig.gson.toJson(params))
            .build()
            .enqueue(object : ResponseModelCallback(context) {
                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback?.onError(baseHttpError)
                }

                override fun parseResponse(respone: ResponeModel) {
                    callback?.onValue(account)
                }

                override fun onFinish() {
                    ApiConfig.releaseMap(params)
                }
            })
    }

    override fun deleteTags(lifecycleOwner: LifecycleOwner?, tags: MutableList<TagModel>, callback: Loader?) {
        TODO("not implemented")
    }

    /**
     * Posts accountId, note, recordTime and tags to api/event/addnote, with the note text taken
     * from noteModel.message. Every field is forced with !!, so a null throws before the request.
     * Success echoes the given noteModel.
     */
    override fun updateNote(lifecycleOwner: LifecycleOwner?, noteModel: NoteModel, callback: ValueListener<NoteModel>?) {
        if (!NetworkChecker.isConnected(context)) {
            callback?.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        val params = ApiConfig.obtainMap()
        params["accountId"] = noteModel.accountId!!
        params["note"] = noteModel.message!!
        params["recordTime"] = noteModel.recordTime!!
        params["tags"] = noteModel.tags!!
        ApiConfig.createJsonHttpBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("api/event/addnote")
            .body(ApiConfig.gson.toJson(params))
            .build()
            .enqueue(object : ResponseModelCallback(context) {
                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback?.onError(baseHttpError)
                }

                override fun parseResponse(respone: ResponeModel) {
                    callback?.onValue(noteModel)
                }

                override fun onFinish() {
                    ApiConfig.releaseMap(params)
                }
            })
    }

    /**
     * Flattens an AppReportModel into a JSON map for api/event/upload_daily_report and reports
     * success through loadMore(). Only accountId and createTime are forced non-null; the other
     * report values go in as they are.
     */
    override fun reportApp(lifecycleOwner: LifecycleOwner?, report: AppReportModel, callback: Loader?) {
        if (!NetworkChecker.isConnected(context)) {
            callback?.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        val params = ApiConfig.obtainMap()
        params["accountId"] = report.accountId!!
        params["afEventBurden"] = report.AFBurden
        params["averageHr"] = report.averageHR
        params["createTime"] = report.createTime!!
        // createTime fills both the createTime and the recordTime keys.
        params["recordTime"] = report.createTime!!
        val list = ArrayList<AppReportItemModel>()
        // Each HRRangeModels entry is wrapped in an AppReportItemModel in order and sent as the
        // items array; an empty source list gives "items":[].
        report.HRRangeModels.forEach {
            list.add(AppReportItemModel(it))
        }
        params["items"] = list
        params["longestAfEventDuration"] = report.longestAFDuration
        params["longestPauseDuration"] = report.longestPauseDuration
        params["recordingDuration"] = report.recordingDuration
        params["recordingEnd"] = report.recordingEndTime
        params["recordingStart"] = report.recordingStartTime
        params["totalAccountAfEvent"] = report.totalAF
        params["totalAccountPause"] = report.totalPause
        params["hrDuringLongestAf"] = report.HRDuringLongestAFEpisode
        ApiConfig.createJsonHttpBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("api/event/upload_daily_report")
            .body(ApiConfig.gson.toJson(params))
            .build()
            .enqueue(object : ResponseModelCallback(context) {
                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback?.onError(baseHttpError)
                }

                override fun parseResponse(respone: ResponeModel) {
                    callback?.loadMore()
                }

                override fun onFinish() {
                    ApiConfig.releaseMap(params)
                }
            })
    }

    override fun addNote(lifecycleOwner: LifecycleOwner?, account: Account, eventModel: EventModel, callback: ValueListener<NoteModel>) {
        TODO("not implemented")
    }

    /**
     * GET of api/event/all_tags. The parsed list goes to onList unchanged.
     */
    override fun getTags(lifecycleOwner: LifecycleOwner?, callback: ListListener<TagModel>) {
        if (!NetworkChecker.isConnected(context)) {
            callback.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        ApiConfig.createHttpBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("api/event/all_tags")
            .build()
            .enqueue(object : ListResponseCallback<TagModel>(context, TagListType()) {
                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback.onError(baseHttpError)
                }

                override fun parseResponse(models: List<TagModel>) {
                    callback.onList(models)
                }
            })
    }

    /**
     * GET of api/file/fm_download_url with the version as a query value. The returned string is
     * parsed through DownloadUrlType and delivered as it is.
     */
    override fun getDeviceInfo(lifecycleOwner: LifecycleOwner?, version: String, callback: ValueListener<String>) {
        if (!NetworkChecker.isConnected(context)) {
            callback.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        ApiConfig.createHttpBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("api/file/fm_download_url?version=$version")
            .build()
            .enqueue(object : TypedResponseCallback<String>(context, DownloadUrlType()) {

                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback.onError(baseHttpError)
                }

                override fun parseResponse(url: String) {
                    callback.onValue(url)
                }
            })
    }

    /**
     * GET of api/file/fm_new_version. The string in the reply is parsed through VersionType and
     * passed to onValue.
     */
    override fun getServerTime(lifecycleOwner: LifecycleOwner?, callback: ValueListener<String>) {
        if (!NetworkChecker.isConnected(context)) {
            callback.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        ApiConfig.createHttpBuilder(context)
            .lifecycle(lifecycleOwner)
            .url("api/file/fm_new_version")

            .build()
            .enqueue(object : TypedResponseCallback<String>(context, VersionType()) {
                override fun handleError(baseHttpError: ApiError) {
                    super.handleError(baseHttpError)
                    callback.onError(baseHttpError)
                }

                override fun parseResponse(version: String) {
                    callback.onValue(version)
                }
            })
    }

    /**
     * Chooses one of three request shapes by loginType; the pooled map is released in onFinish on
     * every branch. Organization logins only check tenantName and userName against
     * AppConfig.tenantUrl, which answers with a Boolean. Email logins post a nested user object to
     * api/signin. Mobile logins post flat mobile and password to
     * api/signin/mobile_login_by_password. Both of those add the shared device fields and return
     * the server's Account.
     */
    override fun login(lifecycleOwner: LifecycleOwner?, account: Account, loginType: Account.LoginType, callback: ValueListener<Account>?) {
        if (!NetworkChecker.isConnected(context)) {
            callback?.onError(ApiError(103, context.getString(R.string.error_net_no_net)))
            return
        }
        val params = ApiConfig.obtainMap()
        // organizationName and userName are forced with !!, so a null throws before the request;
        // the map taken just above is then never released.
        if (loginType == Account.LoginType.Orgranization) {
            params["tenantName"] = account.organizationName!!
            params["userName"] = account.userName!!
            ApiConfig.createJsonBuilderForHost(context, AppConfig.tenantUrl)
                .lifecycle(lifecycleOwner)
                .body(ApiConfig.gson.toJson(params))
                .build()
                .enqueue(object :
                    TypedResponseCallback<Boolean>(context, TenantCheckType()) {

                    override fun handleError(baseHttpError: ApiError) {
                        super.handleError(baseHttpError)
                        callback?.onError(baseHttpError)
                    }

                    override fun parseResponse(success: Boolean) {
                        handleTenantCheck(success)
                    }

                    // The tenant check returns only true or false, so no Account comes from the
                    // server here.
                    private fun handleTenantCheck(success: Boolean) {
                        if (success) {
                            // On success the caller's own Account is changed: its accountId is set
                            // to the string form of Clock.now(), and that same object is passed to
                            // onValue.
                            account.accountId = Clock.now().toString()
                            callback?.onValue(account)
                        } else {
                            // A false answer becomes ApiError code 1000 with the login_error1 text
                            // and goes to the listener's error path.
                            val error = ApiError(1000, context.getString(R.string.login_error1))
                            callback?.onError(error)
                        }
                    }

                    override fun onFinish() {
                        ApiConfig.releaseMap(params)
                    }
                })
        } else {
            params[ApiConfig.deviceTokenKey] = ApiConfig.getDefaultDeviceToken(context)
            params[ApiConfig.platformKey] = ApiConfig.platformAndroid
            params[ApiConfig.osVersionKey] = Build.VERSION.RELEASE
            params[ApiConfig.appVersionKey] = ApiConfig.getAppVersion(context)
            params[ApiConfig.appNameKey] = ApiConfig.appTitle
            params["timezone"] =
                TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)
            // The branch both fills the credentials into params and yields the path. Email nests
            // its fields under "user", while Mobile writes them at the top level next to the
            // device fields.
            val url = if (loginType == Account.LoginType.Email) {
                val user = JsonObject()
                user.addProperty("email", account.email)
                user.addProperty("password", account.password)
                params["user"] = user
                "api/signin"
            } else if (loginType == Account.LoginType.Mobile) {
                // phone and password are forced with !! here, unlike the Email branch, which lets
                // addProperty take nulls.
                params["mobile"] = account.phone!!
                params["password"] = account.password!!
                "api/signin/mobile_login_by_password"
            } else {
                null
            }
            ApiConfig.createJsonHttpBuilder(context)
                .lifecycle(lifecycleOwner)
                .url(url)
                .body(ApiConfig.gson.toJson(params))
                .build()
                .enqueue(object : TypedResponseCallback<Account>(context, LoginAccountType()) {
                    override fun handleError(baseHttpError: ApiError) {
                        super.handleError(baseHttpError)
                        callback?.onError(baseHttpError)
                    }

                    // The account parameter shadows the outer one, so the listener gets the
                    // server's Account rather than the one passed in.
                    override fun parseResponse(account: Account) {
                        callback?.onValue(account)
                    }

                    override fun onFinish() {
                        ApiConfig.releaseMap(params)
                    }
                })
        }
    }


    /**
     * Subclassing TypeToken keeps the full generic type, BaseResponeModel<Account>, available at
     * runtime so that Gson can build the nested model; the other nested types below work the same
     * way.
     */
    private class LoginAccountType: TypeToken<BaseResponeModel<Account>>()

    private class MobileAccountType: TypeToken<BaseResponeModel<Account>>()

    private class RegisterAccountType: TypeToken<BaseResponeModel<Account>>()

    private class DownloadUrlType: TypeToken<BaseResponeModel<String>>()

    private class UpdateAccountType: TypeToken<BaseResponeModel<Account>>()

    private class AccountType: TypeToken<BaseResponeModel<Account>>()

    private class VersionType: TypeToken<BaseResponeModel<String>>() {

    }

    /**
     * The event type is nullable to match parseData, which may return null; getEvent decodes the
     * data itself through EventCodec.
     */
    private class EventDetailType: TypeToken<BaseResponeModel<EventModel?>>() {


    }

    /**
     * Used only by the organization branch of login to read the tenant check's Boolean.
     */
    private class TenantCheckType: TypeToken<BaseResponeModel<Boolean>>() {

    }

    private class TagListType: TypeToken<BaseResponeModel<List<TagModel>>>() {

    }

    /**
     * Describes the server's list element type; queryEvents converts each element to EventModel
     * afterwards.
     */
    private class EventListType: TypeToken<BaseResponeModel<List<NetEventModel>>>() {

    }

    /**
     * Holds the transform lambda that queryEvents passes to joinToString, so that each type filter
     * value is spelled by EventModel.formatNetEvent.
     */
    private object EventTypeFormatter {
        val formatter: (Event.EventType) -> String = { EventModel.formatNetEvent(it) }
    }


}
