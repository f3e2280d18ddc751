package app.sdk.core.data;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.model.Device;

/**
 * Decodes a patch's ECG record packets (those no stream protocol claims) and reports finished
 * records to the listener.
 */
public interface DataDecoder {

    void decode(Device device, byte[] data, DataReceiveListener listener);

    void destroy();
}
