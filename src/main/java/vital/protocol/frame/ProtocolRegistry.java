/*
 * Creates one instance of each frame protocol for a device, all sharing a single CommandScheduler
 * and listener. It looks them up by the unsigned value of a header byte, and setTimeAll and
 * stopAll fan out to every registered instance.
 */
package vital.protocol.frame;

import com.brirotro.sdk.model.Device;

import app.stream.host.ParseHost.Callback2;
import app.sdk.core.error.ParseException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProtocolRegistry {

    /**
     * Keyed by header value; a protocol listing several headers maps each one to the same
     * instance.
     */
    public Map<Integer, AbstractProtocol> protocols = new HashMap<>();
    public CommandScheduler scheduler;

    public ProtocolRegistry(Device device, Callback2 listener) {
        // One scheduler serves all protocols, so a cancel or schedule from any of them replaces
        // the chain started by another.
        scheduler = new CommandScheduler(device);
        register(Protocol0x30.HEADERS, new Protocol0x30(device, scheduler, listener));
        register(Protocol0x31.HEADERS, new Protocol0x31(device, scheduler, listener));
        register(Protocol0x35.HEADERS, new Protocol0x35(device, scheduler, listener));
        register(Protocol0x36.HEADERS, new Protocol0x36(device, scheduler, listener));
    }

    private void register(int[] headers, AbstractProtocol protocol) {
        for (int i = 0; i < headers.length; i++) {
            protocols.put(headers[i], protocol);
        }
    }

    /**
     * The lookups compare unboxed keys with the header read unsigned, so byte 0x35 matches key 53.
     */
    public Integer getProtocolId(byte value) throws ParseException {
        int headerNum = value & 0xFF;
        Set<Integer> protocolIds = protocols.keySet();
        for (Integer protocolId : protocolIds) {
            if (protocolId == headerNum) {
                return protocolId;
            }
        }
        // The message prints the byte signed, so header 0xB0 appears as -80.
        throw new ParseException("not support protocol, protocol header: " + value);
    }

    public boolean hasProtocol(byte value) {
        int headerNum = value & 0xFF;
        Set<Integer> protocolIds = protocols.keySet();
        for (Integer protocolId : protocolIds) {
            if (protocolId == headerNum) {
                return true;
            }
        }
        return false;
    }

    public AbstractProtocol getProtocol(byte value) throws ParseException {
        int headerNum = value & 0xFF;
        Set<Map.Entry<Integer, AbstractProtocol>> entries = protocols.entrySet();
        Iterator<Map.Entry<Integer, AbstractProtocol>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, AbstractProtocol> entry = iterator.next();
            if (entry.getKey() == headerNum) {
                return entry.getValue();
            }
        }
        throw new ParseException("not support protocol, protocol header: " + value);
    }

    /**
     * A new base time for stale checks applies to all protocols at once.
     */
    public void setTimeAll(long baseTime) {
        Set<Map.Entry<Integer, AbstractProtocol>> entries = protocols.entrySet();
        Iterator<Map.Entry<Integer, AbstractProtocol>> iterator = entries.iterator();
        while(iterator.hasNext()){
            Map.Entry<Integer, AbstractProtocol> entry = iterator.next();
            entry.getValue().setBaseTime(baseTime);
        }
    }

    /**
     * All entries share one scheduler, so this cancels it once per entry, bumping its generation
     * each time.
     */
    public void stopAll() {
        Set<Map.Entry<Integer, AbstractProtocol>> entries = protocols.entrySet();
        Iterator<Map.Entry<Integer, AbstractProtocol>> iterator = entries.iterator();
        while(iterator.hasNext()){
            Map.Entry<Integer, AbstractProtocol> entry = iterator.next();
            entry.getValue().stopScheduler();
        }
    }

    /**
     * Checks only 0x30 and 0x31, independent of the map contents.
     */
    public boolean isCommandHeader(byte value) {
        return (value & 0xFF) == 0x30 || (value & 0xFF) == 0x31;
    }
}
