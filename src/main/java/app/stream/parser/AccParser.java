package app.stream.parser;

import app.protocol.codec.ByteUtils;

import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.Motion;

public class AccParser {
	public static final String TAG = "ACCParser_2Bytes_DynamicLength";

	/**
	 * Parse acc data
	 *
	 * @param accBytes  acc data, 6 bytes per sample
	 * @param accLength acc sample count, 2 bytes
	 * @param accTimes  acc relative timestamps, unsigned char[]
	 * @return the parsed motions, or null if the input is missing or inconsistent
	 */
	public static Motion[] parseAccBytes(byte[] accBytes, byte[] accLength, byte[] accTimes) {
		// Missing input yields null, not an empty array.
		if (accBytes == null || accLength == null || accTimes == null) {
			LogUtils.e(TAG, "NPE accBytes/acc_length/acc_times");
			return null;
		}

		// Number of samples actually decoded, read from two bytes.
		int accLengthReal = ByteUtils.bytesToIntPadded(accLength[0], accLength[1]);
		// Needs exactly one 6-byte group per time entry and a count no larger than that. Integer
		// division tolerates up to 5 extra bytes. Example: 60 bytes, 10 times, count 8 gives 8
		// motions; the last two groups are skipped.
		boolean accectable = accBytes.length / 6 == accTimes.length && accLengthReal <= accTimes.length;
		if (!accectable) {
			LogUtils.e(TAG, "error accBytes.length = " + accBytes.length + ", acc_times.length = " + accTimes.length + ", accLength = " + accLengthReal);
			return null;
		}

		int[] toIntAccTimes = new int[accTimes.length];
		for (int i = 0; i < toIntAccTimes.length; i++) {
			// Times are unsigned, 0 to 255.
			toIntAccTimes[i] = ByteUtils.byteToInt(accTimes[i]);
		}

		Motion[] motions = new Motion[accLengthReal];
		for (int index = 0; index < motions.length; index++) {
			int x = 0, y = 0, z = 0;
			int offset = index * 6;
			x = Motion6ByteParser.decodeAxis(accBytes[1 + offset], accBytes[0 + offset]);
			y = Motion6ByteParser.decodeAxis(accBytes[3 + offset], accBytes[2 + offset]);
			z = Motion6ByteParser.decodeAxis(accBytes[5 + offset], accBytes[4 + offset]);
			Motion motion = new Motion(x, y, z, toIntAccTimes[index]);
			motions[index] = motion;
		}
		return motions;
	}
}
