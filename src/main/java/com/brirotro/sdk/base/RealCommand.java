package com.brirotro.sdk.base;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.model.Device;

import java.util.HashMap;
import java.util.Map;

/**
 * One command to a patch. Frames are 0xFF 0xFE, a type byte, the payload, then a two-byte
 * checksum (see initCheckSum). A subclass builds its request in getRequestData and reads the
 * reply in onResponse, ending with onComplete, onError or onDataParseError. The callback hears
 * exactly one of onComplete, onError or onCancel.
 */
public abstract class RealCommand {
    public static final int ERROR_DATA_PARSE = 4011;
    public static final int ERROR_PARAMETER = 5000;

    public enum Priority {
        LOW,
        NORMAL,
        HIGH
    }

    /**
     * WaitResponse: the command ends on the patch's reply. Immediately: it ends once the request
     * has been written, the patch sends no reply.
     */
    public enum ExecuteMode {
        WaitResponse,
        Immediately
    }

    public Device device;
    public CommandRequest request;
    public Map<String, Object> params;
    public Callback callback;
    public Priority priority = Priority.NORMAL;
    public ExecuteMode executeMode = ExecuteMode.WaitResponse;
    public CommandDispatcher dispatcher;
    private volatile boolean finished;

    public RealCommand(Device device, CommandRequest request, Callback callback) {
        this.device = device;
        this.request = request;
        this.params = request.getParams();
        this.callback = callback;
    }

    public abstract byte[] getRequestData();

    public abstract void onResponse(byte[] data);

    public abstract int getType();

    public Device getDevice() {
        return device;
    }

    public void setDispatcher(CommandDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Checks the parameters (a failed check has already reported onError), then writes the request.
     */
    public void execute() {
        if (!isParameterOK()) {
            return;
        }
        callback.onStart();
        dispatcher.write(this, getRequestData());
    }

    /** Parameters are valid unless a subclass checks otherwise. */
    public boolean isParameterOK() {
        return true;
    }

    public void onCharacterWriteComplete(byte[] data) {
        if (executeMode == ExecuteMode.Immediately) {
            onComplete();
        }
    }

    /** A reply (or read value) for this command; ignored once the command has finished. */
    public void parseResponse(byte[] data) {
        if (!finished) {
            parse(data);
        }
    }

    /** Hands the reply to onResponse; a reply it cannot read is a parse error. */
    public void parse(byte[] data) {
        try {
            onResponse(data);
        } catch (RuntimeException e) {
            onDataParseError(data);
        }
    }

    public void onComplete() {
        onComplete(new HashMap<>());
    }

    public void onComplete(Map<String, Object> result) {
        if (finish()) {
            callback.onComplete(result);
        }
    }

    public void onError(int code, String message) {
        if (finish()) {
            callback.onError(code, message);
        }
    }

    public void onDataParseError(byte[] data) {
        onError(ERROR_DATA_PARSE, "response data parse error: " + toHex(data));
    }

    public void cancel() {
        if (finish()) {
            callback.onCancel();
        }
    }

    private synchronized boolean finish() {
        if (finished) {
            return false;
        }
        finished = true;
        if (dispatcher != null) {
            dispatcher.onCommandFinished(this);
        }
        return true;
    }

    /**
     * True when value is a type; otherwise reports a parameter error naming the parameter.
     */
    public boolean checkParamType(Class<?> type, Object value, String name) {
        if (value == null) {
            onError(ERROR_PARAMETER, "parameter " + name + " is required");
            return false;
        }
        if (!type.isInstance(value)) {
            onError(ERROR_PARAMETER, "parameter " + name + " must be " + type.getSimpleName()
                    + ", current = " + value.getClass().getSimpleName());
            return false;
        }
        return true;
    }

    public boolean checkParameterType(Class<?> type, Object value, String name) {
        return checkParamType(type, value, name);
    }

    /** A non-empty String; commandId names the command in the error. */
    public boolean checkStringParameter(Object value, String name, int commandId) {
        if (!checkParamType(String.class, value, name)) {
            return false;
        }
        if (((String) value).isEmpty()) {
            onError(ERROR_PARAMETER, "parameter " + name + " of command 0x" + Integer.toHexString(commandId) + " is empty");
            return false;
        }
        return true;
    }

    /**
     * Sum of data[start..end] (both included), kept to 16 bits.
     */
    public static int getCheckSum(int[] data, int start, int end) {
        int sum = 0;
        for (int i = start; i <= end; i++) {
            sum += data[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    /**
     * Writes the checksum of everything before the last two slots into them, high byte first.
     */
    public static void initCheckSum(int[] frame) {
        int sum = getCheckSum(frame, 0, frame.length - 3);
        frame[frame.length - 2] = (sum >> 8) & 0xFF;
        frame[frame.length - 1] = sum & 0xFF;
    }

    private static String toHex(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + getType() + ", device=" + (device == null ? null : device.getId()) + "}";
    }
}
