/*
 * Reassembles one multi-frame sample from a device stream, validates it, and turns it into a
 * SampleData for a listener. Each frame passes through onFrame, which keeps the raw frame in
 * frames and lets the subclass's parseFrame copy byte ranges into fieldBytes by field name. A head
 * frame clears both collections and starts a set. A tail frame triggers sequence and CRC
 * validation, then either parseAndEmit or onStop, and clears them again. The shared
 * CommandScheduler is cancelled while a set arrives and restarted after it ends.
 */
package vital.protocol.frame;

import android.support.annotation.CallSuper;

import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.utils.GSON;

import app.protocol.codec.ByteUtils;
import app.stream.host.ParseHost.Callback2;
import app.stream.parser.CrcParser;
import app.stream.parser.Flag1Parser;
import app.stream.parser.Flag2Parser;
import app.stream.parser.FloatParser;
import app.stream.parser.Int16Parser;
import app.stream.parser.IntParser;
import app.stream.parser.MillisParser;
import app.stream.parser.Motion6ByteParser;
import app.stream.parser.ParserRegistry;
import app.stream.parser.RwlParser;
import app.stream.parser.SignedShortArrayParser;
import app.stream.parser.TimeParser;
import app.stream.parser.UnsignedShortArrayParser;
import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractProtocol implements ProtocolSpec, Callback2 {

    public static final String TAG = "AbsProtocol";

    /**
     * Identity, sampling settings and versions are copied from here into every sample built by
     * buildSample.
     */
    public Device device;

    /**
     * May be null; each forwarding callback checks it before calling.
     */
    public Callback2 listener;

    /**
     * key = field name, such as: seconds, HR, rwl, ecg, acc
     */
    public Map<String, byte[]> fieldBytes;

    /**
     * Filled by registerParsers from within the constructor, so a subclass override runs before
     * the subclass constructor body and must not depend on its instance fields.
     */
    public ParserRegistry fieldParsers;

    /**
     * Samples whose time is below this value get flash = true in buildSample.
     */
    public long baseTime;

    /**
     * Raw frames of the set in progress; only checkFrames uses them, while decoding reads
     * fieldBytes.
     */
    public List<byte[]> frames;

    public CommandScheduler scheduler;

    public AbstractProtocol(Device device, CommandScheduler scheduler, Callback2 listener) {
        this(device, scheduler, listener, VitalClient.getInstance().getPatchClock(device));
    }

    public AbstractProtocol(Device device, CommandScheduler scheduler, Callback2 listener,
                            long baseTime) {
        this.device = device;
        this.listener = listener;
        this.fieldBytes = new HashMap<>();
        this.fieldParsers = new ParserRegistry();
        this.frames = new ArrayList<>();
        this.scheduler = scheduler;
        this.baseTime = baseTime;

        registerParsers(fieldParsers);
    }

    @CallSuper
    public void registerParsers(ParserRegistry parsers) {
        parsers.register("millis", new MillisParser());
        parsers.register("seconds", new TimeParser());
        parsers.register("leadOn", new Flag1Parser());
        parsers.register("activity", new Flag2Parser());
        parsers.register("HR", new IntParser());
        parsers.register("rri", new UnsignedShortArrayParser());
        parsers.register("rwl", new RwlParser());
        parsers.register("acc", new Motion6ByteParser());
        parsers.register("ecg", new SignedShortArrayParser());
        parsers.register("temperature", new FloatParser());
        parsers.register("crc16_fw", new Int16Parser());
        parsers.register("crc16_bytes", new CrcParser());
    }

    /**
     * Head frames start a new set, tail frames close it, and every other frame is appended.
     * fieldBytes therefore holds bytes in arrival order, even though checkFrames later sorts
     * frames.
     */
    public void onFrame(byte[] frame) {
        if (isHeadFrame(frame)) {
            // Starting over here drops any earlier set that never received its tail.
            reset();
            onStart();

            frames.add(frame);
            parseFrame(frame);
        } else if (isTailFrame(frame)) {
            frames.add(frame);
            parseFrame(frame);
            // Validation runs only after the tail frame is parsed, so its firmware CRC and last
            // CRC input bytes are already in fieldBytes.
            if (!validate(fieldBytes)) {
                onStop();
            } else {
                parseAndEmit(fieldBytes);
            }
            reset();
        } else {
            // Frames seen before any head still accumulate; the set then fails in checkFrames
            // unless a head frame is among them.
            frames.add(frame);
            parseFrame(frame);
        }
    }

    public void reset() {
        frames.clear();
        fieldBytes.clear();
    }

    public void stopScheduler() {
        scheduler.cancel();
    }

    /**
     * 校验数据完整性
     */
    public boolean checkFrames() {
        // 帧排序
        Collections.sort(frames, new Comparator<byte[]>() {
            @Override
            public int compare(byte[] f1, byte[] f2) {
                // Orders by the sequence number in byte 1, read unsigned so values 128 to 255 sort
                // after 127.
                return (f1[1] & 0xFF) - (f2[1] & 0xFF);
            }
        });

        // frames is never empty here, because onFrame adds the tail before validate runs.
        if (!isHeadFrame(frames.get(0))) {
            LogUtils.e(TAG, "error first frame: " + ByteUtils.bytesToHex(frames.get(0)));
            return false;
        }

        if (!isTailFrame(frames.get(frames.size() - 1))) {
            LogUtils.e(TAG, "error tail frame: " + ByteUtils.bytesToHex(frames.get(frames.size() - 1)));
            return false;
        }

        // 帧序号连续
        int pre = frames.get(0)[1] & 0xFF;
        int cur = 0;
        // Each number must be exactly one more than the previous: 0,1,2 passes, while 0,1,3 fails
        // at 3 and a repeated 1 also fails.
        for (int i = 1; i < frames.size(); i++) {
            cur = frames.get(i)[1] & 0xFF;
            if (cur != pre + 1) {
                LogUtils.e(TAG, "error frame SN: pre = " + pre + ", current = " + cur);
                return false;
            } else {
                pre = cur;
            }
        }
        return true;
    }

    public void setBaseTime(long baseTime) {
        this.baseTime = baseTime;
    }


    public void mergeFields(Map<String, byte[]> fieldBytes, Map<String, byte[]> data) {
        for (Map.Entry<String, byte[]> field : data.entrySet()) {
            byte[] fieldValues = ArrayUtils.addAll(fieldBytes.get(field.getKey()), field.getValue());
            fieldBytes.put(field.getKey(), fieldValues);
        }
    }

    public void parseAndEmit(Map<String, byte[]> fieldBytesMap) {
        Map<String, Object> parsedFields = parseFields(fieldBytesMap);
        SampleData sample = buildSample(parsedFields);
        onSample(sample);
    }

    /**
     * time is derived from seconds and millis first; then every collected key, including CRC and
     * helper keys, is passed to its registered parser.
     */
    public Map<String, Object> parseFields(Map<String, byte[]> fieldBytesMap) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("time", parseTime(fieldBytesMap));
        for (Map.Entry<String, byte[]> field : fieldBytesMap.entrySet()) {
            String key = field.getKey();
            if (key != null) {
                byte[] bytes = field.getValue();
                Object fieldValue = fieldParsers.parse(key, bytes);
                fields.put(key, fieldValue);
            }
        }
        return fields;
    }

    public Long parseTime(Map<String, byte[]> fieldBytesMap) {
        // Long.MIN_VALUE marks a missing or unparsable seconds field and stays the result in that
        // case.
        Long timeInMills = Long.MIN_VALUE;
        byte[] secondsBytes = fieldBytesMap.get("seconds");
        if (secondsBytes != null) {
            Object secondsField = fieldParsers.parse("seconds", secondsBytes);
            if (secondsField instanceof Long) {
                Long seconds = (Long) secondsField;
                timeInMills = seconds * 1000;
            }
        }
        byte[] millisBytes = fieldBytesMap.get("millis");
        // Millis are added only when seconds gave a positive time, e.g. seconds 1000 and millis
        // 250 give 1000250.
        if (millisBytes != null && timeInMills > 0) {
            Object millisField = fieldParsers.parse("millis", millisBytes);
            if (millisField instanceof Integer) {
                Integer millis = (Integer) millisField;
                timeInMills += millis;
            }
        }
        return timeInMills;
    }

    public SampleData buildSample(Map<String, Object> fields) {
        SampleData sample = new SampleData();
        sample.deviceID = device.getId();
        sample.deviceSN = device.getSn();
        sample.deviceName = device.getName();
        sample.deviceModel = device.getModel();

        sample.putData("time", fields.get("time"));
        sample.time = (Long) fields.get("time");
        sample.putData("leadOn", fields.get("leadOn"));
        sample.putData("activity", fields.get("activity"));
        sample.putData("HR", fields.get("HR"));
        sample.putData("rri", fields.get("rri"));

        sample.putData("rwl", fields.get("rwl"));
        sample.putData("acc", fields.get("acc"));
        sample.putData("ecg", fields.get("ecg"));
        sample.putData("magnification", device.getMagnification());
        sample.putData("ecgFrequency", device.getEcgSamplingFrequency());
        sample.putData("accAccuracy", device.getAccSamplingAccuracy());
        sample.putData("accFrequency", device.getAccSamplingFrequency());

        sample.putData("protocol", getName());

        sample.putData("hwVer", device.getHwVersion());
        sample.putData("fwVer", device.getFwVersion());
        sample.putData("deviceInfo", GSON.toJson(device.getDeviceInfo()));

        // flash reports whether the sample is older than baseTime; the Long.MIN_VALUE sentinel
        // yields false.
        sample.putData("flash", isStale((Long) fields.get("time")));
        sample.putData("receiveTime", System.currentTimeMillis());
        return sample;
    }

    @Override
    public void onSample(SampleData sample) {
        // After a good sample, ticks restart at once with no operate-1 ticks, every 3000 ms.
        scheduler.schedule(0, 3000);
        if (listener != null) {
            listener.onSample(sample);
        }
    }

    @Override
    public void onStart() {
        scheduler.cancel();
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void onStop() {
        // After a failed set, the first three ticks send operate 1, then operate 0, every 3000 ms.
        scheduler.schedule(3, 3000);
        if (listener != null) {
            listener.onStop();
        }
    }

    /**
     * 样本时间早于基准时间时返回 true，表示该数据不是实时流传过来的数据。
     */
    public boolean isStale(Long timeInMills) {
        // Negative times, including the parse sentinel, are logged and never counted as stale.
        if (timeInMills < 0) {
            LogUtils.e(TAG, "parse time error or there is no time field");
            return false;
        }
        return timeInMills < baseTime;
    }

    /**
     * Copies byteSize bytes starting at startIndex of frame onto the end of the named field; a
     * frame shorter than startIndex + byteSize makes System.arraycopy throw.
     */
    public void appendField(String name, byte[] frame, int startIndex, int byteSize) {
        byte[] oldBytes = fieldBytes.get(name);
        byte[] newBytes = appendBytes(oldBytes, frame, startIndex, byteSize);
        fieldBytes.put(name, newBytes);
    }

    private byte[] appendBytes(byte[] oldBytes, byte[] frame, int startIndex, int byteSize) {
        if (oldBytes == null) {
            oldBytes = new byte[0];
        }
        byte[] newBytes = new byte[byteSize];
        System.arraycopy(frame, startIndex, newBytes, 0, newBytes.length);
        return ArrayUtils.addAll(oldBytes, newBytes);
    }

    /**
     * Sequence checks come before CRC, so a set with missing or out-of-order frames fails without
     * decoding its CRC fields.
     */
    public boolean validate(Map<String, byte[]> fieldBytes) {
        if (!checkFrames()) {
            return false;
        }
        if (!checkCrc(fieldBytes)) {
            return false;
        }
        return true;
    }


    /**
     * The CRC comparison happens only when a crc16_fw field was collected; otherwise the set
     * passes. The value decoded from crc16_bytes must equal the firmware's value.
     */
    public boolean checkCrc(Map<String, byte[]> fields) {
        byte[] bytes = fields.get("crc16_fw");
        if (bytes != null) {
            Integer crcValue = (Integer) fieldParsers.parse("crc16_fw", bytes);
            byte[] crcBytes = fields.get("crc16_bytes");
            int crcValues = (Integer) fieldParsers.parse("crc16_bytes", crcBytes);
            LogUtils.d("crc16_sdk = " + crcValues + ", hexString = 0x" + Integer.toHexString(crcValues).toUpperCase() +
                    ", crc16_fw = 0x" + Integer.toHexString(crcValue).toUpperCase() + ", success = " + (crcValue == crcValues));
            if (crcValue != crcValues) return false;
        }
        return true;
    }

    public abstract boolean isTailFrame(byte[] frame);

    public abstract boolean isHeadFrame(byte[] frame);

    /**
     * Subclasses copy each frame's byte ranges into fieldBytes by name through appendField.
     */
    public abstract void parseFrame(byte[] frame);

}
