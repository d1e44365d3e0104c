/*
 * STAND-IN for the security key on the audio jack, which is a device and cannot be had here.
 * AudioKeyDevice reaches it while its link is up; nothing else calls it. It answers the key's
 * commands for real: device info, key material, challenge, PIN check and change, certificate,
 * RSA and SM2 signing, battery and screen mode. Set up by system properties when plugged in:
 * audiokey.sn (WM00000000001234), audiokey.pin (abc12345), audiokey.alg (RSA or SM2: RSA),
 * audiokey.battery (mV, 3000; below 1500 the key cannot answer). A key keeps its state by
 * serial for the life of the process.
 */
package audiokey;

import cn.com.welmenix.crypto.CipherHelper;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AudioJackKey {

	private static final Map<String, AudioJackKey> KEYS = new HashMap<>();
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	private static final SecureRandom RANDOM = new SecureRandom();

	private final String serial;
	private final boolean sm2;
	private final byte[] material = new byte[68];//01 20 X 02 20 Y, the SM2 public point
	private final byte[] token;//3DES key of the PIN commands
	private final KeyPair signing;
	private final String certificate;//Base64 of the DER
	private byte[] pinBlock;
	private int tries = 5;
	private int pinChanged = 0;
	private int battery;
	private int screenMode = 0;
	private boolean verified = false;
	private final ByteArrayOutputStream collected = new ByteArrayOutputStream();
	private int exchangeAlg;

	private AudioJackKey(String serial) throws Exception {
		this.serial = serial;
		sm2 = "SM2".equalsIgnoreCase(System.getProperty("audiokey.alg", "RSA"));
		pinBlock = pinBlock(System.getProperty("audiokey.pin", "abc12345"));
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", BC);
		ec.initialize(new ECGenParameterSpec("sm2p256v1"));
		KeyPair pair = ec.generateKeyPair();
		BCECPublicKey pub = (BCECPublicKey) pair.getPublic();
		ByteBuffer.wrap(material).put((byte) 1).put((byte) 0x20).put(pub.getQ().getAffineXCoord().getEncoded())
				.put((byte) 2).put((byte) 0x20).put(pub.getQ().getAffineYCoord().getEncoded());
		CipherHelper helper = CipherHelper.getInstance();
		byte[] first = helper.computeToken(material, material.length);
		token = helper.computeToken(first, first.length);
		if (sm2) {
			signing = pair;
		} else {
			KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", BC);
			rsa.initialize(2048);
			signing = rsa.generateKeyPair();
		}
		X500Name name = new X500Name("CN=" + serial + ",O=Stand-in audio key");
		long now = System.currentTimeMillis();
		byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
				new Date(now + 5L * 365 * 86400000L), name, signing.getPublic())
				.build(new JcaContentSignerBuilder(sm2 ? "SM3withSM2" : "SHA256withRSA").setProvider(BC).build(signing.getPrivate()))
				.getEncoded();
		certificate = Base64.getEncoder().encodeToString(der);
	}

	/** Plugs the key of serial audiokey.sn in, made on first use. */
	public static synchronized AudioJackKey plugIn() {
		String sn = System.getProperty("audiokey.sn", "WM00000000001234");
		AudioJackKey key = KEYS.get(sn);
		if (key == null) {
			try {
				key = new AudioJackKey(sn);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			KEYS.put(sn, key);
		}
		key.battery = Integer.getInteger("audiokey.battery", 3000);
		key.verified = false;
		return key;
	}

	public boolean canAnswer() {
		return battery >= 1500;
	}

	/** Answers one command: data, then the status word. */
	public synchronized byte[] process(byte[] apdu) {
		try {
			return answer(apdu);
		} catch (Exception e) {
			return status(0x6F00);
		}
	}

	private byte[] answer(byte[] apdu) throws Exception {
		if (new String(apdu).startsWith("POWER")) {
			return ok(new byte[]{(byte) (battery >> 8), (byte) battery});
		}
		int ins = ((apdu[0] & 0xFF) << 8) | (apdu[1] & 0xFF);
		byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, apdu.length) : new byte[0];
		switch (ins) {
			case 0x00BB:
				return ok((serial + (char) tries + (char) pinChanged).getBytes("ISO-8859-1"));
			case 0x0012:
				return ok(material);
			case 0x0084: {
				byte[] challenge = new byte[4];
				RANDOM.nextBytes(challenge);
				return ok(challenge);
			}
			case 0x0420: {
				int sw = checkPin(decrypt(data, 24), 1);
				verified = sw == 0x9000;
				return status(sw);
			}
			case 0x8424: {
				byte[] plain = decrypt(data, 72);
				int sw = checkPin(plain, 1);
				if (sw == 0x9000) {
					pinBlock = Arrays.copyOfRange(plain, 33, 49);
					pinChanged = 1;
				}
				return status(sw);
			}
			case 0x80C2: {
				int sw = checkPin(decrypt(data, 24), 1);
				return sw != 0x9000 ? status(sw) : ok(sign("NONEwithRSA", Arrays.copyOfRange(data, 28, data.length)));
			}
			case 0x80AB:
				if (!verified) {
					return status(0x6985);
				}
				if (apdu[3] == 0x3F || apdu[3] == 0x00) {
					collected.reset();
				}
				collected.write(data);
				return status(0x9000);
			case 0x8042:
				if (!verified) {
					return status(0x6985);
				}
				verified = false;
				return ok(signCollected(7));
			case 0x802A:
				return exchange(data);
			case 0x80B0:
				return (apdu[3] == 1) == sm2 ? ok(certificate.getBytes("US-ASCII")) : status(0x6A82);
			case 0x80F0:
				screenMode = apdu[3];
				return status(0x9000);
			default:
				return status(0x6D00);
		}
	}

	/** 80 2A 9E EE: 06 header with the PIN, 08 data packets, 09 the signature. */
	private byte[] exchange(byte[] data) throws Exception {
		if (data[0] == 0x06) {
			int sw = checkPin(decrypt(Arrays.copyOfRange(data, 2, 26), 24), 1);
			if (sw != 0x9000) {
				return status(sw);
			}
			exchangeAlg = data[30];
			collected.reset();
			return status(0x9000);
		}
		if (data[0] == 0x08) {
			collected.write(data, 4, data.length - 4);
			return status(0x9000);
		}
		return ok(signCollected(exchangeAlg));
	}

	private byte[] signCollected(int alg) throws Exception {
		byte[] all = collected.toByteArray();
		collected.reset();
		if (alg == 7) {
			return sign("SM3withSM2", Arrays.copyOfRange(all, 32, all.length));
		}
		return sign("SHA256withRSA", all);
	}

	private byte[] sign(String algorithm, byte[] data) throws Exception {
		Signature signature = Signature.getInstance(algorithm, BC);
		signature.initSign(signing.getPrivate());
		signature.update(data);
		return signature.sign();
	}

	/** plain holds the PIN block at offset; a wrong one takes a try. */
	private int checkPin(byte[] plain, int offset) {
		if (tries == 0) {
			return 0x6983;
		}
		if (Arrays.equals(Arrays.copyOfRange(plain, offset, offset + 16), pinBlock)) {
			tries = 5;
			return 0x9000;
		}
		tries--;
		return 0x63C0 | tries;
	}

	/** 3DES-ECB under the token that CipherHelper derives twice from the key material. */
	private byte[] decrypt(byte[] data, int length) throws Exception {
		return des(Cipher.DECRYPT_MODE, token, Arrays.copyOf(data, length));
	}

	/** First 16 bytes of 3DES-ECB(16 zero bytes, MD5(PIN)). */
	private static byte[] pinBlock(String pin) throws Exception {
		return des(Cipher.ENCRYPT_MODE, new byte[16], MessageDigest.getInstance("MD5").digest(pin.getBytes()));
	}

	private static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
		byte[] keyData = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, keyData, 16, 8);
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(keyData, "DESede"));
		return cipher.doFinal(data);
	}

	private static byte[] ok(byte[] data) {
		byte[] out = Arrays.copyOf(data, data.length + 2);
		out[data.length] = (byte) 0x90;
		return out;
	}

	private static byte[] status(int sw) {
		return new byte[]{(byte) (sw >> 8), (byte) sw};
	}
}
