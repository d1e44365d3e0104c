/*
 * Static state shared by the driver's classes, with no locking. AudioKeyDevice.release reads the
 * volume fields, Constants.readDeviceInfo writes the serial, PIN state and public key data, and
 * WDBroadcaseReceiver clears connectState.
 */
package cn.com.welmenix.apdu;

import android.media.AudioManager;

/**
 * 驱动的共享状态
 */
public final class DeviceConfig {

	public static int mode = 0;//证书目录序号
	public static AudioManager audioManager = null;
	public static int savedVolume = 0;//连接前的音量
	public static int maxVolume = 0;
	public static int connectState = 0;//1 已连接
	public static byte[] keyMaterial = null;//钥盾公钥数据 01 20 X 02 20 Y
	// placeholder key
	public static byte[] defaultKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	public static int callbacksEnabled = 0;
	public static boolean busy = false;
	/**
	 * MyCallback reads this for the PIN warning text.
	 */
	public static int pinRetries = 5;//PIN剩余重试次数
	public static int pinModifyFlag = 0;//0 仍为初始PIN
	public static String keySerial = null;
	public static byte[] deviceId = null;
	public static int pinWarningShown = 0;
	public static byte[] deviceInfo = null;
	public static boolean reversing = false;
}
