package ej.util;

import com.is2t.hil.HIL;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Provides information about an "abstracted" device where the mock will run on.
 * <p>
 * This class is provided for user-code has common API to access the
 * architecture name and device ID. To limit footprint, users should not use
 * this class, rather defining their own information and avoid the mock to link
 * with this class.
 * </p>
 * <p>
 * This class uses the following properties:
 * </p>
 * <ul>
 *   <li><b>s3.mock.device.architecture</b>: architecture name. E.g., "H3".</li>
 *     <li><b>s3.mock.device.id</b>: the device Id. E.g.:"AABBCCDD".</li>
 *     <li><b>s3.mock.device.id.length</b>: the maximum Id length to return (in bytes).</li>
 * </ul>
 */
public class Device {

	private static final String DEFAULT_ARCHITECTURE_NAME = "VirtualDevice"; //$NON-NLS-1$
	private static final String PROPERTY_PREFIX = "s3.mock.device."; //$NON-NLS-1$

	/**
	 * Device architecture: property allowing to define the device architecture. E.g., "H3".
	 */
	public static final String PROPERTY_ARCHITECTURE_NAME = PROPERTY_PREFIX + "architecture"; //$NON-NLS-1$

	/**
	 * Device ID: property allowing to define the device ID. E.g., "AABBCCDD".
	 */
	public static final String PROPERTY_ID = PROPERTY_PREFIX + "id"; //$NON-NLS-1$

	/**
	 * Device ID length: property allowing to define the maximum number of bytes to be set in the device ID.
	 */
	public static final String PROPERTY_ID_LENGTH = PROPERTY_PREFIX + "id.length"; //$NON-NLS-1$

	private static final byte[] VIRTUAL_DEVICE_ID_PATTERN = new byte[] { 0x19, 0x66 };

	/**
	 * Upper bound on any ID, whatever id.length asks for.
	 */
	private static final int MAX_ID_LENGTH = 128;

	/**
	 * User callback: get the device architecture name. Copies at most
	 * maxLength bytes of the architecture name to provided buffer at offset
	 * zero. The copy may be ended thanks to the null character '\0'. If the
	 * architecture name length is equal or greater than maxLength, then only
	 * maxLength bytes are copied.
	 *
	 * @param buffer
	 *                  the buffer in which the architecture name will be copied.
	 * @param maxLength
	 *                  the maximum number of bytes to copy.
	 * @return always <code>true</code>.
	 */
	public static boolean getArchitectureNative(byte[] buffer, int maxLength) {
		int length = getArchitecture(buffer, maxLength);
		// Only the bytes just written, terminator included, are flushed.
		HIL.getInstance().flushContent(buffer, 0, length);
		return true;
	}

	/**
	 * Gets the device architecture name.
	 * <p>
	 * The architecture name permits to classify a device at an architecture
	 * level.
	 * </p>
	 * 
	 * @return the device architecture name.
	 * 
	 */
	public static String getArchitectureName() {
		return System.getProperty(PROPERTY_ARCHITECTURE_NAME, DEFAULT_ARCHITECTURE_NAME);
	}

	/**
	 * Copies the device architecture name, ended by a null character, into the
	 * buffer.
	 *
	 * @return the number of bytes written, including the null character.
	 * @see #getArchitectureNative(byte[], int)
	 */
	public static int getArchitecture(byte[] buffer, int maxLength) {
		String name = getArchitectureName();
		// getBytes uses the platform default charset, so the limit below counts encoded bytes, not
		// characters.
		byte[] nameBytes = name.getBytes();
		int length;
		// One byte is kept for the terminating '\0'. E.g. "VirtualDevice" (13 bytes) with
		// maxLength 8 copies 7 bytes plus '\0' and returns 8.
		if (nameBytes.length >= maxLength) {
			length = maxLength - 1;
		} else {
			length = nameBytes.length;
		}

		// With maxLength 0, length is -1, so nothing is written and 0 is returned.
		if (length >= 0) {
			System.arraycopy(nameBytes, 0, buffer, 0, length);
			buffer[length] = 0;
		}

		return length + 1;
	}

	/**
	 * User callback: copies at most maxLength bytes of the device ID to the
	 * provided buffer at offset zero.
	 *
	 * @param buffer
	 *                  the buffer in which the device ID will be copied.
	 * @param maxLength
	 *                  the maximum number of bytes to copy.
	 * @return the number of bytes actually copied in the buffer.
	 */
	public static int getIdNative(byte[] buffer, int maxLength) {
		int length = fillWithId(buffer, maxLength);
		HIL.getInstance().flushContent(buffer, 0, length);

		return length;
	}

	/**
	 * Fills the buffer with the device ID.
	 * 
	 * @param buffer
	 *                      the buffer to fill.
	 * @param maxLength
	 *                      the maximum number of bytes to copy.
	 * @return the number of bytes actually copied in the buffer.
	 * @see #getIdNative(byte[], int)
	 */
	public static int fillWithId(byte[] buffer, int maxLength) {
		byte[] deviceId = getId();
		int length = Math.min(maxLength, deviceId.length);
		System.arraycopy(deviceId, 0, buffer, 0, length);
		return length;
	}

	/**
	 * Filled on the first getId call and reused until cleanDeviceIdCache; getId hands out this
	 * array itself, so writing into it changes later results.
	 */
	private static byte[] deviceIdCache = null;

	/** Allows to clear the internal cache used to store the device ID. */
	public static void cleanDeviceIdCache() {
		deviceIdCache = null;
	}

	/**
	 * Gets the device ID.
	 *
	 * @see #getIdNative(byte[], int)
	 */
	public static byte[] getId() {
		if (deviceIdCache == null) {
			byte[] buffer = new byte[MAX_ID_LENGTH];
			int length = computeId(buffer);
			byte[] data;
			// Trims the 128-byte work buffer to the computed length; a full buffer is kept as is.
			if (length < MAX_ID_LENGTH) {
				data = new byte[length];
				System.arraycopy(buffer, 0, data, 0, length);
			} else {
				data = buffer;
			}
			deviceIdCache = data;
		}

		return deviceIdCache;
	}

	/**
	 * This JVM helper implements the returning of the device ID.
	 *
	 * @param buffer
	 *                  the buffer to fill with the device ID.
	 * @return the number of bytes actually copied in the buffer.
	 */
	private static int computeId(byte[] buffer) {
		String deviceIDProperty = System.getProperty(PROPERTY_ID);
		// An unset, empty or non-hexadecimal property falls back to the network interfaces.
		if (deviceIDProperty != null && !deviceIDProperty.isEmpty()) {
			try {
				return computeIdFromHexaString(deviceIDProperty, buffer, buffer.length);
			} catch (IOException e) {
				// Error converting -> ignore setting
			}
		}
		// The hex parse may have partly filled the buffer before failing; this path zeroes it
		// first.
		return computeIdFromNetworkInterfaces(buffer, buffer.length);
	}

	/**
	 * Computes the device ID from the given string property.
	 *
	 * @param idHex
	 *                         the hexa-string to copy in buffer.
	 * @param buffer
	 *                         the buffer in which the idHex is copied.
	 * @param buffMaxNumBytes
	 *                         the maximum number of bytes to set in the buffer.
	 * @throws IOException
	 *                         if the hexa-string is not valid.
	 * @return the number of bytes actually filled in the buffer.
	 */
	private static int computeIdFromHexaString(String idHex, byte[] buffer, int buffMaxNumBytes) throws IOException {
		String hexaStr = idHex;
		// Odd-length strings get a leading zero: "ABC" becomes "0ABC", giving bytes 0x0A, 0xBC.
		if (hexaStr.length() % 2 != 0) {
			hexaStr = "0" + hexaStr; //$NON-NLS-1$
		}
		int numIdB = hexaStr.length() / 2;

		// Digits beyond the buffer size are ignored; the leading bytes are kept.
		int numBytes2Copy = Math.min(numIdB, buffMaxNumBytes);
		try {
			for (int i = 0; i < numBytes2Copy; i++) {
				int b = Integer.parseInt(hexaStr.substring(i << 1, (i << 1) + 2), 16);
				buffer[i] = (byte) b;
			}
		} catch (NumberFormatException e) {
			throw new IOException(e);
		}

		return numBytes2Copy;
	}

	/**
	 * Computes the device ID from network interface cards (MAC addresses).
	 *
	 * @param buffer
	 *                           the buffer to fill in with the MAC address.
	 * @param buffMaxNumBytes
	 *                           the maximum number of bytes to set in buffer.
	 * @return the number of bytes remaining set in the buffer.
	 */
	private static int computeIdFromNetworkInterfaces(byte[] buffer, int buffMaxNumBytes) {
		for (int i = buffer.length; --i >= 0;) {
			buffer[i] = 0;
		}

		int count = 0;
		// compute the MAC address
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				// Addresses of every up, non-virtual interface are added byte by byte, wrapping on
				// overflow. count is the longest address used, capped at buffMaxNumBytes.
				if (ni.isUp() && !ni.isVirtual()) {
					byte[] mac = ni.getHardwareAddress();
					if (mac != null) {
						int n = Math.min(buffMaxNumBytes, mac.length);
						for (int i = 0; i < n; i += 1) {
							buffer[i] += mac[i];
						}
						count = Math.max(count, n);
					}
				}
			}
		} catch (SocketException e) {
		}

		// an alternate way to create a repeated version of the MAC address
		// regarding the number of bytes set in the ID
		Integer maxNumBytes = Integer.getInteger(PROPERTY_ID_LENGTH);
		// id.length truncates a longer ID or extends a shorter one by repeating it from the start.
		// E.g. a 6-byte address with id.length 10 gives bytes 0..5 followed by 0..3.
		if (maxNumBytes != null) {
			int numIdB = Math.min(maxNumBytes.intValue(), buffMaxNumBytes);
			if (numIdB > count) {
				int index = 0;
				while (count < numIdB) {
					buffer[count++] = buffer[index++];
				}
			} else if (numIdB < count) {
				count = numIdB;
			}
		}

		// The last two bytes are always replaced by the fixed pattern. An ID shorter than two
		// bytes becomes exactly the pattern. E.g. a 6-byte address keeps bytes 0..3 and has bytes
		// 4..5 overwritten. The hex property path never gets this pattern.
		if (buffMaxNumBytes >= VIRTUAL_DEVICE_ID_PATTERN.length) {
			int index = count - VIRTUAL_DEVICE_ID_PATTERN.length;
			if (index < 0) {
				count = VIRTUAL_DEVICE_ID_PATTERN.length;
				index = 0;
			}
			System.arraycopy(VIRTUAL_DEVICE_ID_PATTERN, 0, //
					buffer, index, VIRTUAL_DEVICE_ID_PATTERN.length);
		}
		return count;
	}
}
