/*
 * Encrypts data with single DES in ECB mode and no padding, building the DES key through the key
 * factory; DesMac calls it for each step of its MAC chain.
 */
package cn.com.welmenix.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class DesCipher {

    public static byte[] encryptDesEcb(byte[] data, byte[] key)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        SecureRandom random = new SecureRandom();
        // DESKeySpec reads only the first 8 key bytes, so a 16-byte key encrypts here with its
        // left half; a key shorter than 8 bytes throws InvalidKeyException.
        DESKeySpec keySpec = new DESKeySpec(key);
        // SecretKeyFactory将DES密钥转为Secretkey
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = keyFactory.generateSecret(keySpec);
        // With NoPadding, data must be a multiple of 8 bytes or doFinal throws
        // IllegalBlockSizeException.
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, random);
        return cipher.doFinal(data);

    }
}
