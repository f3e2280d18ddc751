/*
 * Keeps one shared notifier, created from the application context, that posts and cancels the
 * app's lead-off, battery and check-data notifications. On Android O and later, its constructor
 * registers two channels, "NomalID" and "SilentID". Each show method builds a NotificationUtils
 * wrapper whose builder already has an icon, a title and a tap action that opens SplashActivity.
 * For lead-off and battery notifications, the "notificationMute" preference is read each time a
 * notification is built, so changing it affects the next notification. Lead-off is posted under id
 * 1002, all battery states share id 1003, and check-data uses id 1005.
 */
package app.account

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.preference.PreferenceManager
import android.support.v4.app.NotificationCompat
import app.ui.util.NotificationHelper as NotificationUtils
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.app.SplashActivity
import com.brirotro.sdk.model.BatteryInfo

/**
 * Helper class for displaying and canceling notifications
 *
 */
class NotificationHelper {
    /**
     * Holds the single instance, which is created the first time getInstance is called.
     */
    companion object {
        /**
         * Marked volatile so that a write made while holding the lock is seen by other threads at
         * the unlocked null check.
         */
        @Volatile
        private var sInstance: NotificationHelper? = null
        /**
         * Only the application context is stored, so the singleton never keeps a reference to an
         * Activity passed in by a caller; every later call returns the first instance.
         */
        @Synchronized
        fun getInstance(context: Context): NotificationHelper {
            if (sInstance == null) {
                synchronized(NotificationHelper::class.java) {
                    if (sInstance == null) {
                        sInstance = NotificationHelper(context.applicationContext)
                    }
                }
            }
            // Cannot be null here, because this method is the only place that assigns sInstance
            // and it sets a value before returning.
            return sInstance!!
        }
    }


    /**
     * Application context, used for resources, preferences and building PendingIntents.
     */
    private val context: Context

    private constructor(context: Context) {
        this.context = context
        // Channels only exist from API 26 onward; on older versions NotificationCompat ignores the
        // channel id set on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Both channels are created with IMPORTANCE_HIGH, so muted and normal notifications
            // differ only in sound. Android keeps a channel's settings fixed after the first time
            // it is created.
            NotificationUtils.createChannel(context, "NomalID", "Nomal", NotificationManager.IMPORTANCE_HIGH) { channel -> channel.description = context.getString(R.string.notification_descripetion_nonal) }

            // Passing a null sound turns the sound off for everything posted to this channel.
            NotificationUtils.createChannel(context, "SilentID", "Silent", NotificationManager.IMPORTANCE_HIGH) { channel ->
                channel.setSound(null, null)
                channel.description = context.getString(R.string.notification_descripetion_mute)
            }
        }
    }

    /**
     * Builds notification for battery related notifications
     *
     * @return the notification builder
     */
    private fun buildBatteryNotification(): NotificationUtils {
        // The tap action opens SplashActivity. NEW_TASK is needed because the activity is started
        // from a non-Activity context.
        val intent = SplashActivity.create(context)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 1001 keeps this PendingIntent apart from the lead-off one (1002) and the
        // check-data one (1003). FLAG_UPDATE_CURRENT refreshes an existing intent instead of
        // keeping stale extras.
        val pendingIntent = PendingIntent.getActivity(
                context, 1001, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Returns the wrapper without posting it, so the battery show methods can add their own
        // text and style first.
        val notificationHelper = NotificationUtils(context)
        notificationHelper.createBuilder(
                R.mipmap.app_icon_small, "NomalID", NotificationManager.IMPORTANCE_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setLargeIcon(
                        BitmapFactory.decodeResource(context.resources,
                                R.mipmap.app_icon)).setContentTitle(
                        context.getString(R.string.notification_title_battery_state))

        // The preference defaults to false when it has never been set, so notifications make sound
        // by default.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // When mute is on, the builder is moved to "SilentID" with no sound. Otherwise it uses
        // "NomalID" with DEFAULT_ALL (sound, vibration and lights), while lead-off uses only
        // DEFAULT_SOUND.
        if (preferences.getBoolean("notificationMute", false)) {
            // Notification should be silent
            notificationHelper.builder.setChannelId("SilentID").setSound(null)

        } else {
            // Notification should NOT be silent
            notificationHelper.builder.setChannelId("NomalID").setDefaults(android.app.Notification.DEFAULT_ALL)

        }
        return notificationHelper
    }

    /**
     * Builds notification for lead related notifications
     *
     * @return the notification builder
     */
    private fun buildLeadOffNotification(): NotificationUtils {
        // Builds a complete lead-off notification with title, text, expanded text and ticker. Its
        // tap action uses request code 1002.
        val intent = SplashActivity.create(context)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = PendingIntent.getActivity(
                context, 1002, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notificationHelper = NotificationUtils(context)
        val builder = notificationHelper.createBuilder(
                R.mipmap.app_icon_small, "NomalID", NotificationManager.IMPORTANCE_HIGH)
        val style = NotificationCompat.BigTextStyle()
        style.bigText(context.getString(R.string.notification_text_lead_off))
        builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.app_icon))
                .setAutoCancel(true)
                .setStyle(style)
                .setContentIntent(pendingIntent)
                .setContentTitle(context.getString(R.string.notification_title_lead_state))
                .setContentText(context.getString(R.string.notification_text_lead_off))
                .setTicker(context.getString(R.string.notification_text_lead_off))

        // Uses the same mute choice as the battery builder, but the audible case sets only the
        // default sound.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        if (preferences.getBoolean("notificationMute", false)) {
            // Notification should be silent
            notificationHelper.builder.setChannelId("SilentID").setSound(null)
        } else {
            // Notification should NOT be silent
            notificationHelper.builder.setChannelId("NomalID").setDefaults(android.app.Notification.DEFAULT_SOUND)

        }
        return notificationHelper
    }

    /**
     * Builds and posts the lead-off notification under id 1002.
     */
    fun showLeadOffNotification() {
        // Posting again under 1002 replaces any lead-off notification that is still shown.
        val notification = buildLeadOffNotification()
        notification.showNotification(1002)
    }

    /**
     * Battery notifications share id 1003, so low battery, charging and charge-complete replace
     * one another and only the latest state is shown.
     */
    fun showLowBatteryNotification(batteryInfo: BatteryInfo) {
        val builder = buildBatteryNotification()
        val style = NotificationCompat.BigTextStyle()
        style.bigText(context.getString(R.string.notification_text_low_battery))
        builder.builder
                .setStyle(style)
                .setContentText(
                        context.getString(R.string.notification_text_low_battery))
                .setTicker(
                        context.getString(R.string.notification_text_low_battery))
        // The low-battery text is set as the expanded text, the content text and the ticker.
        builder.showNotification(1003)
    }

    /**
     * Same flow as the low-battery notification, with the in-charge text.
     */
    fun showChargingNotification(batteryInfo: BatteryInfo) {
        val builder = buildBatteryNotification()
        val style = NotificationCompat.BigTextStyle()
        style.bigText(context.getString(R.string.notification_text_in_charge_ing))
        builder.builder
                .setStyle(style)
                .setContentText(
                        context.getString(R.string.notification_text_in_charge_ing))
                .setTicker(
                        context.getString(R.string.notification_text_in_charge_ing))
        builder.showNotification(1003)
    }

    /**
     * Same flow again, with the charge-complete text, replacing whatever battery notification is
     * posted under 1003.
     */
    fun showChargeCompleteNotification(batteryInfo: BatteryInfo) {
        val builder = buildBatteryNotification()
        val style = NotificationCompat.BigTextStyle()
        style.bigText(context.getString(R.string.notification_text_in_charge_complete))
        builder.builder
                .setStyle(style)
                .setContentText(context.getString(R.string.notification_text_in_charge_complete))
                .setTicker(context.getString(R.string.notification_text_in_charge_complete))
        builder.showNotification(1003)
    }

    /**
     * Cancels only ids 1002 and 1003; a check-data notification under 1005 stays visible.
     */
    fun cancelAllNotifications(mute: Boolean) {
        NotificationUtils.cancelNotification(context, 1002)
        NotificationUtils.cancelNotification(context, 1003)
    }


    /**
     * Returns the importance of the notifications
     *
     * @return the importance of the notifications
     */
    private fun getNotificationImportance(): Int {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        if (preferences.getBoolean("notificationMute", false)) {
            // Notification should be silent
            return NotificationManager.IMPORTANCE_HIGH
        } else {
            // Notification should NOT be silent
            return NotificationManager.IMPORTANCE_HIGH
        }
    }

    /**
     * Always uses "SilentID" with IMPORTANCE_MIN, whatever the mute preference says. Its tap
     * action uses request code 1003, and it is posted under id 1005.
     */
    fun showCheckDataNotification() {
        val intent = SplashActivity.create(context)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = PendingIntent.getActivity(
                context, 1003, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notificationHelper = NotificationUtils(context)
        val builder = notificationHelper.createBuilder(
                R.mipmap.app_icon_small, "SilentID", NotificationManager.IMPORTANCE_MIN)
        val style = NotificationCompat.BigTextStyle()
        style.bigText(context.getString(R.string.notification_text_check_data))
        builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.app_icon))
                .setAutoCancel(true)
                .setStyle(style)
                .setContentIntent(pendingIntent)
                .setContentText(context.getString(R.string.notification_text_check_data))
                .setTicker(context.getString(R.string.notification_text_check_data))

        // Posts through the same wrapper that created the builder, so every setting made above is
        // included.
        notificationHelper.showNotification(1005)
    }
}
