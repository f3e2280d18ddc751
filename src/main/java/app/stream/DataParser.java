/*
 * Turns raw device buffers into samples: each buffer is decrypted first when the device uses
 * encryption, then routed by its first byte either to a frame protocol held by the
 * ProtocolRegistry or to an ECG decoder chosen from the device's sampling frequency. Protocols
 * hand decoded samples back through the Callback2 methods, and onSample passes them to the
 * DataStream. The time offset and the lifecycle calls (start, reset, release) are passed on to the
 * stream, the protocols and the decoder.
 */
package app.stream;

import app.protocol.codec.ByteUtils;
import app.sdk.core.data.DataDecoder;
import app.ecg.decode.EcgDecoder128;
import app.ecg.decode.EcgDecoder250;
import app.ecg.decode.HrEcgDecoder;
import app.stream.host.ParseHost;
import vital.protocol.frame.ProtocolRegistry;
import app.sdk.core.error.ParseException;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.core.BrirotroLibrary;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Person;
import com.brirotro.sdk.model.SampleData;

public class DataParser implements ParseHost.Callback2 {
    public static final String TAG = "DataParser";
    public DataStream stream;
    public DataDecoder decoder;
    public DataReceiveListener listener;
    public Device device;
    public ProtocolRegistry protocol;

    public DataParser(Device device, DataStream stream, DataReceiveListener listener) {
        this.device = device;
        this.listener = listener;
        this.stream = stream;
        // The registry gets this object as its Callback2, so samples decoded from protocol frames
        // come back through onSample.
        this.protocol = new ProtocolRegistry(device, this);

        // The decoder is chosen by sampling frequency: 250 Hz with HR gives HrEcgDecoder, 250 Hz
        // without HR gives EcgDecoder250, 128 Hz gives EcgDecoder128, and any other rate (for
        // example 500) also gives HrEcgDecoder.
        if (device.getEcgSamplingFrequency() == 250) {
            if (device.hasHR()) {
                decoder = new HrEcgDecoder();
            } else {
                decoder = new EcgDecoder250();
            }
        } else if (device.getEcgSamplingFrequency() == 128) {
            decoder = new EcgDecoder128();
        } else {
            decoder = new HrEcgDecoder();
        }
    }

    /**
     * A ParseException is logged and dropped, so parse returns normally after a bad frame; other
     * exceptions still reach the caller.
     */
    private void parsePacket(byte[] packetBytes) {
        try {
            protocol.getProtocol(packetBytes[0]).onFrame(packetBytes);
        } catch (ParseException e) {
            LogUtils.e(e);
        }
    }

    @Override
    public void onSample(SampleData sampleData) {
        stream.enqueue(sampleData);
    }

    public boolean isHeaderA(byte[] packetBytes) {
        return protocol.hasProtocol(packetBytes[0]);
    }

    /**
     * This is the exact negation of isHeaderA; both read byte 0, so an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean isHeaderB(byte[] packetBytes) {
        return !protocol.hasProtocol(packetBytes[0]);
    }

    public void setTimeOffset(long timeOffset) {
        // Every protocol gets the offset minus 1000 ms; for example, 5000 is stored as 4000, and
        // reset's 0 is stored as -1000.
        protocol.setTimeAll(timeOffset - 1000L);
    }

    public void release() {
        decoder.destroy();
        protocol.stopAll();
        stream.destroy();
    }

    public void reset() {
        setTimeOffset(0L);
        stream.stop();
    }

    public void parse(byte[] dataBytes) {
        // The AES key is set up again from the serial and hardware version on every call, and
        // before the header check, so routing reads the first byte of the decrypted bytes.
        if (device.isEncryption()) {
            BrirotroLibrary.aes128_init(device.getSn(), device.getHwVersion());
            dataBytes = BrirotroLibrary.aes128_Decrypt(dataBytes);
            LogUtils.d(device.getId() + ", data\u258cdecrypted: " + ByteUtils.bytesToHex(dataBytes));
        }

        if (!isHeaderB(dataBytes)) {
            parsePacket(dataBytes);
        } else {
            decoder.decode(device, dataBytes, listener);
        }
    }

    @Override
    public void onStart() {

    }

    public void setDebug(boolean isDebug) {
        stream.setDebug(isDebug);
    }

    public void start(boolean isDebug) {
        stream.start(isDebug);
    }

    public void setPerson(Person person) {
        stream.setPerson(person);
    }

    @Override
    public void onStop() {

    }
}
