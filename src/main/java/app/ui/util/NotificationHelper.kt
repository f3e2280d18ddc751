/*
 * Builds and posts notifications through NotificationCompat, and offers static helpers for
 * channels and settings screens. An instance is used in order: one createBuilder call, which may
 * register a channel on API 26+ and maps importance to a priority for older versions, then
 * optional changes on the returned builder, then buildNotification or showNotification. The
 * builder and manager are lateinit state set only by createBuilder, so building or showing before
 * it throws UninitializedPropertyAccessException. Each new createBuilder replaces the earlier
 * builder. The companion functions take their own Context, Activity or Fragment and need no
 * instance.
 */
package app.ui.util

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.support.annotation.DrawableRes
import android.support.annotation.RequiresApi
import android.support.v4.app.Fragment
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.text.TextUtils
import java.io.Serializable

class NotificationHelper(private val context: Context) {
    /**
     * This is set by createBuilder and used only by showNotification to post.
     */
    private lateinit var mNotificationManager: NotificationManagerCompat
    /**
     * It is exposed read-only so callers can read back the builder from the latest createBuilder.
     */
    lateinit var builder: NotificationCompat.Builder
        private set
    /**
     * Holds the last notification from buildNotification and is replaced on each build.
     */
    lateinit var notification: Notification
        private set

    /**
     * These overloads default importance to 3 and the channel name to empty. An empty name means
     * no channel is created here, so on API 26+ the channel id must already be registered for the
     * notification to appear.
     */
    fun createBuilder(@DrawableRes smallIcon: Int, channelId: String): NotificationCompat.Builder {
        return createBuilder(smallIcon, channelId, "", 3)
    }
    fun createBuilder(@DrawableRes smallIcon: Int, channelId: String, channelName: String): NotificationCompat.Builder {
        return createBuilder(smallIcon, channelId, channelName, 3)
    }
    fun createBuilder(@DrawableRes smallIcon: Int, channelId: String, importance: Int): NotificationCompat.Builder {
        return createBuilder(smallIcon, channelId, "", importance)
    }
    fun createBuilder(@DrawableRes smallIcon: Int, channelId: String, channelName: String, importance: Int): NotificationCompat.Builder {
        if (!TextUtils.isEmpty(channelName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context, channelId, channelName, importance)
        }

        mNotificationManager = NotificationManagerCompat.from(context)
        builder = NotificationCompat.Builder(context, channelId)
        // importance follows the NotificationManager scale (1 is MIN, 3 is DEFAULT, 5 is MAX) and
        // is mirrored as a priority for versions without channels, so 4 gives PRIORITY_HIGH. 0
        // maps to PRIORITY_DEFAULT, and any other value leaves the builder's default priority.
        if (importance == 1) {
            builder.setPriority(Notification.PRIORITY_MIN)
        } else if (importance == 2) {
            builder.setPriority(Notification.PRIORITY_LOW)
        } else if (importance == 3) {
            builder.setPriority(Notification.PRIORITY_DEFAULT)
        } else if (importance == 4) {
            builder.setPriority(Notification.PRIORITY_HIGH)
        } else if (importance == 5) {
            builder.setPriority(Notification.PRIORITY_MAX)
        } else if (importance == 0) {
            builder.setPriority(Notification.PRIORITY_DEFAULT)
        }
        builder.setSmallIcon(smallIcon)
        return builder
    }
    fun buildNotification(): Notification {
        // The timestamp is taken at each build, so a notification rebuilt later shows the later
        // time.
        builder.setWhen(System.currentTimeMillis())
        notification = builder.build()
        return notification
    }
    fun showNotification(notificationId: Int) {
        val notification = buildNotification()
        // Posting with an id that is already showing replaces that notification in place.
        mNotificationManager.notify(notificationId, notification)
    }
    companion object NotificationUtils {
        /**
         * Works from any Context without a helper instance, and cancelling an id that is not shown
         * does nothing.
         */
        fun cancelNotification(context: Context, notificationId: Int) {
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.cancel(notificationId)
        }
        @RequiresApi(Build.VERSION_CODES.O)
        fun isChannelEnabled(context: Context, channelId: String): Boolean {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = notificationManager.getNotificationChannel(channelId)
            // A channel counts as enabled unless its importance is IMPORTANCE_NONE, which is the
            // value set when the user blocks it in system settings.
            return channel.importance != NotificationManager.IMPORTANCE_NONE
        }
        @RequiresApi(Build.VERSION_CODES.O)
        fun openChannelSettings(activity: Activity, channelId: String, requestCode: Int) {
            // Targets the settings screen for one channel. resolveActivity is checked first, so on
            // a device with no handler nothing starts and no result comes back.
            val intent = Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
            intent.putExtra("android.provider.extra.APP_PACKAGE", activity.packageName)
            intent.putExtra("android.provider.extra.CHANNEL_ID", channelId)
            if (activity.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                activity.startActivityForResult(intent, requestCode)
            }
        }
        @RequiresApi(Build.VERSION_CODES.O)
        fun openChannelSettings(fragment: Fragment, channelId: String, requestCode: Int) {
            val intent = Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
            // context!! requires the fragment to be attached, and this throws otherwise.
            intent.putExtra("android.provider.extra.APP_PACKAGE", fragment.context!!.packageName)
            intent.putExtra("android.provider.extra.CHANNEL_ID", channelId)
            if (fragment.context!!.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                fragment.startActivityForResult(intent, requestCode)
            }
        }
        /**
         * Picks the notification settings screen by API level and reports back through
         * onActivityResult with requestCode. API 26+ passes the package under the platform extra
         * key, 21 to 25 use the app_package and app_uid extras, exactly 19 opens the app details
         * page from a package: URI, and any other level opens general settings. Any exception
         * while starting, such as no matching activity, also falls back to general settings, but
         * an exception from that fallback is not caught.
         */
        fun openAppNotificationSettings(activity: Activity, requestCode: Int) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val applicationInfo = activity.applicationInfo
                    val packageName = activity.applicationContext.packageName
                    val uid = applicationInfo.uid
                    val appDetailIntent = Intent()
                    appDetailIntent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    appDetailIntent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
                    appDetailIntent.putExtra("android.provider.extra.CHANNEL_ID", uid)
                    activity.startActivityForResult(appDetailIntent, requestCode)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val applicationInfo = activity.applicationInfo
                    val packageName = activity.applicationContext.packageName
                    val uid = applicationInfo.uid
                    val appDetailIntent = Intent()
                    appDetailIntent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    appDetailIntent.putExtra("app_package", packageName)
                    appDetailIntent.putExtra("app_uid", uid)
                    activity.startActivityForResult(appDetailIntent, requestCode)
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    //获取应用详情页面intent（如果找不到要跳转的界面，也可以先把用户引导到系统设置页面）
                    val applicationInfo = activity.applicationInfo
                    val packageName = activity.applicationContext.packageName
                    val appDetailIntent = Intent()
                    appDetailIntent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    appDetailIntent.addCategory(Intent.CATEGORY_DEFAULT)
                    appDetailIntent.data = Uri.parse("package:$packageName")
                    activity.startActivityForResult(appDetailIntent, requestCode)
                } else {
                    //尝试跳到系统设置
                    activity.startActivityForResult(Intent(Settings.ACTION_SETTINGS), requestCode)
                }
            } catch (e: Exception) {
                //尝试跳到系统设置
                activity.startActivityForResult(Intent(Settings.ACTION_SETTINGS), requestCode)
            }
        }
        /**
         * Makes the same level-by-level choice as the Activity version, with results going to the
         * fragment. The context is read with safe calls, so an unattached fragment yields null
         * extras here rather than an immediate exception.
         */
        fun openAppNotificationSettings(fragment: Fragment, requestCode: Int) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val applicationInfo = fragment.context?.applicationInfo
                    val packageName = fragment.context?.applicationContext?.packageName
                    val uid = applicationInfo?.uid
                    val appDetailIntent = Intent()
                    appDetailIntent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    appDetailIntent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
                    // uid is a nullable Int here, and the cast to Serializable? selects the
                    // putExtra overload that accepts null.
                    appDetailIntent.putExtra("android.provider.extra.CHANNEL_ID", uid as Serializable?)
                    fragment.startActivityForResult(appDetailIntent, requestCode)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val applicationInfo = fragment.context?.applicationInfo
                    val packageName = fragment.context?.applicationContext?.packageName
                    val uid = applicationInfo?.uid
                    val appDetailIntent = Intent()
                    appDetailIntent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    appDetailIntent.putExtra("app_package", packageName)
                    appDetailIntent.putExtra("app_uid", uid as Serializable?)
                    fragment.startActivityForResult(appDetailIntent, requestCode)
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    //获取应用详情页面intent（如果找不到要跳转的界面，也可以先把用户引导到系统设置页面）
                    val applicationInfo = fragment.context?.applicationInfo
                    val packageName = fragment.context?.applicationContext?.packageName
                    val appDetailIntent = Intent()
                    appDetailIntent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    appDetailIntent.addCategory(Intent.CATEGORY_DEFAULT)
                    appDetailIntent.data = Uri.parse("package:$packageName")
                    fragment.startActivityForResult(appDetailIntent, requestCode)
                } else {
                    //尝试跳到系统设置
                    fragment.startActivityForResult(Intent(Settings.ACTION_SETTINGS), requestCode)
                }
            } catch (e: Exception) {
                //尝试跳到系统设置
                fragment.startActivityForResult(Intent(Settings.ACTION_SETTINGS), requestCode)
            }
        }
        @RequiresApi(Build.VERSION_CODES.O)
        fun createChannel(context: Context, channelId: String, channelName: String, importance: Int) {
            // Registers the channel with only id, name and importance, and no further
            // configuration.
            createChannel(context, channelId, channelName, importance, null)
        }
        @RequiresApi(Build.VERSION_CODES.O)
        fun createChannel(context: Context, channelId: String, channelName: String, importance: Int, callback: ChannelCallback?) {
            val channel = NotificationChannel(channelId, channelName, importance)
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            callback?.configure(channel)
            manager.createNotificationChannel(channel)
        }
        fun areNotificationsEnabled(context: Context): Boolean {
            val notificationManagerCompat = NotificationManagerCompat.from(context)
            // Reflects the app-wide notification switch rather than any single channel.
            return notificationManagerCompat.areNotificationsEnabled()
        }
        fun cancelAllNotifications(context: Context) {
            val notificationManagerCompat = NotificationManagerCompat.from(context)
            // Removes every notification this app has posted, whatever its id.
            return notificationManagerCompat.cancelAll()
        }
    }

    /**
     * It is declared as a fun interface so Kotlin callers can pass a lambda that configures the
     * channel before it is registered.
     */
    fun interface ChannelCallback {
        fun configure(channel: NotificationChannel)
    }
}
