/*
 * Computes an 8-byte retail MAC over the first dataLength bytes of orgData. The first 8 bytes of
 * random seed the chain, and each full block is XORed in and DES-encrypted through DesCipher with
 * the left half of sessionKey. A final block padded with 0x80 follows. The result is then
 * DES-decrypted with key bytes 8 to 15 and encrypted again with the left half. sessionKey must
 * hold at least 16 bytes and random at least 8.
 */
package cn.com.welmenix.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class DesMac {
	/** 初始向量 8字节 */
	public static byte[] initialVector = new byte[8];

	/** 两个8字节做异或 */
	private static byte[] xorBlocks(byte[] b1, byte[] b2) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) ((b1[i] & 0xff) ^ (b2[i] & 0xff));
		}

		return b;
	}

	/**
	 * MAC计算
	 * 
	 * @param random
	 *            随机值
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws NoSuchPaddingException
	 */
	public static byte[] retailMac(byte[] random, byte[] orgData, int dataLength, byte[] sessionKey)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// MAC块
		byte[] macBlock = new byte[8];
		// 填充块
		byte[] padBlock = new byte[16];
		// The second half of padBlock is preset to 80 00 00 00 00 00 00 00, the whole padding
		// block used when dataLength is an exact multiple of 8.
		padBlock[8] = (byte) 0x80;

		// Example: dataLength 13 gives blocks 1 and remainder 5, and dataLength 16 gives blocks 2
		// and remainder 0.
		int blocks = dataLength / 8;
		int remainder = dataLength % 8;

		byte[] lastBlock = null;
		byte[] decrypted = null;

		// 用随机数计算第一块加密块
		for (int i = 0; i < 8; i++) {
			macBlock[i] = random[i];
		}

		// 计算n-1块加密块 初始向量和第一块数据异或后 用8字节密钥加密，依次完成n-1块加密
		for (int i = 0; i < blocks; i++) {
			// 数据块
			byte[] dataBlock = new byte[8];
			System.arraycopy(orgData, i * 8, dataBlock, 0, 8);
			// 异或数据块
			System.arraycopy(xorBlocks(macBlock, dataBlock), 0, macBlock, 0, 8);
			System.arraycopy(DesCipher.encryptDesEcb(macBlock, sessionKey), 0, macBlock, 0, 8);
		}

		// 计算第n块加密块
		if (remainder != 0) { // 补0x80不够8的整数倍时
			// For dataLength 13, bytes 8 to 12 land in padBlock[0..4], padBlock[5] gets 0x80 and
			// padBlock[6..7] are zeroed.
			for (int i = blocks * 8; i < dataLength; i++) {
				padBlock[i - blocks * 8] = orgData[i];
			}
			padBlock[dataLength - blocks * 8] = (byte) 0x80;
			for (int i = dataLength - blocks * 8 + 1; i < 8; i++) {
				padBlock[i] = (byte) 0x00;
			}

			byte[] dataBlock = new byte[8];
			System.arraycopy(padBlock, 0, dataBlock, 0, 8);
			System.arraycopy(xorBlocks(macBlock, dataBlock), 0, macBlock, 0, 8);
			try {
				lastBlock = DesCipher.encryptDesEcb(macBlock, sessionKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.arraycopy(lastBlock, 0, macBlock, 0, 8);
		} else { // 长度刚好8的整数倍则和0x80开头的填充块进行计算
			byte[] dataBlock = new byte[8];
			// Input that fills whole blocks still gets its own padding block, so a 16-byte message
			// is MACed as three blocks and an empty one as one.
			System.arraycopy(padBlock, 8, dataBlock, 0, 8);
			System.arraycopy(xorBlocks(macBlock, dataBlock), 0, macBlock, 0, 8);
			System.arraycopy(DesCipher.encryptDesEcb(macBlock, sessionKey), 0, macBlock, 0, 8);
		}

		// 使用密钥的另一半
		byte[] sessionKey2 = new byte[8];
		System.arraycopy(sessionKey, 8, sessionKey2, 0, 8);// 密钥右半部分
		Arrays.fill(padBlock = new byte[16], (byte) 0x08);
		System.arraycopy(macBlock, 0, padBlock, 0, 8);// 第n块加密结果

		try {
			SecureRandom secureRandom = new SecureRandom();
			DESKeySpec keySpec = new DESKeySpec(sessionKey2);
			// SecretKeyFactory将DES密钥转为SecretKey
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey secretKey = keyFactory.generateSecret(keySpec);
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			// Decrypting with the right half and then encrypting with the left turns the last
			// chained block into a two-key triple DES step.
			cipher.init(Cipher.DECRYPT_MODE, secretKey, secureRandom);
			decrypted = cipher.doFinal(macBlock);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		System.arraycopy(decrypted, 0, macBlock, 0, 8);
		// 用主密钥进行加密
		System.arraycopy(DesCipher.encryptDesEcb(macBlock, sessionKey), 0, macBlock, 0, 8);

		byte[] result = new byte[8];
		System.arraycopy(macBlock, 0, result, 0, 8);

		return result;
	}
}
