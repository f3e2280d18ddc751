/*
 * Per-device handler contract: handleDataReceived gets each raw frame with the request awaiting a
 * reply, which may be null; the other methods configure, feed and shut down the device.
 */
package device.command;

import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.model.Person;

public interface DeviceCommand {
    BatteryInfo readBatteryInfo(byte cmd, byte action, byte[] params);
    void connect();
    void syncTime(long timestamp);
    void handleDataReceived(RealCommand command, byte[] data);
    void setPerson(Person person);
    void sendCommand(String command, String content);
    void sendData(byte[] data);
    void setEnabled(boolean flag);
    void destroy();
}
