/*
 * Carries command APDUs to the key behind the audio jack and brings back its answers. initialize
 * plugs in the AudioJackKey and release drops it, while open and close only toggle a flag on the
 * singleton. transmit works only when both have happened, and it splits each answer into data and
 * a two-byte status word. The other methods do SM3 hashing, compute the SM2 user hash Z, and wrap
 * a raw signature into PKCS#7 SignedData.
 */
package cn.com.welmenix.apdu;

import android.content.Context;
import android.media.AudioManager;

import audiokey.AudioJackKey;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * 手机一端的音频通讯链路
 */
public final class AudioKeyDevice {

	private static AudioKeyDevice instance = null;
	private static AudioJackKey key = null;//链路建立时插入的钥盾
	private boolean opened = false;

	private AudioKeyDevice() {
	}

	/**
	 * context is not used, and every caller gets the same lazily made instance.
	 */
	public static AudioKeyDevice getInstance(Context context) {
		if (instance == null) {
			instance = new AudioKeyDevice();
		}
		return instance;
	}

	/** 插入钥盾, 建立链路 */
	public static void initialize() {
		key = AudioJackKey.plugIn();
	}

	public void open(Context context) {
		opened = true;
	}

	public void close() {
		opened = false;
	}

	/** 断开链路, 恢复连接前的音量 */
	public static void release() {
		key = null;
		// DeviceConfig.audioManager and savedVolume must be set before this is called.
		DeviceConfig.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, DeviceConfig.savedVolume, 0);
	}

	/** 链路建立时返回1 */
	public static int status() {
		return key != null ? 1 : 0;
	}

	/** 0, 或链路错误(0xC008 钥盾电量不足) */
	public static int getLastError() {
		// Nonzero only while a key is plugged in that cannot answer.
		return key != null && !key.canAnswer() ? 0xC008 : 0;
	}

	/**
	 * 发送指令, 应答数据写入resp, 长度写入respLen[0]
	 * @return 状态字
	 */
	public static int transmit(byte[] cmd, int len, byte[] resp, int[] respLen, int timeout) {
		// Zeroed first so that every failure path reports an empty response.
		respLen[0] = 0;
		// getInstance must have been called and open run on it, besides initialize.
		if (key == null || !instance.opened) {
			return 0x6F00;
		}
		if (!key.canAnswer()) {
			return 0xC008;
		}
		byte[] answer = key.process(Arrays.copyOf(cmd, len));
		// The last two bytes are the status word: a 6-byte answer ending 90 00 gives respLen 4 and
		// returns 0x9000.
		respLen[0] = answer.length - 2;
		System.arraycopy(answer, 0, resp, 0, respLen[0]);
		return ((answer[respLen[0]] & 0xFF) << 8) | (answer[respLen[0] + 1] & 0xFF);
	}

	/** SM2用户杂凑值 Z = SM3(ENTL || ID || a || b || xG || yG || x || y) */
	public byte[] deriveKey(byte[] x, byte[] y, byte[] id) {
		X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
		SM3Digest sm3 = new SM3Digest();
		// ENTL is the ID length in bits as two big-endian bytes: a 16-byte id gives 128, hashed as
		// 00 80.
		int bits = id.length * 8;
		sm3.update((byte) (bits >> 8));
		sm3.update((byte) bits);
		byte[][] parts = {id, sm2.getCurve().getA().getEncoded(), sm2.getCurve().getB().getEncoded(),
				sm2.getG().getAffineXCoord().getEncoded(), sm2.getG().getAffineYCoord().getEncoded(), x, y};
		// After the ID come curve a and b and the base point of sm2p256v1, then x and y as given,
		// always in this fixed order.
		for (byte[] part : parts) {
			sm3.update(part, 0, part.length);
		}
		byte[] z = new byte[sm3.getDigestSize()];
		sm3.doFinal(z, 0);
		return z;
	}

	/** SM3摘要 */
	public static byte[] digest(byte[] data, int len) {
		SM3Digest sm3 = new SM3Digest();
		sm3.update(data, 0, len);
		byte[] out = new byte[sm3.getDigestSize()];
		sm3.doFinal(out, 0);
		return out;
	}

	/**
	 * 将钥盾的签名封装为PKCS#7 SignedData(含原文、证书, 无签名属性)
	 * @param algType 4 SHA-1/RSA, 5 SHA-256/RSA, 8 SM3/SM2
	 */
	public static byte[] wrapSignature(byte[] cert, int certLen, byte[] data, int dataLen, byte[] sig, int sigLen, int algType) {
		// Any algType other than 8 or 4 falls through to SHA256withRSA.
		String alg = algType == 8 ? "SM3withSM2" : algType == 4 ? "SHA1withRSA" : "SHA256withRSA";
		final AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder().find(alg);
		final byte[] signature = Arrays.copyOf(sig, sigLen);
		// The key has already signed, so this signer throws away the content written to it and
		// returns the given signature bytes.
		ContentSigner signer = new ContentSigner() {
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return sigAlg;
			}

			public OutputStream getOutputStream() {
				return OutputStream.nullOutputStream();
			}

			public byte[] getSignature() {
				return signature;
			}
		};
		try {
			X509CertificateHolder holder = new X509CertificateHolder(Arrays.copyOf(cert, certLen));
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider())
					.setDirectSignature(true).build(signer, holder));
			generator.addCertificate(holder);
			// true puts the data itself inside the SignedData.
			return generator.generate(new CMSProcessableByteArray(Arrays.copyOf(data, dataLen)), true).getEncoded();
		} catch (Exception e) {
			// A bad certificate encoding or an unknown algorithm name ends up here.
			throw new IllegalArgumentException(e);
		}
	}
}
