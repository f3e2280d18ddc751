package app.parser.data;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.dataparser.vv330.ReceiveDataParser_VV330;
import com.brirotro.sdk.model.Device;

/**
 * The VV310 patch's data path. Its frames decode as the VV330's do (isFlashPacket included);
 * the stream starts as soon as the parser is connected.
 */
public class PacketParser extends ReceiveDataParser_VV330 {

    public PacketParser(Device device, DataReceiveListener listener) {
        super(device, listener);
    }

    @Override
    public void connect() {
        super.connect();
        start();
    }
}
