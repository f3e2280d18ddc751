/*
 * Sends the "source" text to the device in numbered frames and collects a multi-frame reply.
 * execute rejects unsupported devices, and getRequestData prefixes the text with its length,
 * chunks it and concatenates the frames. onResponse appends each reply payload to signatureBytes
 * until the frame indexed 3 arrives, then verifyAndComplete checks the checksum and returns the
 * text.
 */
package app.device.command;

import android.support.annotation.NonNull;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.base.ReadHelper;
import com.brirotro.sdk.base.RealCommand;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.Device;

import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.protocol.codec.ByteUtils;
import app.protocol.codec.ListUtils;
import app.protocol.codec.VersionComparator;

public class SignatureCommand extends RealCommand {
    public static final String SOURCE_KEY = "source";
    public static final int signatureCommandId = 0x37;
    public String sourceText;
    /**
     * Starts as null and grows across the reply frames of this instance; ArrayUtils.addAll with a
     * null first array returns a copy of the second.
     */
    public byte[] signatureBytes = null;

    public SignatureCommand(@NonNull Device device, @NonNull CommandRequest request, @NonNull Callback listener) {
        super(device, request, listener);
    }

    @Override
    public void execute() {
        // Fails with error 4024 when the device uses old acknowledgements or when
        // VersionComparator ranks "1.2.1.0022" above its firmware; super.execute() is then
        // skipped.
        if (ReadHelper.isOldAck(device)
                || VersionComparator.compare("1.2.1.0022", device.getFwVersion()) > 0) {
            onError(4024, "unsupport command");
        } else {
            super.execute();
        }


    }

    @Override
    public byte[] getRequestData() {
        sourceText = (String) params.get(SOURCE_KEY);
        // The text length is stored as one char ahead of the text, so "abc" becomes {3, 'a', 'b',
        // 'c'} before ListUtils.partition splits it with size 14.
        char len = (char) sourceText.length();
        char[] s = sourceText.toCharArray();

        // Length + source
        List<char[]> message = ListUtils.partition(ArrayUtils.addAll(new char[]{len}, s), 14);

        // Frame header + index + message chunk
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < message.size(); i++) {
            char[] temp = message.get(i);
            // Each frame has 20 slots: 0xFF 0xFE, then 0x39, then the frame index i at slot 3,
            // with chunk element j written at slot 4 + j.
            int[] frame = new int[]{0xFF, 0xFE, 0x39, i, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

            for (int j = 0; j < temp.length; j++) {
                frame[4 + j] = temp[j];
            }

            initCheckSum(frame);
            frames.add(ByteUtils.fromHexInts(frame));
        }

        byte[] requestData = new byte[0];
        for (int i = 0; i < frames.size(); i++) {
            requestData = ArrayUtils.addAll(requestData, frames.get(i));
        }

        return requestData;
    }

    @Override
    public boolean isParameterOK() {
        return checkStringParameter(params.get(SOURCE_KEY), SOURCE_KEY, signatureCommandId);
    }

    @Override
    public void onResponse(byte[] data) {

        if(data != null
        && data.length == 20
        && (data[0] & 0xFF) == signatureCommandId) {

            LogUtils.w("readSignature response: " + ByteUtils.bytesToHexDashed(data));

            // Frames indexed 0 to 2 each contribute the 18 bytes at indexes 2 to 19; a frame with
            // any other index except 3 is ignored without an error.
            if((data[1] & 0xFF) == 0x00
                    || (data[1] & 0xFF) == 0x01
                    || (data[1] & 0xFF) == 0x02) {
                byte[] signatureFrame = new byte[18];

                System.arraycopy(data, 2, signatureFrame, 0, signatureFrame.length);
                signatureBytes = ArrayUtils.addAll(signatureBytes, signatureFrame);

            }

            else if((data[1] & 0xFF) == 0x03) {
                // last frame: 10 more bytes, then the checksum over the whole signature
                byte[] signatureFrame = new byte[10];

                System.arraycopy(data, 2, signatureFrame, 0, signatureFrame.length);
                signatureBytes = ArrayUtils.addAll(signatureBytes, signatureFrame);

                // The received checksum is the big-endian pair at indexes 12 and 13, so 0x01, 0x2C
                // gives 300. After three full frames the collected signature is 3 × 18 + 10 = 64
                // bytes.
                int verify = (data[12] & 0xFF) << 8 | data[13] & 0xFF;

                verifyAndComplete(signatureBytes, verify);
            }
        } else {
            onDataParseError(data);
        }
    }

    private void verifyAndComplete(byte[] data, int verify) {
        int[] intData = new int[data.length];

        for (int i = 0; i < data.length; i++) {
            intData[i] = ByteUtils.bytesToIntBigEndian(data[i]);
        }

        // getCheckSum over the converted bytes, indexes 0 to length − 1, must equal the received
        // value, otherwise the bytes are reported as a parse error.
        int calculatedVerify = getCheckSum(intData, 0, intData.length - 1);

        if (calculatedVerify != verify) {
            onDataParseError(data);
        } else {
            Map<String, Object> result = new HashMap<>();
            StringBuilder signatureText = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                // Zero bytes are dropped and every other byte is cast to char, so zero padding
                // does not reach the resulting text.
                if (data[i] != 0x00) {
                    signatureText.append((char)data[i]);
                }
            }

            result.put("signature", signatureText.toString());

            onComplete(result);
        }
    }

    @Override
    public int getType() {
        return 2007;
    }
}
