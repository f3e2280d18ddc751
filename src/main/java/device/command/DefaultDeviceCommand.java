/*
 * Routes raw device frames to a PacketParser built over the same device and listener.
 * handleDataReceived sorts each frame: flash packets and type-7 status frames go to the parser,
 * type-13 and type-0x33 frames become listener callbacks, and other FF FE frames go to the pending
 * request. sendData, connect and readBatteryInfo forward to the parser, and the remaining methods
 * delegate to CommandHelper.
 */
package device.command;

import app.parser.util.PacketUtil;
import app.parser.data.PacketParser;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Person;

public class DefaultDeviceCommand implements DeviceCommand {
    public DataReceiveListener listener;
    public Device device;
    public PacketParser parser;

    public DefaultDeviceCommand(Device device, DataReceiveListener listener) {
        super();
        this.parser = new PacketParser(device, listener);
        this.device = device;
        this.listener = listener;
    }

    @Override
    public void handleDataReceived(RealCommand command, byte[] p) {
        if(p == null) {
            return;
        }

        if(p.length <= 0) {
            return;
        }

        // Flash packets must pass isValidPacket before parsing; an invalid one is dropped.
        if(PacketParser.isFlashPacket(p)) {
            if(!PacketUtil.isValidPacket(p)) {
                return;
            }
            this.parser.handleFlashData(p);
        }
        else if((p[0] & 0xFF) == 0xFF && (p[1] & 0xFF) == 0xFE && ((p[2] & 0xFF) != 0x33 && (p[2] & 0xFF) != 13 && (p[2] & 0xFF) != 7)) {
            if(command != null) {
                command.parseResponse(p);
            }
        }
        else if(!PacketUtil.isValidPacket(p)) {
            return;
        }
        else if((p[0] & 0xFF) == 0xFF && (p[1] & 0xFF) == 0xFE) {
            if((p[2] & 0xFF) == 13) {
                LogUtils.i("handleDataReceived -- onFlashUploadFinish");
                if(this.listener != null) {
                    this.listener.onFlashUploadFinish(device);
                }
            }
            else if((p[2] & 0xFF) == 0x33) {
                // Byte 3 is the lead flag, where any non-zero value means true; for example FF FE
                // 33 01 reports true.
                LogUtils.i("handleDataReceived -- onLeadStatusChange:" + (p[3] != 0));
                if(this.listener != null) {
                    this.listener.onLeadStatusChange(device, p[3] != 0);
                }
            }
            else if((p[2] & 0xFF) == 7) {
                this.parser.parse(p);
            }
        }
    }

    @Override
    public void sendData(byte[] p) {
        // Takes the same parser.parse path as type-7 status frames.
        this.parser.parse(p);
    }

    @Override
    public void connect() {
        this.parser.connect();
    }

    @Override
    public BatteryInfo readBatteryInfo(byte cmd, byte action, byte[] params) {
        return this.parser.readBatteryInfo(cmd, action, params);
    }

    @Override
    public void syncTime(long timestamp) {
        CommandHelper.syncTime(this, timestamp);
    }

    @Override
    public void setPerson(Person info) {
        CommandHelper.setPerson(this, info);
    }

    @Override
    public void sendCommand(String command, String content) {
        CommandHelper.sendCommand(this, command, content);
    }

    @Override
    public void setEnabled(boolean flag) {
        CommandHelper.setEnabled(this, flag);
    }

    @Override
    public void destroy() {
        CommandHelper.release(this);
    }
}
