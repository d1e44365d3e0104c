/*
 * Encrypts data with triple DES and PKCS5 padding, either in ECB mode or in CBC mode with an IV
 * from the caller. Both methods first widen a 16-byte key to the 24 bytes DESedeKeySpec needs.
 * They build a fresh key and Cipher on every call and share no state.
 */
package cn.com.welmenix.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class TripleDesCipher {

    /**
     * 3DES/ECB加密算法
     * 
     * @param key
     * @param value
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static byte[] encrypt3DesEcb(byte[] key, byte[] value)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Any key under 24 bytes is handled as 16 bytes: bytes 0 to 15 are copied, then bytes 0 to
        // 7 again, giving K1 K2 K1. A key under 16 bytes makes arraycopy throw
        // IndexOutOfBoundsException, and bytes past the 24th are ignored.
        byte[] keyData = new byte[24];
        if (key.length < 24) {// key的长度只有16补全24
            System.arraycopy(key, 0, keyData, 0, 16);
            System.arraycopy(key, 0, keyData, 16, 8);
        } else {// 长度够了直接复制
            System.arraycopy(key, 0, keyData, 0, 24);
        }

        // TripleDES加密
        DESedeKeySpec dks = new DESedeKeySpec(keyData);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
        SecretKey securekey = keyFactory.generateSecret(dks);
        Cipher cp = Cipher.getInstance("desede/ECB/PKCS5Padding"); // 指定加密的算法
        cp.init(Cipher.ENCRYPT_MODE, securekey);
        // PKCS5 padding always adds 1 to 8 bytes, so 16 input bytes give 24 output bytes and an
        // empty input gives 8.
        return cp.doFinal(value);
    }

    /**
     * 3DES/CBC加密算法
     * 
     * @param key
     * @param iv
     * @param value
     * @return
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static byte[] encrypt3DesCbc(byte[] key, byte[] iv, byte[] value) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyData = new byte[24];
        byte[] initVector = new byte[8];
        // Same 16-to-24 byte key widening as in encrypt3DesEcb.
        if (key.length < 24) {// key的长度只有16补全24
            System.arraycopy(key, 0, keyData, 0, 16);
            System.arraycopy(key, 0, keyData, 16, 8);
        } else {// 长度够了直接复制
            System.arraycopy(key, 0, keyData, 0, 24);
        }
        // Only the first 8 IV bytes are used; an iv shorter than 8 bytes makes arraycopy throw.
        System.arraycopy(iv, 0, initVector, 0, 8);

        // TripleDES加密
        DESedeKeySpec dks = new DESedeKeySpec(keyData);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
        SecretKey securekey = keyFactory.generateSecret(dks);
        Cipher cp = Cipher.getInstance("desede/CBC/PKCS5Padding"); // 指定加密的算法
        IvParameterSpec ivParameters = new IvParameterSpec(initVector);
        // CBC XORs the IV into the first plaintext block, so different IVs give different
        // ciphertexts for the same key and data.
        cp.init(Cipher.ENCRYPT_MODE, securekey, ivParameters);
        return cp.doFinal(value);
    }
}
