/*
 * Computes an MD4-style 16-byte digest, running three rounds of 16 steps over each 64-byte block.
 * The chaining words and the current block words live in static fields shared by every call, so
 * digest is synchronized, seeds the state on entry and zeroes it on exit. digest passes full
 * blocks through loadBlockWords and transformBlock. It then builds one or two final blocks holding
 * 0x80 and the bit length, and writes the state out little-endian.
 */
package cn.com.welmenix.crypto;

/**
 * MD4摘要 (CipherHelper.hash 类型2)
 */
public final class Md5Digest {

	private static int stateA;

	private static int stateB;

	private static int stateC;

	private static int stateD;

	private static int[] blockWords = new int[16];

	private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
			'e', 'f' };

	/**
	 * Emulates an unsigned left rotation: the right shift is signed, so the mask 0x7fffffff >> (31
	 * - j) keeps only the j wrapped bits; for j 3 the mask is 7.
	 */
	private static int rotateLeft(int i, int j) {
		if (j == 0)
			return i;
		return (i << j & 0xffffffff) | i >> 32 - j & 0x7fffffff >> (31 - j);
	}

	/**
	 * Round 1 step: (b & c) | (~b & d) takes each bit from c where b is 1 and from d where b is 0.
	 */
	private static int roundF(int a, int b, int c, int d, int k, int s) {

		int t = a + ((b & c) | (~b & d)) + blockWords[k];
		return rotateLeft(t, s);
	}

	/**
	 * Round 2 step uses the bitwise majority of b, c and d plus a fixed round constant.
	 */
	private static int roundG(int a, int b, int c, int d, int k, int s) {

		int t = a + ((b & c) | (b & d) | (c & d)) + blockWords[k] + 1518500249;

		return rotateLeft(t, s);
	}

	private static int roundH(int a, int b, int c, int d, int k, int s) {

		int t = a + (b ^ c ^ d) + blockWords[k] + 1859775393;
		return rotateLeft(t, s);
	}

	/**
	 * Copies the block into blockWords, which the round functions index by k, then adds the mixed
	 * a to d back into the chaining state; changing step order, word index or shift changes every
	 * digest.
	 */
	private static void transformBlock(int[] words) {

		for (int i = 0; i < 16; i++) {

			blockWords[i] = words[i];
		}

		int a = stateA;
		int b = stateB;
		int c = stateC;
		int d = stateD;
		// Round 1
		a = roundF(a, b, c, d, 0, 3);
		d = roundF(d, a, b, c, 1, 7);
		c = roundF(c, d, a, b, 2, 11);
		b = roundF(b, c, d, a, 3, 19);
		a = roundF(a, b, c, d, 4, 3);
		d = roundF(d, a, b, c, 5, 7);
		c = roundF(c, d, a, b, 6, 11);
		b = roundF(b, c, d, a, 7, 19);
		a = roundF(a, b, c, d, 8, 3);
		d = roundF(d, a, b, c, 9, 7);
		c = roundF(c, d, a, b, 10, 11);
		b = roundF(b, c, d, a, 11, 19);
		a = roundF(a, b, c, d, 12, 3);
		d = roundF(d, a, b, c, 13, 7);
		c = roundF(c, d, a, b, 14, 11);
		b = roundF(b, c, d, a, 15, 19);

		// Round 2
		a = roundG(a, b, c, d, 0, 3);
		d = roundG(d, a, b, c, 4, 5);
		c = roundG(c, d, a, b, 8, 9);
		b = roundG(b, c, d, a, 12, 13);
		a = roundG(a, b, c, d, 1, 3);
		d = roundG(d, a, b, c, 5, 5);
		c = roundG(c, d, a, b, 9, 9);
		b = roundG(b, c, d, a, 13, 13);
		a = roundG(a, b, c, d, 2, 3);
		d = roundG(d, a, b, c, 6, 5);
		c = roundG(c, d, a, b, 10, 9);
		b = roundG(b, c, d, a, 14, 13);
		a = roundG(a, b, c, d, 3, 3);
		d = roundG(d, a, b, c, 7, 5);
		c = roundG(c, d, a, b, 11, 9);
		b = roundG(b, c, d, a, 15, 13);

		// Round 3
		a = roundH(a, b, c, d, 0, 3);
		d = roundH(d, a, b, c, 8, 9);
		c = roundH(c, d, a, b, 4, 11);
		b = roundH(b, c, d, a, 12, 15);
		a = roundH(a, b, c, d, 2, 3);
		d = roundH(d, a, b, c, 10, 9);
		c = roundH(c, d, a, b, 6, 11);
		b = roundH(b, c, d, a, 14, 15);
		a = roundH(a, b, c, d, 1, 3);
		d = roundH(d, a, b, c, 9, 9);
		c = roundH(c, d, a, b, 5, 11);
		b = roundH(b, c, d, a, 13, 15);
		a = roundH(a, b, c, d, 3, 3);
		d = roundH(d, a, b, c, 11, 9);
		c = roundH(c, d, a, b, 7, 11);
		b = roundH(b, c, d, a, 15, 15);

		stateA += a;
		stateB += b;
		stateC += c;
		stateD += d;

		stateA = (int) ((long) stateA & 0xffffffff);
		stateB = (int) ((long) stateB & 0xffffffff);
		stateC = (int) ((long) stateC & 0xffffffff);
		stateD = (int) ((long) stateD & 0xffffffff);
	}

	private static void loadBlockWords(int[] words, byte[] data, int offset) {

		for (int i = 0; i < 16; i++) {

			// Little-endian: bytes 01 02 03 04 at offset + 4i become the word 0x04030201.
			words[i] = data[offset + i * 4 + 3] << 24 & 0xff000000 | data[offset + i * 4 + 2] << 16
					& 0xff0000 | data[offset + i * 4 + 1] << 8 & 0xff00 | data[offset + i * 4 + 0]
					& 0xff;
		}
	}

	private static void storeIntLittleEndian(byte[] data, int offset, int value) {

		data[offset + 0] = (byte) (value >> 0 & 0xff);
		data[offset + 1] = (byte) (value >> 8 & 0xff);
		data[offset + 2] = (byte) (value >> 16 & 0xff);
		data[offset + 3] = (byte) (value >> 24 & 0xff);
	}

	public static synchronized byte[] digest(byte[] data) {

		byte[] hashBytes = new byte[16];
		byte[] lastBlocks = new byte[128];
		int arrayLength = data.length;
		int[] hashWords = new int[16];

		int bitCount = arrayLength * 8;

		stateA = 1732584193;
		stateB = -271733879;
		stateC = -1732584194;
		stateD = 271733878;

		int offset = 0;
		// Strictly greater than 64 leaves between 0 and 64 bytes for the padding code below,
		// including empty input.
		while (arrayLength > 64) {

			loadBlockWords(hashWords, data, offset);

			transformBlock(hashWords);
			offset += 64;
			arrayLength -= 64;
		}

		for (int i = 0; i < 128; i++) {

			lastBlocks[i] = i + offset < data.length ? data[(offset + i)] : 0;
		}

		// -128 is the 0x80 byte placed right after the last data byte.
		lastBlocks[arrayLength] = -128;

		// Example: 10 remaining bytes fit the pad and the length in one block, with the length at
		// offset 56; 60 or 64 remaining bytes need two blocks, with the length at 120.
		if (arrayLength <= 55) {

			storeIntLittleEndian(lastBlocks, 56, bitCount);

			loadBlockWords(hashWords, lastBlocks, 0);

			transformBlock(hashWords);

		} else {

			storeIntLittleEndian(lastBlocks, 120, bitCount);

			loadBlockWords(hashWords, lastBlocks, 0);

			transformBlock(hashWords);

			loadBlockWords(hashWords, lastBlocks, 64);

			transformBlock(hashWords);
		}

		for (int i = 0; i < 128; i++) {

			lastBlocks[i] = 0;
		}

		// Loading from the zeroed buffer overwrites hashWords, so no message words remain in
		// either local array.
		loadBlockWords(hashWords, lastBlocks, 0);

		storeIntLittleEndian(hashBytes, 0, stateA);
		storeIntLittleEndian(hashBytes, 4, stateB);
		storeIntLittleEndian(hashBytes, 8, stateC);
		storeIntLittleEndian(hashBytes, 12, stateD);

		stateA = (stateB = stateC = stateD = 0);
		return hashBytes;
	}

}
