package com.brirotro.sdk.base;

import com.brirotro.sdk.model.Device;

/**
 * Commands answered by reading a characteristic rather than by a reply frame: the device-info
 * string and the "fw;hw" version string. The value reaches the command's parseResponse.
 */
public class ReadHelper {
    public static final String DEVICE_INFO = "deviceInfo";
    public static final String FW_VERSION = "fwVersion";

    private static final ReadHelper INSTANCE = new ReadHelper();

    public static ReadHelper getInstance() {
        return INSTANCE;
    }

    public void readDeviceInfo(Device device, RealCommand command) {
        read(command, DEVICE_INFO);
    }

    public void readFWVersion(Device device, RealCommand command) {
        read(command, FW_VERSION);
    }

    private void read(RealCommand command, String item) {
        command.callback.onStart();
        command.dispatcher.read(command, item);
    }

    /**
     * The older VV310 patch acks with the old frame set: it does not answer an ack, and lacks
     * the newer commands.
     */
    public static boolean isOldAck(Device device) {
        return device == null || device.isVV310();
    }
}
