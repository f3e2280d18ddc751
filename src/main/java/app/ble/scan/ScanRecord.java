package app.ble.scan;

import android.os.ParcelUuid;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a scan record from Bluetooth LE scan.
 */
public final class ScanRecord {

	public static final String TAG = "ScanRecord";

	// Advertising data types.
	public static final int DATA_TYPE_FLAGS = 0x01;
	public static final int DATA_TYPE_UUIDS_16_PARTIAL = 0x02;
	public static final int DATA_TYPE_UUIDS_16_COMPLETE = 0x03;
	public static final int DATA_TYPE_UUIDS_32_PARTIAL = 0x04;
	public static final int DATA_TYPE_UUIDS_32_COMPLETE = 0x05;
	public static final int DATA_TYPE_UUIDS_128_PARTIAL = 0x06;
	public static final int DATA_TYPE_UUIDS_128_COMPLETE = 0x07;
	public static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
	public static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
	public static final int DATA_TYPE_TX_POWER_LEVEL = 0x0A;
	public static final int DATA_TYPE_SERVICE_DATA_16 = 0x16;
	public static final int DATA_TYPE_SERVICE_DATA_32 = 0x20;
	public static final int DATA_TYPE_SERVICE_DATA_128 = 0x21;
	public static final int DATA_TYPE_MANUFACTURER_DATA = 0xFF;

	// Flags of the advertising data.
	public final int advertiseFlags;

	@Nullable
	public final List<ParcelUuid> serviceUuids;

	public final SparseArray<byte[]> manufacturerData;

	public final Map<ParcelUuid, byte[]> serviceData;

	// Transmission power level.
	public final int txPowerLevel;

	// Local name of the Bluetooth LE device.
	public final String deviceName;

	// Raw bytes of scan record.
	public final byte[] bytes;

	/**
	 * Returns the advertising flags indicating the discoverable mode and capability of the device.
	 * Returns -1 if the flag field is not set.
	 */
	public int getAdvertiseFlags() {
		return advertiseFlags;
	}

	/**
	 * Returns raw bytes of scan record.
	 */
	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * Returns the local name of the Bluetooth LE device.
	 */
	@Nullable
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Returns the manufacturer specific data, keyed by manufacturer ID.
	 * The values hold the data following the two ID bytes.
	 */
	public SparseArray<byte[]> getManufacturerDataArray() {
		return manufacturerData;
	}

	/**
	 * Returns the service data, keyed by service UUID.
	 * The values hold the data following the UUID bytes.
	 */
	public Map<ParcelUuid, byte[]> getServiceDataMap() {
		return serviceData;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ScanRecord other = (ScanRecord) o;
		// Equality looks only at the raw bytes, so two records with the same payload are equal
		// whatever their parsed fields hold.
		return Arrays.equals(bytes, other.bytes);
	}

	/**
	 * Returns a list of service uuids
	 */
	public List<ParcelUuid> getServiceUuids() {
		return serviceUuids;
	}

	/**
	 * Returns the transmission power level of the packet. Returns
	 * {@link Integer#MIN_VALUE} if the field is not set.
	 */
	public int getTxPowerLevel() {
		return txPowerLevel;
	}

	@Override
	public String toString() {
		return "ScanRecord [mAdvertiseFlags=" + advertiseFlags
			+ ", mServiceUuids=" + serviceUuids
			+ ", mManufacturerSpecificData=" + ScanDataFormatter.format(manufacturerData)
			+ ", mServiceData=" + ScanDataFormatter.format(serviceData)
			+ ", mTxPowerLevel=" + txPowerLevel
			+ ", mDeviceName=" + deviceName + "]";
	}

	/**
	 * Returns the manufacturer-specific data for the given manufacturer ID, without the ID bytes.
	 *
	 * @param manufacturerId The ID of the manufacturer.
	 * @return Manufacturer-specific data following the manufacturer ID, or null if absent.
	 */
	@Nullable
	public byte[] getManufacturerData(int manufacturerId) {
		return manufacturerData.get(manufacturerId);
	}

	/**
	 * 返回UUID对应的服务数据
	 *
	 * @param serviceDataUuid 服务数据的UUID，为null时返回null。
	 * @return 对应uuid的数据。
	 */
	@Nullable
	public byte[] getServiceData(ParcelUuid serviceDataUuid) {
		if (serviceDataUuid == null) {
			return null;
		}
		return serviceData.get(serviceDataUuid);
	}

	/**
	 * Parse scan record bytes to {@link ScanRecord}.
	 */
	public static ScanRecord parseFromBytes(byte[] scanRecord) {
		if (scanRecord == null) {
			return null;
		}

		int currentPos = 0;
		int advertiseFlag = -1;
		List<ParcelUuid> serviceUuids = new ArrayList<ParcelUuid>();
		// Manufacturer ID -> data; the ID is stored little-endian.
		SparseArray<byte[]> manufacturerData = new SparseArray<byte[]>();
		Map<ParcelUuid, byte[]> serviceData = new HashMap<>();
		int txPower = Integer.MIN_VALUE;
		String deviceName = null;

		try {
			while (currentPos < scanRecord.length) {
				// length is unsigned int.
				int length = scanRecord[currentPos++] & 0xFF;
				// A zero length marks the end of significant data, so trailing zero padding stops
				// the walk.
				if (length == 0) {
					break;
				}
				// Note the length includes the length of the field type itself.
				int dataLength = length - 1;
				// fieldType is unsigned int.
				int fieldType = scanRecord[currentPos++] & 0xFF;
				switch (fieldType) {
					case DATA_TYPE_FLAGS:
						// Only the first data byte is read, whatever dataLength is.
						advertiseFlag = scanRecord[currentPos] & 0xFF;
						break;
					case DATA_TYPE_SERVICE_DATA_16:
					case DATA_TYPE_SERVICE_DATA_32:
					case DATA_TYPE_SERVICE_DATA_128:
						int serviceUuidLength = 2;
						if (fieldType == DATA_TYPE_SERVICE_DATA_32) {
							serviceUuidLength = 4;
						} else if (fieldType == DATA_TYPE_SERVICE_DATA_128) {
							serviceUuidLength = 16;
						}
						byte[] serviceDataUuidBytes = extractBytes(scanRecord, currentPos, serviceUuidLength);
						// Example: a 16-bit service-data field with length 5 leaves 5 - 1 - 2 = 2
						// data bytes after the UUID.
						int serviceDataLength = dataLength - serviceUuidLength;

						ParcelUuid serviceDataUuid = UuidParser.parseUuidFrom(serviceDataUuidBytes);
						serviceData.put(serviceDataUuid, extractBytes(scanRecord, currentPos + serviceUuidLength, serviceDataLength));
						break;
					case DATA_TYPE_LOCAL_NAME_SHORT:
					case DATA_TYPE_LOCAL_NAME_COMPLETE:
						deviceName = new String(
							extractBytes(scanRecord, currentPos, dataLength));
						break;
					case DATA_TYPE_MANUFACTURER_DATA:
						// The first two bytes are the manufacturer ID (little-endian), the rest is data.
						int manufacturerId = ((scanRecord[currentPos + 1] & 0xFF) << 8) + (scanRecord[currentPos] & 0xFF);
						byte[] manufacturerDataBytes = extractBytes(scanRecord, currentPos + 2, dataLength - 2);
						manufacturerData.put(manufacturerId, manufacturerDataBytes);
						break;
					case DATA_TYPE_TX_POWER_LEVEL:
						// The byte is sign-extended, so 0xF4 yields -12.
						txPower = scanRecord[currentPos];
						break;
					case DATA_TYPE_UUIDS_16_PARTIAL:
					case DATA_TYPE_UUIDS_16_COMPLETE:
						parseUuids(scanRecord, currentPos, dataLength, 2, serviceUuids);
						break;
					case DATA_TYPE_UUIDS_32_PARTIAL:
					case DATA_TYPE_UUIDS_32_COMPLETE:
						parseUuids(scanRecord, currentPos, dataLength, 4, serviceUuids);
						break;
					case DATA_TYPE_UUIDS_128_PARTIAL:
					case DATA_TYPE_UUIDS_128_COMPLETE:
						parseUuids(scanRecord, currentPos, dataLength, 16, serviceUuids);
						break;
					default:
						// Just ignore, we don't handle such data type.
						break;
				}
				// Advances by the field's own length whatever the case did, so unknown types are
				// skipped cleanly.
				currentPos += dataLength;
			}

			// An empty list becomes null, so callers of getServiceUuids must handle null, not an
			// empty list.
			if (serviceUuids.isEmpty()) {
				serviceUuids = null;
			}
			return new ScanRecord(serviceUuids, manufacturerData, serviceData,
				advertiseFlag, txPower, deviceName, scanRecord);
		} catch (Exception e) {
			String content = "unable to parse scan record: " + Arrays.toString(scanRecord);
			Log.e(TAG, content, e);
			// Data maps are empty in this fallback, so the lookup getters return null.
			return new ScanRecord(null, new SparseArray<byte[]>(), new HashMap<ParcelUuid, byte[]>(),
				-1, Integer.MIN_VALUE, null, scanRecord);
		}
	}

	// Parse service UUIDs.
	public static int parseUuids(byte[] scanRecord, int currentPos, int dataLength, int uuidLength, List<ParcelUuid> serviceUuids) {
		while (dataLength > 0) {
			byte[] uuidBytes = extractBytes(scanRecord, currentPos, uuidLength);
			serviceUuids.add(UuidParser.parseUuidFrom(uuidBytes));
			dataLength -= uuidLength;
			currentPos += uuidLength;
		}
		return currentPos;
	}

	public ScanRecord(@Nullable List<ParcelUuid> serviceUuids,
	                   SparseArray<byte[]> manufacturerData,
	                   Map<ParcelUuid, byte[]> serviceData,
	                   int advertiseFlags,
	                   int txPowerLevel,
	                   String deviceName,
	                   byte[] bytes) {
		this.serviceUuids = serviceUuids;
		this.manufacturerData = manufacturerData;
		this.serviceData = serviceData;
		this.deviceName = deviceName;
		this.advertiseFlags = advertiseFlags;
		this.txPowerLevel = txPowerLevel;
		this.bytes = bytes;
	}

	// Helper method to extract bytes from byte array.
	public static byte[] extractBytes(byte[] scanRecord, int start, int length) {
		byte[] bytes = new byte[length];
		System.arraycopy(scanRecord, start, bytes, 0, length);
		return bytes;
	}
}
