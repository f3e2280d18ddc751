/*
 * Starts TransmissionServer through DeviceTestHost, then checks that the service runs in the
 * foreground and that the client's three switches end up in the default shared preferences.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import app.device.service.DeviceServiceClient;
import com.brirotro.cardiacscout.device.server.TransmissionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TransmissionServerTest {
    private Application app;
    private ServiceController<TransmissionServer> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Same preparation as LiveStreamTest: singletons reset, an account signed in, Bluetooth
        // ready, and the service created and bound.
        DeviceTestHost.reset();
        DeviceTestHost.signIn(app);
        DeviceTestHost.bluetoothReady(app, true);
        service = DeviceTestHost.startService(app);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void runsInForegroundAndTakesTheNotificationSwitches() {
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // 1005 is the id expected for the service's foreground notification.
        assertEquals(1005, shadowOf(service.get()).getLastForegroundNotificationId());

        DeviceServiceClient client = DeviceServiceClient.FACTORY.obtain(app);
        client.setConnected(false);
        client.setScanning(true);
        client.setAutoConnect(false);
        // The switches are applied asynchronously, so the main looper is idled before the
        // preferences are read.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Each default is the opposite of the expected value, so an assertion fails if its
        // preference was never written.
        assertFalse(prefs.getBoolean("notificationLowBattery", true));
        assertTrue(prefs.getBoolean("notificationMute", false));
        assertFalse(prefs.getBoolean("notificationDisconnection", true));
    }
}
