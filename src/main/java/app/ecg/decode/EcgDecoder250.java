package app.ecg.decode;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.model.Device;

import app.sdk.core.data.DataDecoder;
import vital.protocol.frame.CommandScheduler;

/**
 * Decoder for a 250 Hz patch: its 0x40/0x41 packets are assembled into ECG records by
 * EcgPacketHandler (250 samples a record).
 */
public class EcgDecoder250 implements DataDecoder {
    public EcgPacketHandler handler = new EcgPacketHandler();

    @Override
    public void decode(Device device, byte[] data, DataReceiveListener listener) {
        handler.dispatch(device, data, listener);
    }

    @Override
    public void destroy() {
        EcgPacketHandler.parser.getHandler().removeCallbacksAndMessages(null);
    }

    /**
     * Sends the operate command (type 2001) with the given mode and sub number.
     */
    public static void configure(Device device, int mode, int subN, int timeout) {
        CommandScheduler.sendCommand(device, mode, subN, timeout, true);
    }
}
