package app.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.account.AccountManager;
import app.account.NotificationHelper;
import app.account.StatusViewManager;
import app.device.connect.DeviceManager;
import app.device.connect.DeviceServiceController;
import app.device.manager.BaseDeviceManager;
import app.device.manager.ConnectionState;
import app.device.service.BluetoothDeviceManager;
import app.device.service.DeviceServiceClient;
import app.thread.LooperPool;
import app.thread.LooperType;
import com.brirotro.cardiacscout.device.server.TransmissionServer;
import com.brirotro.cardiacscout.model.Account;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.room.VitalDatabase;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/**
 * The host's part for the device tests: what Android does when a screen starts or binds
 * TransmissionServer (create it, hand its binder to the client), plus a fresh set of the app's
 * device singletons for every test, since Robolectric keeps static state between tests.
 */
public final class DeviceTestHost {
    private DeviceTestHost() {
    }

    public static void reset() throws Exception {
        // Work a connection of the previous test left on the SDK's threads (the set-up's delayed
        // ready notice and setting) would run against the singletons reset below: let what runs
        // finish, then drop the rest.
        for (LooperType type : LooperType.values()) {
            shadowOf(LooperPool.getLooper(type)).idle();
        }
        for (LooperType type : LooperType.values()) {
            ((ShadowPausedMessageQueue) Shadow.extract(LooperPool.getLooper(type).getQueue())).reset();
        }
        for (Class<?> c : new Class<?>[]{DeviceManager.class, BluetoothDeviceManager.class}) {
            Object old = companionField(c, "instance");
            if (old != null && EventBus.getDefault().isRegistered(old)) {
                EventBus.getDefault().unregister(old);
            }
            if (old instanceof DeviceManager) {
                ((Handler) field(field(old, "stateCache"), "handler")).getLooper().quit();
            }
            setCompanionField(c, "instance", null);
        }
        setCompanionField(DeviceServiceController.class, "instance", null);
        setCompanionField(DeviceServiceClient.class, "instance", null);
        setCompanionField(NotificationHelper.class, "sInstance", null);
        // The banners' manager: its subscription, its context and its process-wide alarms.
        Object status = companionField(StatusViewManager.class, "sInstance");
        if (status != null) {
            EventBus.getDefault().unregister(status);
        }
        setCompanionField(StatusViewManager.class, "sInstance", null);
        Arrays.fill(StatusViewManager.Companion.getAlarmFlags(), false);
        StatusViewManager.Companion.setAlertCount(0);
        BaseDeviceManager.Companion.setConnectState(ConnectionState.UnConnect);
        BaseDeviceManager.Companion.setConnectedDevice(null);
        BaseDeviceManager.Companion.getFlashState().reset();
        // The patch SDK's singletons hold the previous test's context, receivers and paired device.
        VitalClient sdk = (VitalClient) companionField(VitalClient.class, "instance");
        if (sdk != null && sdk.monitor != null) {
            sdk.monitor.stop();
            try {
                ble.manager.BleManager.getInstance().release();
            } catch (IllegalArgumentException receiverOfAnEarlierApplication) {
                // Robolectric has already dropped the receivers of the previous test's application.
            }
        }
        setCompanionField(VitalClient.class, "instance", null);
        setCompanionField(app.ble.BleManager.class, "instance", null);
        DatabaseManager db = (DatabaseManager) companionField(DatabaseManager.class, "instance");
        if (db != null) {
            ((VitalDatabase) field(db, "database")).close();
        }
        setCompanionField(DatabaseManager.class, "instance", null);
    }

    public static Account signIn(Context context) {
        Account account = new Account();
        account.setAccountId("acc-1");
        account.setUserName("ann@example.com");
        account.setOrganizationName("BriroTro");
        AccountManager.Companion.getInstance(context).saveAccount(account);
        AccountManager.Companion.saveToken(context, "token-1");
        return account;
    }

    /** Bluetooth LE present and on, location on, the Bluetooth permissions granted. */
    public static void bluetoothReady(Application app, boolean enabled) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH",
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE");
    }

    /** Creates TransmissionServer and binds the app's client to it, as Android would. */
    public static ServiceController<TransmissionServer> startService(Application app) {
        Intent intent = new Intent(app, TransmissionServer.class);
        ServiceController<TransmissionServer> controller =
                Robolectric.buildService(TransmissionServer.class, intent).create();
        IBinder binder = controller.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TransmissionServer.class), binder);
        DeviceServiceClient.FACTORY.obtain(app).bindToService();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static Object companionField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void setCompanionField(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
