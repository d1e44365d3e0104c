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

    public static byte[] encryptDesEcb(byte[] paramArray, byte[] keyArray)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        SecureRandom localSecureRandom = new SecureRandom();
        DESKeySpec localDESKeySpec = new DESKeySpec(keyArray);
        // SecretKeyFactory将DES密钥转为Secretkey
        SecretKeyFactory localSecretKeyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey localSecretKey = localSecretKeyFactory.generateSecret(localDESKeySpec);
        Cipher localCipher = Cipher.getInstance("DES/ECB/NoPadding");
        localCipher.init(Cipher.ENCRYPT_MODE, localSecretKey, localSecureRandom);
        return localCipher.doFinal(paramArray);

    }
}
