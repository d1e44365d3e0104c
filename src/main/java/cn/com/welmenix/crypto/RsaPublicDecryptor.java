/*
 * Every failure returns an empty array instead of throwing, including a wrong key or bad padding,
 * so callers must treat an empty result as a failed check.
 */
package cn.com.welmenix.crypto;

import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * RSA公钥运算并去除PKCS#1填充, 得到签名中的DigestInfo
 */
public final class RsaPublicDecryptor {

    public static byte[] decrypt(PublicKey publicKey, byte[] signature) {
        try {
            Cipher cp = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cp.init(Cipher.DECRYPT_MODE, publicKey);
            return cp.doFinal(signature);
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
