/*
 * Handles frames for one VV330 device on top of ReceiveDataParser_VV330, which also carries time
 * sync, person data, enable state, battery reads and teardown. handleDataReceived passes flash
 * packets to the parser and sends frames starting with FF FE or 55 through handleResponse. There,
 * status frames of types 7, 13, 0x33 and 52 are validated and handled by handleFlashData. Other
 * frames go to the pending request, and with none pending a 0x0E frame triggers a battery read.
 * connect calls the parser's connect and then start.
 */
package device.command;

import app.parser.util.PacketUtil;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.dataparser.vv330.ReceiveDataParser_VV330;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Person;
import com.brirotro.sdk.utils.DateFormat;
import com.brirotro.sdk.utils.TimeUtils;

import app.protocol.codec.ByteUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class Vv330DeviceCommand implements DeviceCommand {
    public DataReceiveListener listener;
    public Device device;
    public ReceiveDataParser_VV330 parser;

    public Vv330DeviceCommand(Device device, DataReceiveListener listener) {
        super();
        this.device = device;
        this.listener = listener;
        this.parser = new ReceiveDataParser_VV330(device, listener);
    }

    @Override
    public void syncTime(long timestamp) {
        this.parser.syncTime(timestamp);
    }

    @Override
    public void setEnabled(boolean flag) {
        this.parser.setEnabled(flag);
    }

    @Override
    public void destroy() {
        this.parser.destroy();
    }

    /**
     * Status types are recognised only behind an FF FE header, so a frame starting with 55 always
     * takes the request path below.
     */
    private void handleResponse(RealCommand command, byte[] data) {
        if((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE && ((data[2] & 0xFF) == 7 || (data[2] & 0xFF) == 13 || (data[2] & 0xFF) == 0x33 || (data[2] & 0xFF) == 52)) {
            if(!PacketUtil.isValidPacket(data)) {
                return;
            }
            this.handleFlashData(data);
            return;
        }

        // A pending request takes every non-status frame, 0x0E frames included.
        if(command != null) {
            command.parseResponse(data);
        }
        else if((data[2] & 0xFF) == 0x0E && data.length >= 10) {
            // A status frame that no request waits for: the patch reports its battery.
            this.readBatteryInfo(data[4], data[5], new byte[]{data[6], data[7]});
        }
    }

    @Override
    public void handleDataReceived(RealCommand command, byte[] data) {
        if(data == null) {
            return;
        }

        if(data.length <= 0) {
            return;
        }

        // The parser decides what counts as a flash packet, and no isValidPacket check runs on
        // this path.
        if(this.parser.isFlashPacket(data)) {
            this.parser.handleFlashData(data);
        }
        else {
            // The two header tests are separate ifs, but no frame starts with both 0xFF and 55, so
            // at most one runs.
            if((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
                this.handleResponse(command, data);
            }

            if((data[0] & 0xFF) == 55) {
                this.handleResponse(command, data);
            }
        }
    }

    /**
     * Reached only from handleResponse, for validated FF FE frames of type 7, 13, 0x33 or 52.
     */
    private void handleFlashData(byte[] data) {
        if((data[2] & 0xFF) == 7) {
            this.parser.parse(data);
            return;
        }

        if((data[2] & 0xFF) == 13) {
            LogUtils.i("handleDataReceived -- onFlashUploadFinish");
            if(this.listener != null) {
                this.listener.onFlashUploadFinish(this.device);
            }
        }
        else if((data[2] & 0xFF) == 0x33) {
            LogUtils.i("handleDataReceived -- onLeadStatusChange:" + (data[3] != 0));
            if(this.listener != null) {
                this.listener.onLeadStatusChange(this.device, data[3] != 0);
            }
        }
        else if((data[2] & 0xFF) == 52) {
            // Type-52 frames carry patch status and are only logged: byte 3 is the CPU status,
            // bytes 4 to 7 a timestamp, bytes 8-9, 10-11 and 12-13 the flash start, end and count,
            // and byte 14 an ack status, so the frame needs at least 15 bytes.
            int cpuStatus = data[3] & 0xFF;
            long timeStamp = TimeUtils.bytes2Time(new byte[]{data[4], data[5], data[6], data[7]});
            int flashStart = ByteUtils.bytesToIntPadded(data[8], data[9]);
            int flashEnd = ByteUtils.bytesToIntPadded(data[10], data[11]);
            int flashNum = ByteUtils.bytesToIntPadded(data[12], data[13]);
            int ackStatus = ByteUtils.bytesToIntPadded(data[14]);

            StringBuilder builder = new StringBuilder();
            builder.append("PATCH STATUS: cpuStatus = ");
            builder.append(cpuStatus);
            builder.append(", timeStamp = ");
            builder.append(timeStamp);
            builder.append("[");
            // The timestamp is treated as seconds; multiplying by 1000 gives the milliseconds
            // DateFormatUtils.format expects.
            builder.append(DateFormatUtils.format(timeStamp * 1000, DateFormat.sPattern));
            builder.append("], flashStart = ");
            builder.append(flashStart);
            builder.append(", flashEnd = ");
            builder.append(flashEnd);
            builder.append(", flashNum = ");
            builder.append(flashNum);
            builder.append(", ackStatus = ");
            builder.append(ackStatus);
            builder.append(", ");
            LogUtils.d(builder.toString());
        }
    }

    @Override
    public void setPerson(Person person) {
        this.parser.setPerson(person);
    }

    @Override
    public void connect() {
        // The parser's connect runs before its start.
        this.parser.connect();
        this.parser.start();
    }

    @Override
    public BatteryInfo readBatteryInfo(byte cmd, byte action, byte[] params) {
        return this.parser.readBatteryInfo(cmd, action, params);
    }

    @Override
    public void sendData(byte[] data) {
        // Takes the same parser.parse path as type-7 status frames.
        this.parser.parse(data);
    }

    @Override
    public void sendCommand(String command, String content) {
        CommandHelper.sendCommand(this, command, content);
    }
}
