/*
 * Tests the firmware update screen in two ways. The first two tests put a DeviceModel straight
 * into BaseDeviceManager and call the listener from ListenerHolder directly, checking the tips and
 * progress views. The last two tests run the whole path: host() prepares the test host, and
 * connected() starts the device service, connects to a PatchStandIn, and waits for the update
 * button. The DFU service start is then found among the shadow application's started services.
 * await is how the tests wait for work on other threads.
 */
package com.brirotro.cardiacscout.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.device.DeviceTestHost;
import app.device.listener.ListenerHolder;
import app.device.manager.BaseDeviceManager;
import app.device.manager.ConnectionState;
import app.device.service.BluetoothDeviceManager;
import app.ui.util.StoragePaths;
import com.brirotro.cardiacscout.R;
import com.brirotro.cardiacscout.device.FlashState;
import com.brirotro.cardiacscout.model.DeviceModel;
import com.brirotro.sdk.ble.dfu.DfuService;
import com.brirotro.sdk.model.BatteryInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import patch.PatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class FirmwareScreenTest {
    /**
     * Stays null in tests that never start the service, so tearDown only destroys it when one was
     * started.
     */
    private ServiceController<?> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Sets the device as connected before building the activity, so each call gives a new screen
     * over that device.
     */
    private static FirmwareActivity open(String fwVersion, BatteryInfo battery) {
        DeviceModel device = new DeviceModel("AA:BB:CC:DD:EE:0F");
        device.setFwVersion(fwVersion);
        device.setBatteryInfo(battery);
        BaseDeviceManager.Companion.setConnectedDevice(device);
        BaseDeviceManager.Companion.setConnectState(ConnectionState.Connected);
        return Robolectric.buildActivity(FirmwareActivity.class).setup().get();
    }

    @Test
    public void versionChecksBeforeAnUpdate() {
        // Firmware 1.2.1.0016 at 80% battery offers the update and shows the download button. The
        // same firmware at 10% battery shows ota_battery_low instead.
        FirmwareActivity activity = open("1.2.1.0016", new BatteryInfo(80, BatteryInfo.ChargeStatus.NOT_INCHARGING, 4000));
        TextView tips = activity.findViewById(R.id.tvTips);
        assertEquals(activity.getString(R.string.new_available), tips.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnDownload).getVisibility());

        FirmwareActivity low = open("1.2.1.0016", new BatteryInfo(10, BatteryInfo.ChargeStatus.NOT_INCHARGING, 3500));
        assertEquals(low.getString(R.string.ota_battery_low), ((TextView) low.findViewById(R.id.tvTips)).getText().toString());

        // Version 1.4.0.0006 is the same version that appears in the bundled file name checked
        // later, and this screen reports it as up to date.
        FirmwareActivity current = open("1.4.0.0006", new BatteryInfo(80, BatteryInfo.ChargeStatus.NOT_INCHARGING, 4000));
        assertEquals(current.getString(R.string.up_to_date), ((TextView) current.findViewById(R.id.tvTips)).getText().toString());
    }

    @Test
    public void dfuProgressAndCompletionAreRelayedToTheScreen() {
        FirmwareActivity activity = open("1.2.1.0016", new BatteryInfo(80, BatteryInfo.ChargeStatus.INCHARGING_NOT_COMPLETE, 4000));
        String address = "AA:BB:CC:DD:EE:10";
        // Calls the listener directly to stand in for the device layer's DFU events.
        ListenerHolder.Companion.getListener().onDfuProcessStarted(address);
        assertEquals(activity.getString(R.string.OTAing_newest), ((TextView) activity.findViewById(R.id.tvTips)).getText().toString());
        ListenerHolder.Companion.getListener().onProgressChanged(address, 40, 1f, 1f, 1, 1);
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        // A progress of 40 sets the progress bar to 40 and formats the completed string with "40".
        assertEquals(activity.getString(R.string.completed, "40"), ((TextView) activity.findViewById(R.id.tvProgress)).getText().toString());

        ListenerHolder.Companion.getListener().onDfuCompleted(address);
        // The completion toast is only checked after the main looper has run the work posted by
        // onDfuCompleted.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.ota_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.tvNote).getVisibility());
    }

    /**
     * Runs up to 300 rounds. Each round moves the main looper forward 100 ms of virtual time, then
     * sleeps 2 ms of real time so background threads can move on. That gives at most 30 s of
     * virtual time before failing with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The start of Nordic's DFU service, if the app has asked for it. */
    private static Intent dfuStart(Application app) {
        // Services are matched by component class name; null means the DFU service has not been
        // started yet.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (DfuService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** The firmware screen over the service linked to the patch, once it offers the update. */
    private FirmwareActivity connected(Application app, PatchStandIn patch) throws Exception {
        // a phone's mounted storage; the downloads path is cached per process, this test has a new app dir
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StoragePaths.downloadsDir = null;
        service = DeviceTestHost.startService(app);
        BluetoothDeviceManager.InstanceProvider.getInstance(app).connectTo(new DeviceModel(patch.address));
        FirmwareActivity activity = Robolectric.buildActivity(FirmwareActivity.class).setup().get();
        await(() -> activity.findViewById(R.id.btnDownload).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Each of the last two tests calls this once at its start: reset, sign in, and report
     * Bluetooth ready.
     */
    private static Application host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceTestHost.reset();
        DeviceTestHost.signIn(app);
        DeviceTestHost.bluetoothReady(app, true);
        return app;
    }

    @Test
    public void updateButtonStartsTheDfuAtTheNextMacAndRelaysItsProgress() throws Exception {
        Application app = host();
        FirmwareActivity activity = connected(app,
                new PatchStandIn(app, "C4:7F:51:00:12:3F", "ECGRec_0A1B2C/C41").bonded(true));

        // the bundled firmware goes to the service, which sends the ack; the patch reboots into its
        // bootloader at the next MAC, where the scan finds it and the DFU service is started
        activity.findViewById(R.id.btnDownload).performClick();
        await(() -> dfuStart(app) != null);
        Intent dfu = dfuStart(app);
        // The patch answers at 3F; adding one to the last byte gives 40, which is the address the
        // DFU service is started with.
        assertEquals("C4:7F:51:00:12:40", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The file path points at the bundled firmware for version 1.4.0.0006.
        assertTrue(dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH).endsWith("VV330_FW_V1.4.0.0006.zip"));

        // what the DFU service reports as it sends the firmware comes back to the screen
        for (int percent : new int[]{0, 40}) {
            // Sends progress the way the DFU service would, through LocalBroadcastManager, first 0
            // and then 40; the screen should end at the last value.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                    .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "C4:7F:51:00:12:40")
                    .putExtra(DfuBaseService.EXTRA_DATA, percent));
        }
        // Runs the screen updates posted by the progress receivers before the views are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.OTAing_newest), ((TextView) activity.findViewById(R.id.tvTips)).getText().toString());
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
    }

    @Test
    public void oldFirmwareUploadsAndErasesItsRecordsBeforeTheDfu() throws Exception {
        Application app = host();
        PatchStandIn patch = new PatchStandIn(app, "C4:7F:51:00:12:3C", "ECGRec_0A1B2C/C41").bonded(true);
        patch.versions = "1.2.1.0010;C4";
        patch.records = 32;
        FirmwareActivity activity = connected(app, patch);
        // the records in its flash come up first
        await(() -> BaseDeviceManager.Companion.getFlashState().getUploadState() == FlashState.UploadState.Compledted);

        // below 1.2.1.0013 the update asks first, with the records on the patch; then they are erased
        activity.findViewById(R.id.btnDownload).performClick();
        // The dialog appears some time after the click, so the test polls until it is showing.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ota_old_dialog_message, "32"),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> dfuStart(app) != null);
        // Accepting the dialog erases the patch's records, leaving none. 3C plus one gives the 3D
        // address the DFU service is started with.
        assertEquals(0, patch.records);
        assertEquals("C4:7F:51:00:12:3D", dfuStart(app).getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
    }
}
