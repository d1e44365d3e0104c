/*
 * Holds the key commands the driver sends through AudioKeyDevice.transmit: device info with the
 * key's public key data, the signing certificate, and screen reversal. readDeviceInfo stores what
 * it reads in DeviceConfig for the rest of the driver to use. Each command counts as successful
 * only on status word 0x9000.
 */
package cn.com.welmenix.apdu;

/**
 * 钥盾信息、证书与屏幕指令
 */
public final class Constants {

	public static final int TIMEOUT = 5000;//指令超时(毫秒)
	private static Constants instance = null;
	public AudioKeyDevice device;

	private Constants(AudioKeyDevice device) {
		this.device = device;
	}

	public static Constants getInstance(AudioKeyDevice device) {
		if (instance == null) {
			instance = new Constants(device);
		}
		return instance;
	}

	/** 证书目录序号 */
	public static int keyIndex() {
		return DeviceConfig.mode;
	}

	/**
	 * 读取钥盾信息(序列号、PIN剩余次数、PIN修改标志), 再读取钥盾公钥数据
	 * @param status 失败时写入状态码
	 * @return 应答数据, 失败返回null
	 */
	public byte[] readDeviceInfo(int[] status) {
		byte[] info = DeviceSession.readDeviceInfo(status);
		if (info == null) {
			return null;
		}
		// The info ends with two bytes, the retry count and the modify flag, and everything before
		// them is the serial, so 18 bytes give a 16-character serial.
		DeviceConfig.keySerial = new String(info, 0, info.length - 2);
		DeviceConfig.deviceId = DeviceConfig.keySerial.getBytes();
		DeviceConfig.pinRetries = info[info.length - 2];
		DeviceConfig.pinModifyFlag = info[info.length - 1];

		// Sends 00 12 00 00 00; only the instruction byte is set.
		byte[] cmd = new byte[5];
		cmd[1] = 0x12;
		byte[] resp = new byte[256];
		int[] respLen = new int[2];
		//time = 15s
		int rc = AudioKeyDevice.transmit(cmd, 5, resp, respLen, 15000);
		if (rc != 0x9000) {
			status[0] = rc;
			return null;
		}
		// If this second command fails, the fields already set from info stay updated, while
		// keyMaterial keeps its old value.
		DeviceConfig.keyMaterial = new byte[respLen[0]];
		System.arraycopy(resp, 0, DeviceConfig.keyMaterial, 0, respLen[0]);
		return info;
	}

	/**
	 * 读取签名证书
	 * @param type 0 RSA, 1 SM2
	 * @return 证书DER的Base64文本, 失败返回null
	 */
	public byte[] readCertificate(byte type, int[] status) {
		byte[] cmd = new byte[]{(byte) 0x80, (byte) 0xB0, 0x00, type, 0x00};
		byte[] resp = new byte[4096];
		int[] respLen = new int[2];
		int rc = AudioKeyDevice.transmit(cmd, 5, resp, respLen, TIMEOUT);
		if (rc != 0x9000) {
			status[0] = rc;
			return null;
		}
		// Returns the raw response bytes, trimmed to the reported length.
		byte[] cert = new byte[respLen[0]];
		System.arraycopy(resp, 0, cert, 0, respLen[0]);
		return cert;
	}

	/** 翻转屏幕, 成功返回0, 否则返回状态码 */
	public int reverseKey(byte mode) {
		byte[] cmd = new byte[]{(byte) 0x80, (byte) 0xF0, 0x00, mode, 0x00};
		int rc = AudioKeyDevice.transmit(cmd, 5, new byte[256], new int[2], TIMEOUT);
		// Success maps to 0, so callers test for zero.
		return rc == 0x9000 ? 0 : rc;
	}
}
