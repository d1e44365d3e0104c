/*
 * Derives a 16-byte token from 8 to 68 input bytes and offers a hash helper that selects a digest
 * by number. computeToken first calls transform, which spreads the input over 256 bytes, XORs it
 * with keyTable, and passes it through TripleDesCipher.encrypt3DesEcb, an MD5 hash and
 * TripleDesCipher.encrypt3DesCbc. computeToken then permutes a repeated copy of the input and
 * hashes it with SHA-1. It feeds that digest and keyTable bytes 46 to 77 into a second
 * encrypt3DesCbc call over transform's output and keeps 16 bytes near its end. keyTable and
 * blockLength are set once by the constructor and only read afterwards.
 */
package cn.com.welmenix.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The class is used for the data computation.
 * It generates the token value from the given data.
 * It generates the hash value for a certain hash algorithm.
 */
public final class CipherHelper {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static CipherHelper instance = null;
    public int sizeOne = 1;
    public int sizeTwo = 2;
    public int sizeThree = 3;
    public int sizeFour = 4;
    public int sizeFive = 5;
    public int sizeSix = 1;
    public int sizeSeven = 2;
    public int sizeEight = 3;
    public int sizeNine = 4;
    public int sizeTen = 5;
    public int sizeEleven = 6;
    public int sizeTwelve = 7;
    public int modeOne = 1;
    public int modeTwo = 2;
    public int modeThree = 3;
    public int modeFour = 4;
    public int modeFive = 5;
    public int modeSix = 6;
    public int modeSeven = 7;
    public TripleDesCipher cipher = new TripleDesCipher();

    /**
     * A constant byte table; it is not read by this class.
     */
    byte[] sBox = new byte[128];
    /**
     * The byte array used for computing token.
     */
    byte[] keyTable;
    /**
     * The working block length used for the token computation.
     */
    int blockLength;

    /**
     * The constructor for the class.
     */
    public CipherHelper() {
        sBox[0] = 0x2a;
        sBox[1] = (byte)0xe0;
        sBox[2] = 0x3f;
        sBox[3] = (byte)0xa8;
        sBox[4] = (byte)0xc9;
        sBox[5] = (byte)0x9a;
        sBox[6] = 0x7e;
        sBox[7] = 0x54;
        sBox[8] = 0x36;
        sBox[9] = 0x5d;
        sBox[10] = 0x1a;
        sBox[11] = (byte)0xa8;
        sBox[12] = 8;
        sBox[14] = 0x26;
        sBox[15] = (byte)0x9D;
        sBox[16] = 0x67;
        sBox[17] = 8;
        sBox[18] = 0x50;
        sBox[19] = 0x34;
        sBox[20] = (byte)0xa9;
        sBox[21] = (byte)0x8e;
        sBox[22] = (byte)0xf7;
        sBox[23] = 0x43;
        sBox[24] = 0x33;
        sBox[25] = 0x70;
        sBox[26] = (byte)0xf5;
        sBox[27] = 0x17;
        sBox[28] = 3;
        sBox[29] = 0x41;
        sBox[30] = (byte)0x99;
        sBox[31] = 0x40;
        sBox[32] = (byte)0xd9;
        sBox[33] = (byte)0xa0;
        sBox[34] = 0x52;
        sBox[35] = (byte)0xd5;
        sBox[36] = (byte)0xfd;
        sBox[37] = (byte)0x90;
        sBox[38] = 0x7a;
        sBox[39] = (byte)0xcd;
        sBox[40] = (byte)0xb6;
        sBox[41] = 0x3b;
        sBox[42] = 0x4e;
        sBox[43] = 0x37;
        sBox[44] = 0x71;
        sBox[45] = (byte)0x8e;
        sBox[46] = 0x41;
        sBox[47] = 0x75;
        sBox[48] = 0x2c;
        sBox[49] = 0x0f;
        sBox[50] = 0x78;
        sBox[51] = (byte)0xc2;
        sBox[52] = 0x61;
        sBox[53] = 0x04;
        sBox[54] = 0x5e;
        sBox[55] = (byte)0xcd;
        sBox[56] = 0x56;
        sBox[57] = (byte)0xd6;
        sBox[58] = 0x10;
        sBox[59] = 0x62;
        sBox[60] = (byte)0xa8;
        sBox[61] = 0x5c;
        sBox[62] = (byte)0xcb;
        sBox[63] = (byte)0xba;
        sBox[64] = (byte)0xed;
        sBox[65] = (byte)0xbd;
        sBox[66] = 0x59;
        sBox[67] = (byte)0xc8;
        sBox[68] = 0x7c;
        sBox[69] = 0x5b;
        sBox[70] = 0x44;
        sBox[71] = (byte)0xa3;
        sBox[72] = 0x47;
        sBox[73] = (byte)0x9b;
        sBox[74] = 0x26;
        sBox[75] = 0x7b;
        sBox[76] = 0x11;
        sBox[77] = (byte)0xad;
        sBox[78] = (byte)0xc5;
        sBox[79] = 0x37;
        sBox[80] = 0x4c;
        sBox[81] = (byte)0xe0;
        sBox[82] = (byte)0xd8;
        sBox[83] = 0x2d;
        sBox[84] = (byte)0xf4;
        sBox[85] = 0x09;
        sBox[86] = 0x13;
        sBox[87] = (byte)0xa6;
        sBox[88] = 0x11;
        sBox[89] = (byte)0x84;
        sBox[90] = 0x25;
        sBox[91] = 0x7a;
        sBox[92] = (byte)0x86;
        sBox[93] = 0x7b;
        sBox[94] = 0x14;
        sBox[95] = (byte)0x9e;
        sBox[96] = (byte)0xfb;
        sBox[97] = (byte)0xba;
        sBox[98] = 0x65;
        sBox[99] = 0x19;
        sBox[100] = (byte)0xCF;
        sBox[101] = (byte)0xD7;
        sBox[102] = (byte)0x89;
        sBox[103] = (byte)0x88;
        sBox[104] = 0x3e;
        sBox[105] = (byte)0x99;
        sBox[106] = 0x33;
        sBox[107] = (byte)0x82;
        sBox[108] = (byte)0xf0;
        sBox[109] = (byte)0x86;
        sBox[110] = 0x6a;
        sBox[111] = (byte)0xfa;
        sBox[112] = (byte)0xe4;
        sBox[113] = 0x1a;
        sBox[114] = 0x65;
        sBox[115] = (byte)0x8c;
        sBox[116] = (byte)0xcc;
        sBox[117] = 0x32;
        sBox[118] = 0x04;
        sBox[119] = (byte)0xfe;
        sBox[120] = (byte)0xa7;
        sBox[121] = 0x5f;
        sBox[122] = (byte)0x8f;
        sBox[123] = 0x37;
        sBox[124] = 0x47;
        sBox[125] = 0x50;
        sBox[126] = 0x0f;
        sBox[127] = 0x12;

        // transform XORs every output byte with this table at index n % 128 and builds its key
        // from bytes 32 to 47. computeToken copies bytes 46 to 77, so the table must hold at least
        // 78 bytes.
        keyTable = new byte[128]; // placeholder: 128-byte key table

        // transform returns null for any length other than 256, so changing this value makes
        // computeToken always return null.
        blockLength = 256;

    }

    /**
     * The method is used to get the instance of the class.
     *
     * @return
     * The instance of the class.
     */
    public static CipherHelper getInstance() {
        // Construction is lazy; callers that use new instead get their own instance with the same
        // tables.
        if (instance == null) {
            instance = new CipherHelper();
        }
        return instance;
    }

    /**
     * The method is used to computer the hash value by certain hash algorithm.
     *
     * @param hashType The hash algorithm type
     * @param dataToHash The data to be computed
     * @param dataToHashLength The length of the date to be used
     * @return Null or the hash value for the data.
     */
    public static byte[] hash(final int hashType, final byte[] dataToHash, final int dataToHashLength) {
        MessageDigest messageDigest = null;
        // Only the first dataToHashLength bytes are hashed; a length larger than the array makes
        // arraycopy throw before any digest is chosen.
        byte[] dataToHashData = new byte[dataToHashLength];
        byte[] hashData;
        System.arraycopy(dataToHash, 0, dataToHashData, 0, dataToHashLength);
        // 2 uses Md5Digest, 3 uses the platform MD5 (16 bytes), 4 SHA-1 (20 bytes), 5 SHA-256 (32
        // bytes), 6 SHA-384 (48 bytes) and 7 SHA-512 (64 bytes). Any other value returns null.
        switch (hashType) {
        case 2:
            new Md5Digest();
            hashData = Md5Digest.digest(dataToHashData);
            return hashData;
        case 3:
            try {
                messageDigest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
            }
            messageDigest.update(dataToHashData);
            hashData = messageDigest.digest();
            return hashData;
        case 4:
            try {
                messageDigest = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
            }
            messageDigest.update(dataToHashData);
            hashData = messageDigest.digest();
            return hashData;
        case 5:
        	try {
				messageDigest = MessageDigest.getInstance("SHA-256");
			} catch (NoSuchAlgorithmException ex) {
				ex.printStackTrace();
			}
        	messageDigest.update(dataToHashData);
        	hashData = messageDigest.digest();
            return hashData;
        case 6:
            try {
				messageDigest = MessageDigest.getInstance("SHA-384");
			} catch (NoSuchAlgorithmException ex) {
				ex.printStackTrace();
			}
        	messageDigest.update(dataToHashData);
        	hashData = messageDigest.digest();
            return hashData;
        case 7:
        	try {
				messageDigest = MessageDigest.getInstance("SHA-512");
			} catch (NoSuchAlgorithmException ex) {
				ex.printStackTrace();
			}
        	messageDigest.update(dataToHashData);
        	hashData = messageDigest.digest();
            return hashData;
        default:
            return null;
        }
    }

    /**
     * The method is used for the data transformation used in the token computation.
     *
     * @param transformLength
     * The length of the transformed data.
     * @param data
     * The data to be transformed.
     * @param blockLength
     * The number of input bytes to use.
     * @return The transformed data.
     */
    private byte[] transform(final int transformLength, final byte[] data, final int blockLength) {
        int index = 0;
        final byte[] ivValue = new byte[16]; // placeholder: 16-byte key seed
        final byte[] dataReturn = new byte[transformLength];
        byte[] in = new byte[16];
        byte[] key = new byte[16];
        byte[] c = new byte[4];

        // Only a 256-byte output and a non-zero source length are accepted; the zero check also
        // keeps the modulo below from dividing by zero.
        if (transformLength != 256 || blockLength == 0) {
            return null;
        }
        toHex(data, 8);

        int nDataIndex;

        // select bytes from the input data
        for (nDataIndex = 0; nDataIndex < transformLength; nDataIndex++) {
            // Only the last of the four bytes is set, so bytesToInt yields the unsigned seed byte,
            // 0 to 255.
            c[3] = ivValue[nDataIndex % 16];
            index = bytesToInt(c);
            index = index * nDataIndex;
            // The seed byte times the position picks the source byte. For example, seed 3 at
            // position 5 gives index 15, which with blockLength 10 reads data[5]. The product is
            // at most 255 * 255, so it stays non-negative, but data must hold at least blockLength
            // bytes.
            dataReturn[nDataIndex] = data[index % blockLength];
        }
        toHex(dataReturn, 8);

        // key table transformation
        for (nDataIndex = 0; nDataIndex < transformLength; nDataIndex++) {
            // Every output byte is mixed with keyTable, which repeats every 128 positions.
            dataReturn[nDataIndex] = (byte)(dataReturn[nDataIndex] ^ keyTable[nDataIndex % 128] );
        }
        toHex(dataReturn, 8);

        // derive the 3DES key
        for (int i = 0; i < 16; i++) {
            for (nDataIndex = 0; nDataIndex < 16; nDataIndex++) {
                // The 16-byte key is the seed XOR keyTable bytes 32 to 47; each pass of the outer
                // loop writes the same values.
                key[nDataIndex] = (byte)(ivValue[nDataIndex] ^ keyTable[nDataIndex + 32]);
            }
        }
        toHex(key, 8);

        try {
            in = TripleDesCipher.encrypt3DesEcb( key, dataReturn );
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        toHex(in, in.length);

        // sizeThree is 3, so this is the platform MD5. It copies the first 256 bytes, so the ECB
        // result must be at least that long.
        byte[] out = hash(sizeThree, in, transformLength);
        if (out == null) {
            return null;
        }
        toHex(out, 8);

        // The 16-byte MD5 digest from the previous step is passed here together with the ECB
        // output and the same key.
        try {
			in = TripleDesCipher.encrypt3DesCbc(key, out, in);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
        toHex(in, 8);

        return in;
    }

    /**
     * The method is used to get the token value.
     *
     * @param data
     * The data to get the token value
     * @param dataLength
     * The length of the data for the token computation
     * @return The token value,or null if any error occurs
     */
    public final byte[] computeToken(final byte[] data, final int dataLength) {
    	int nDataIndex;
        final int nBlockLength = blockLength;
        byte[] in = new byte[16];

        // Inputs shorter than 8 or longer than 68 bytes skip all work and return null.
        if (dataLength <= 68 && dataLength >= 8) {
            final byte[] byteArrayS = new byte[nBlockLength];
            final byte[] byteArrayIV = new byte[nBlockLength];
            byte[] s = new byte[4];
            byte[] iv = new byte[4];

            toHex(data, 16);

            // The input length becomes transform's source length, so only the first dataLength
            // bytes of data are read.
            final byte[] transformData = transform(nBlockLength, data, dataLength);
            if (transformData == null) {
                return null;
            }
            toHex(transformData, 16);

            // initialize subSequence
            for (nDataIndex = 0; nDataIndex < nBlockLength; nDataIndex++) {
                // byteArrayS is never swapped, so at step n it always holds n (as a byte; 128 to
                // 255 read back unsigned through bytesToInt).
                byteArrayS[nDataIndex] = (byte)nDataIndex;
                // The input is repeated to fill 256 bytes; for an 8-byte input, position 10 takes
                // data[2].
                byteArrayIV[nDataIndex] = data[nDataIndex % dataLength];
            }

            // shuffle the sequence in a key-schedule manner
            int tempValue = 0;
            final byte[] temp = new byte[4];
            for (nDataIndex = 0; nDataIndex < nBlockLength; nDataIndex++) {
                // As in transform, only byte 3 is set, so s and iv convert to values from 0 to
                // 255.
                s[3] = byteArrayS[nDataIndex];

                iv[3] = byteArrayIV[nDataIndex];
                // The running index adds the step number and the current byte, modulo 256. For
                // example, from 0, step 0 with byte 5 gives 5, so IV[0] and IV[5] are swapped. The
                // sum is at most 765, so it never overflows.
                tempValue = (tempValue + bytesToInt(s) + bytesToInt(iv)) % nBlockLength;
                temp[3] = byteArrayIV[nDataIndex];
                byteArrayIV[nDataIndex] = byteArrayIV[tempValue];
                byteArrayIV[tempValue] = temp[3];
            }

            byte[] key = new byte[32];

            // sizeFour is 4, so the shuffled 256 bytes are hashed with SHA-1 into 20 bytes.
            final byte[] out = hash(sizeFour, byteArrayIV, nBlockLength);

            toHex(out, 16);

            // Takes 32 bytes of keyTable starting at offset 46 for the final encryption.
            System.arraycopy(keyTable, 46, key, 0, 32);
            toHex(key, 16);

            try {
                in = TripleDesCipher.encrypt3DesCbc(out, key, transformData);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            toHex(in, 16);

            byte[] newIn = new byte[16];
            // Copies 16 bytes starting at offset 224 (256 - 32), so the CBC output must be at
            // least 240 bytes long or arraycopy throws.
            System.arraycopy(in, nBlockLength - 32, newIn, 0, 16);
            toHex(newIn, 16);

            in = newIn;

        } else {
            in = null;
        }
        return in;
    }

    /**
     * Converts the 4-byte array into an integer
     *
     * @param b
     * the array to be converted into an integer
     * @return the integer converted from.
     */
    private static int bytesToInt(final byte[] b) {
        int i = 0;
        // Big-endian: {0, 0, 0, (byte) 0xC8} gives 200. b must hold at least 4 bytes.
        for (int j = 0; j < 4; j++) {
            i <<= 8;
            i |= b[j] & 0xFF;

        }
        return i;
    }

    /**
     * The method is used for converting the bytes to hex string.
     *
     * @param data
     * byte array used to hexadecimal string.
     * @param len
     * the length to be converted
     * @return The hexadecimal data.
     */
    private static String toHex(final byte[] data, final long len) {

        String value = "";
        for (int i = 0; i < len; i++) {
            // Masking with 0xFF keeps negative bytes from turning into eight-digit strings; for
            // example, (byte) 0xF7 gives "f7".
            final String hex = Integer.toHexString(data[i] & 0xFF);
            String bigHex;
            if (hex.length() == 1) {
                bigHex = "0" + hex;
            } else {
                bigHex = hex;
            }

            // Each byte adds two uppercase digits, so 0x0A becomes "0A". len must not exceed
            // data.length.
            value += bigHex.toUpperCase();
        }
        return value;
    }
}
