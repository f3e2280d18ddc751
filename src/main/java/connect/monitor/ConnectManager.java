/*
 * Contract for remembering devices, editing that list, and starting or stopping automatic
 * reconnection.
 */
package connect.monitor;

import com.brirotro.sdk.model.Device;

import java.util.List;

public interface ConnectManager {
    void start();

    void stop();

    void addDevice(Device device);

    void removeDevice(Device device);

    void clear();

    List<Device> listDevices(long resumeDelay);
}
