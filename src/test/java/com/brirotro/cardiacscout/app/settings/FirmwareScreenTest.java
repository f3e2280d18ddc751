package com.brirotro.cardiacscout.app.settings;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.device.listener.ListenerHolder;
import app.device.manager.BaseDeviceManager;
import app.device.manager.ConnectionState;
import com.brirotro.cardiacscout.R;
import com.brirotro.cardiacscout.model.DeviceModel;
import com.brirotro.sdk.model.BatteryInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirmwareScreenTest {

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
        FirmwareActivity activity = open("1.2.1.0016", new BatteryInfo(80, BatteryInfo.ChargeStatus.NOT_INCHARGING, 4000));
        TextView tips = activity.findViewById(R.id.tvTips);
        assertEquals(activity.getString(R.string.new_available), tips.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnDownload).getVisibility());

        FirmwareActivity low = open("1.2.1.0016", new BatteryInfo(10, BatteryInfo.ChargeStatus.NOT_INCHARGING, 3500));
        assertEquals(low.getString(R.string.ota_battery_low), ((TextView) low.findViewById(R.id.tvTips)).getText().toString());

        FirmwareActivity current = open("1.4.0.0006", new BatteryInfo(80, BatteryInfo.ChargeStatus.NOT_INCHARGING, 4000));
        assertEquals(current.getString(R.string.up_to_date), ((TextView) current.findViewById(R.id.tvTips)).getText().toString());
    }

    @Test
    public void dfuProgressAndCompletionAreRelayedToTheScreen() {
        FirmwareActivity activity = open("1.2.1.0016", new BatteryInfo(80, BatteryInfo.ChargeStatus.INCHARGING_NOT_COMPLETE, 4000));
        String address = "AA:BB:CC:DD:EE:10";
        ListenerHolder.Companion.getListener().onDfuProcessStarted(address);
        assertEquals(activity.getString(R.string.OTAing_newest), ((TextView) activity.findViewById(R.id.tvTips)).getText().toString());
        ListenerHolder.Companion.getListener().onProgressChanged(address, 40, 1f, 1f, 1, 1);
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals(activity.getString(R.string.completed, "40"), ((TextView) activity.findViewById(R.id.tvProgress)).getText().toString());

        ListenerHolder.Companion.getListener().onDfuCompleted(address);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.ota_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.tvNote).getVisibility());
    }
}
