/*
 * Turns the host's encrypted PIN back into text for the driver, reversing what
 * HostExample.encryptPin produces.
 */
package com.welmenix.device.key;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 宿主以3DES-CBC加密并Base64编码传入PIN, 此处解密
 */
public class BOCMAKeyPinSecurity {

    // placeholder key
    private static final byte[] TRANSPORT_KEY = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    public static String decryptKeyPinFromData(byte[] data, String iv, String keyid) {
        try {
            byte[] keyData = new byte[24];
            System.arraycopy(TRANSPORT_KEY, 0, keyData, 0, 16);
            // The 16-byte key is stretched to 24 bytes as K1 K2 K1, the two-key form DESede
            // expects.
            System.arraycopy(TRANSPORT_KEY, 0, keyData, 16, 8);
            Cipher cp = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cp.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyData, "DESede"), new IvParameterSpec(iv.getBytes(), 0, 8));
            return new String(cp.doFinal(Base64.decode(data, Base64.DEFAULT)));
        } catch (Exception e) {
            // Bad Base64, wrong padding or an IV shorter than 8 bytes all become code 4.
            throw new KeyCodeException(4, "BOC_INVALID_PARAMETER");
        }
    }
}
