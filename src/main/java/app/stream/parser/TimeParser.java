/*
 * Passes the whole array to TimeUtils.bytes2Time and returns the result as a long timestamp.
 */
package app.stream.parser;

import com.brirotro.sdk.utils.TimeUtils;

public class TimeParser implements Parser {
    @Override
    public Long parse(byte[] data) {
        return TimeUtils.bytes2Time(data);
    }
}
