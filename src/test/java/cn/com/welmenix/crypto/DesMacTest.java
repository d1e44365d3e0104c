/*
 * Checks DesMac.retailMac against a separate JCE computation of the same MAC, over one
 * block-aligned length and one unaligned length.
 */
package cn.com.welmenix.crypto;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesMacTest {

    static final byte[] KEY = "0123456789ABCDEF".getBytes();
    static final byte[] IV = {1, 2, 3, 4, 0, 0, 0, 0};

    /** ISO 9797-1 MAC algorithm 3 with padding method 2, by JCE. */
    static byte[] iso9797Mac3(byte[] data) throws Exception {
        // Padding always adds at least the 0x80 byte: 32 bytes pad to 40, and 29 bytes pad to 32.
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
        // CBC runs under the first key half and only the last block is kept; that block is then
        // decrypted with the second half and encrypted again with the first.
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, 0, 8, "DES"), new IvParameterSpec(IV));
        byte[] chain = cbc.doFinal(padded);
        byte[] last = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, 8, 8, "DES"));
        last = des.doFinal(last);
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, 0, 8, "DES"));
        return des.doFinal(last);
    }

    @Test
    public void retailMacIsIso9797Algorithm3() throws Exception {
        byte[] command = new byte[33];
        for (int i = 0; i < command.length; i++) {
            command[i] = (byte) (i * 37);
        }
        // retailMac gets the whole 33-byte array plus a length, so it must use only the first
        // length bytes.
        for (int length : new int[]{32, 29}) {
            byte[] data = Arrays.copyOf(command, length);
            assertArrayEquals(iso9797Mac3(data), DesMac.retailMac(IV, command, length, KEY));
        }
    }
}
