/*
 * Converts between ints and bytes and formats bytes as hex. toBytes is little-endian but
 * bytesToInt is big-endian, so toBytes(1) gives 01 00 00 00, and bytesToInt of that gives
 * 0x01000000.
 */
package cn.com.welmenix.apdu;

public final class ByteUtil {

	/** 小端: 下标0为低字节 */
	public static byte[] toBytes(int value) {
		return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
	}

	/** 小端: 下标0为低字节 */
	public static byte[] toBytes(short value) {
		return new byte[]{(byte) value, (byte) (value >> 8)};
	}

	/** 大端4字节转int */
	public static int bytesToInt(byte[] b) {
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}

	public static String toHexString(byte[] data, int length) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < length; i++) {
			result.append(String.format("%02X", data[i] & 0xFF));
		}
		return result.toString();
	}
}
