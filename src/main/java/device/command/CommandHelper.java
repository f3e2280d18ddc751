/*
 * Every method ignores its arguments and returns, so DefaultDeviceCommand's syncTime, setPerson,
 * sendCommand, setEnabled and destroy, and Vv330DeviceCommand's sendCommand, have no effect.
 */
package device.command;

import com.brirotro.sdk.model.Person;

// No-op default implementations shared by DeviceCommand implementations.
public final class CommandHelper {
    public static void release(DeviceCommand command) { }
    public static void syncTime(DeviceCommand command, long timestamp) { }
    public static void setPerson(DeviceCommand command, Person person) { }
    public static void sendCommand(DeviceCommand command, String name, String content) { }
    public static void setEnabled(DeviceCommand command, boolean flag) { }
}
