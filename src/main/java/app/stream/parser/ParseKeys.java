/*
 * Adds key names for seconds, millis, CRC-16 fields and acc length and times to the SampleData key
 * constants.
 */
package app.stream.parser;

import com.brirotro.sdk.model.SampleData;

public interface ParseKeys extends SampleData.DataKey {
    String KEY_SECONDS = "seconds";
    String KEY_MILLIS = "millis";

    String KEY_CRC16_FW = "crc16_fw";
    String KEY_CRC16_BYTES = "crc16_bytes";

    String KEY_ACC_LENGTH = "acc_length";
    String KEY_ACC_TIMES = "acc_times";
}
