/*
 * Builds secured command buffers for a card reached through an AudioKeyDevice, to verify a PIN,
 * change it, or produce an encrypted payload, and also checks password strength locally. Each
 * command hashes and encrypts its PIN or text into a 16-byte block with encryptBlock. It then asks
 * the card for 4 bytes that seed the MAC key, and wraps the data with a length byte and 0x80
 * padding. That is encrypted with 3DES ECB under a key derived twice from
 * DeviceConfig.keyMaterial, and a 4-byte retail MAC is appended. The singleton shares
 * responseBuffer, responseLength and the static crypto field across every call.
 */
package cn.com.welmenix.apdu;

import cn.com.welmenix.crypto.CipherHelper;
import cn.com.welmenix.crypto.DesMac;
import cn.com.welmenix.crypto.TripleDesCipher;
import java.util.Arrays;

public final class CardCommander {
    public AudioKeyDevice channel;
    /**
     * Every transmit overwrites this shared 256-byte buffer, so a response must be copied out
     * before the next command is sent.
     */
    byte[] responseBuffer = new byte[256];
    /**
     * Only element 0 is read, as the byte count of the last response (changePassword uses it to
     * size keyMaterial).
     */
    int[] responseLength = new int[2];
    private static CardCommander instance = null;
    private static CipherHelper crypto = null;

    private CardCommander(AudioKeyDevice device) {
        this.channel = device;
    }

    /**
     * The device argument is used only on the first call; later calls return the existing instance
     * whatever device they pass.
     */
    public static CardCommander getInstance(AudioKeyDevice device) {
        if (instance == null) {
            instance = new CardCommander(device);
        }
        return instance;
    }

    /**
     * Returns 0 on success, the card's status word when either transmit does not return 0x9000, or
     * 1 if the 3DES step throws.
     */
    public final int authenticate(String PIN) {
        int res = -1;
        crypto = CipherHelper.getInstance();
        byte[] cmd_ = new byte[125];
        byte[] macKey = new byte[8];
        byte[] padding = new byte[8];
        
        
        padding[0] = (byte) 0x80;
        byte[] cipher_pin = encryptBlock(PIN.getBytes(), PIN.length());
        // Byte 4 starts as 0x10, the 16-byte length of the encrypted PIN block copied in at offset
        // 5; it is rewritten once the block has been wrapped.
        cmd_[0] = (byte) 0x04;
        cmd_[1] = 0x20;
        cmd_[2] = 0x00;
        cmd_[3] = 0x02;
        cmd_[4] = 0x10;
        System.arraycopy(cipher_pin, 0, cmd_, 5, 16);

        byte[] cmd2 = new byte[5];
        cmd2[1] = (byte) 0x84;
        cmd2[4] = 0x04;
        
        // 0x9000 is the card's success status word
        if ((res = channel.transmit(cmd2, 5, responseBuffer, responseLength, Constants.TIMEOUT)) == 0x9000) {
            // Only the first 4 response bytes seed macKey; its last 4 bytes stay zero.
            System.arraycopy(responseBuffer, 0, macKey, 0, 4);
        } else {
            return res;
        }

        // Layout: byte 0 is the data length 0x10, bytes 1-16 are the PIN block, and bytes 17-23
        // are 0x80 followed by zeros, giving 24 bytes, three whole 8-byte DES blocks.
        byte[] des_cmd = new byte[24];
        des_cmd[0] = 0x10;
        System.arraycopy(cmd_, 5, des_cmd, 1, 16);
        crypto = CipherHelper.getInstance();
        // The key is computeToken applied twice to keyMaterial, which this method reads without
        // loading, so it must already be set; token2 is both the 3DES key and an input to the MAC.
        byte[] token = crypto.computeToken(DeviceConfig.keyMaterial, DeviceConfig.keyMaterial.length);
        byte[] token2 = crypto.computeToken(token, token.length);
        System.arraycopy(padding, 0, des_cmd, 17, 7);
        byte[] cipher_buf = null;
        try {
            cipher_buf = TripleDesCipher.encrypt3DesEcb(token2, des_cmd);
        } catch (Exception ex) {
            ex.printStackTrace();
            return 1;
        }    
        // 0x1c is 28: the 24 encrypted bytes plus the 4-byte MAC that lands at offset 29.
        cmd_[4] = 0x1c;
        System.arraycopy(cipher_buf, 0, cmd_, 5, 24);
        
        byte[] mac = null;
        try {
            // The MAC covers the first 29 bytes (5 header plus 24 ciphertext), and only 4 bytes of
            // it are sent, so the command is 33 bytes.
            mac = DesMac.retailMac(macKey, cmd_, 29, token2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.arraycopy(mac, 0, cmd_, 29, 4);
        if ((res = channel.transmit(cmd_, 33, responseBuffer, responseLength, Constants.TIMEOUT)) != 0x9000) {
            return res;
        } else {
            return 0;
        }
    }

    public final int changePassword(String old_PIN, String new_PIN) {
        int res = -1;
        crypto = CipherHelper.getInstance();
        byte[] cmd_ = new byte[125];
        byte[] macKey = new byte[8];
        byte[] Mac = null;
        byte[] filler = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        byte[] padding = new byte[8];

        padding[0] = (byte) 0x80;
        // Data field order: old block at 5, sixteen 0xFF bytes at 21, new block at 37, sixteen
        // 0xFF bytes at 53, ending at offset 69 for 64 bytes in all.
        byte[] cipher_old = encryptBlock(old_PIN.getBytes(), old_PIN.length());
        byte[] cipher_new = encryptBlock(new_PIN.getBytes(), new_PIN.length());
        toHexString(cipher_old, cipher_old.length);
        System.arraycopy(cipher_old, 0, cmd_, 5, 16);

        System.arraycopy(filler, 0, cmd_, 21, 16);
        System.arraycopy(cipher_new, 0, cmd_, 37, 16);
        System.arraycopy(filler, 0, cmd_, 53, 16);
        // keyMaterial is fetched from the card only when absent, with a 15 s timeout, and cached
        // in DeviceConfig so later calls, including authenticate and encryptData, reuse it.
        if (DeviceConfig.keyMaterial == null) {
            byte[] cmd2 = new byte[5];
            cmd2[1] = 0x12;
            //time = 15s
            if ((res = channel.transmit(cmd2, 5, responseBuffer, responseLength, 15000)) == 0x9000) {
                DeviceConfig.keyMaterial = new byte[responseLength[0]];
                System.arraycopy(responseBuffer, 0, DeviceConfig.keyMaterial, 0, responseLength[0]);

            } else {
                return res;
            }
        }
        // The header is written after the PIN fields; 0x40 is the 64-byte data length.
        cmd_[0] = (byte) 0x84;
        cmd_[1] = 0x24;
        cmd_[2] = 0x00;
        cmd_[3] = 0x02;
        cmd_[4] = 0x40;
        // The buffer is cleared so the 4 bytes copied into macKey come only from this response.
        Arrays.fill(responseBuffer, (byte) 0);
        byte[] cmd2 = new byte[5];
        cmd2[1] = (byte) 0x84;
        cmd2[4] = 0x04;
        if ((res = channel.transmit(cmd2, 5, responseBuffer, responseLength, Constants.TIMEOUT)) == 0x9000) {
            System.arraycopy(responseBuffer, 0, macKey, 0, 4);
        } else {
            return res;
        }
        // 72 bytes = 1 length byte + 64 data bytes + 7 padding bytes, nine DES blocks.
        byte[] des_cmd = new byte[72];
        des_cmd[0] = 0x40;
        System.arraycopy(cmd_, 5, des_cmd, 1, 64);
        System.arraycopy(padding, 0, des_cmd, 65, 7);
        
      
        crypto = CipherHelper.getInstance();
        byte[] token = crypto.computeToken(DeviceConfig.keyMaterial, DeviceConfig.keyMaterial.length);
        byte[] token2 = crypto.computeToken(token, token.length);
        byte[] cipher_buf = null;
        try {
           cipher_buf = crypto.cipher.encrypt3DesEcb(token2, des_cmd);
        } catch (Exception ex) {
            ex.printStackTrace();
            return 1;
        }
        // 0x4c is 76: 72 encrypted bytes plus the 4-byte MAC at offset 77, making an 81-byte
        // command.
        cmd_[4] = 0x4c;
        System.arraycopy(cipher_buf, 0, cmd_, 5, 72);

        try {
            Mac = DesMac.retailMac(macKey, cmd_, 77, token2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.arraycopy(Mac, 0, cmd_, 77, 4);
        toHexString(cmd_, 81L);
        if ((res = channel.transmit(cmd_, 81, responseBuffer, responseLength, Constants.TIMEOUT)) != 0x9000) {
            return res;
        } else {
            return 0;
        }
    }

    /**
     * Follows the same steps as authenticate but never sends the final command. It returns its 28
     * data bytes instead: 24 ciphertext bytes plus the 4-byte MAC. status[0] is written only when
     * the first transmit fails; a 3DES exception returns null and leaves status untouched.
     */
    public final byte[] encryptData(String plainText, int[] status) {
        
        crypto = CipherHelper.getInstance();
        byte[] cmd_ = new byte[125];
        byte[] macKey = new byte[8];
        byte[] padding = new byte[8];
        
        padding[0] = (byte) 0x80;
        byte[] cipher_text = encryptBlock(plainText.getBytes(), plainText.length());
        
        cmd_[0] = (byte) 0x04;
        cmd_[1] = 0x20;
        cmd_[2] = 0x00;
        cmd_[3] = 0x02;
        cmd_[4] = 0x10;
        System.arraycopy(cipher_text, 0, cmd_, 5, 16);

        int res = -1;
        byte[] cmd2 = new byte[5];
        cmd2[1] = (byte) 0x84;
        cmd2[4] = 0x04;
        if ((res = channel.transmit(cmd2, 5, responseBuffer, responseLength, Constants.TIMEOUT)) == 0x9000) {
            System.arraycopy(responseBuffer, 0, macKey, 0, 4);
            
        } else {
            status[0] = res;
            return null;
        }

        byte[] des_cmd = new byte[24];
        des_cmd[0] = 0x10;
        System.arraycopy(cmd_, 5, des_cmd, 1, 16);
        crypto = CipherHelper.getInstance();        
        byte[] token = crypto.computeToken(DeviceConfig.keyMaterial, DeviceConfig.keyMaterial.length);
        byte[] token2 = crypto.computeToken(token, token.length);
        System.arraycopy(padding, 0, des_cmd, 17, 7);
        byte[] cipher_buf = null;
        try {
            cipher_buf = TripleDesCipher.encrypt3DesEcb(token2, des_cmd);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        cmd_[4] = 0x1c;
        System.arraycopy(cipher_buf, 0, cmd_, 5, 24);
        byte[] mac = null;
        try {
            mac = DesMac.retailMac(macKey, cmd_, 29, token2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        System.arraycopy(mac, 0, cmd_, 29, 4);
        byte[] result = new byte[28];
        // Copies from offset 5, skipping the 5 header bytes, through the end of the MAC at offset
        // 32.
        System.arraycopy(cmd_, 5, result, 0, result.length);
        return result;
    }

    /**
     * Accepts only exactly 8 ASCII digits or letters that are not all in one class and do not form
     * a full ascending, descending or repeated run; for example "a1b2c3d4" passes.
     */
    public static boolean isStrongPassword(byte[] password) {
        if (password.length != 8) {
            return false;
        }

        // The flag ends true only if every byte is in range, since the loop breaks at the first
        // byte outside the three ranges.
        boolean onlyNumsLettersAsciiLetters = false;
        for (byte data : password) {
            if ((data >= '0' && data <= '9') || (data >= 'a' && data <= 'z') || (data >= 'A' && data <= 'Z')) {
                onlyNumsLettersAsciiLetters = true; //只包含数字与字母
            } else {
                onlyNumsLettersAsciiLetters = false;
                break;
            }
        }
        if (!onlyNumsLettersAsciiLetters) {
            return false;
        }
        
        // Digits, lowercase and uppercase letters are counted separately, and a count equal to 8
        // rejects the password; "12345678" fails here.
        int sameClassCount = 0;
        for (int index = 0; index < password.length; index++) {
            if (password[index] >= '0' && password[index] <= '9') {
                sameClassCount++;
            }
        }
        boolean isStatisfy1 = (sameClassCount != 8); //不全是同一类字符(如全部是数字、小写字母或大写字母)
        if (!isStatisfy1) {
            return false;
        }
        sameClassCount = 0;
        for (int index = 0; index < password.length; index++) {
            if (password[index] >= 'a' && password[index] <= 'z') {
                sameClassCount++;
            }
        }
        isStatisfy1 = (sameClassCount != password.length);
        if (!isStatisfy1) {
            return false;
        }
        sameClassCount = 0;
        for (int index = 0; index < password.length; index++) {
            if (password[index] >= 'A' && password[index] <= 'Z') {
                sameClassCount++;
            }
        }
        isStatisfy1 = (sameClassCount != password.length);
        if (!isStatisfy1) {
            return false;
        }
        /* 规则2验证 */
        int ascendingRun = 1;
        int descendingRun = 1;
        int repeatedRun = 1;
        // ascendingRun counts the leading bytes that each rise by exactly 1; it reaches the length
        // only when the whole password is one such run, as "abcdefgh" would give 8.
        while (ascendingRun != password.length && password[ascendingRun] == password[ascendingRun - 1] + 1) {
            ascendingRun++;
        }
        boolean isStatisfy2 = (ascendingRun != password.length);
        if (!isStatisfy2) {
            return false;
        }
        // Same scan, with each byte exactly 1 below the one before it.
        while (descendingRun != password.length && password[descendingRun] == password[descendingRun - 1] - 1) {
            descendingRun++;
        }
        isStatisfy2 = (descendingRun != password.length);
        if (!isStatisfy2) {
            return false;
        }
        // Same scan, with each byte equal to the one before it, so all 8 bytes matching is
        // rejected.
        while (repeatedRun != password.length && password[repeatedRun] == password[repeatedRun - 1]) {
            repeatedRun++;
        }
        isStatisfy2 = (repeatedRun != password.length);
        if (!isStatisfy2) {
            return false;
        }
        return true;
    }

    /**
     * Renders the first length bytes as two uppercase hex digits each, so {0x0A, 0xFF} gives
     * "0AFF"; length must not exceed data.length.
     */
    private static String toHexString(byte[] data, long length) {
        String result = "";
        for (int i = 0; i < length; i++) {
            String tmp = Integer.toHexString(data[i] & 0xFF);
            if (tmp.length() == 1) {
                tmp = "0" + tmp;
            }
            result += tmp.toUpperCase();
        }
        return result;
    }

    
    
    /**
     * Hashes source with crypto.hash in mode 3 over length bytes, then encrypts the digest with
     * 3DES ECB and keeps 16 bytes. It returns null if the hash is null or the encryption throws.
     * Callers pass String.length(), which equals the getBytes() count only when each character
     * encodes to one byte.
     */
    private static byte[] encryptBlock(byte[] source, int length) {
        // placeholder key
        byte[] key = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // Fixed at 16 bytes because every caller copies exactly 16 bytes from the result.
        byte[] result = new byte[16];
        crypto = CipherHelper.getInstance();
       
        byte[] md5 = crypto.hash(3, source, length);
       
        if(md5 == null) {
            return null;
        }
        
        try {
            byte[] result2 = TripleDesCipher.encrypt3DesEcb(key, md5);
            System.arraycopy(result2, 0, result, 0, 16);
            
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }
}
