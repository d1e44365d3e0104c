/*
 * Keeps certificate files in per-serial, per-index directories under the app's files directory.
 * getInstance rebuilds the singleton whenever the Context's files directory differs. Read and
 * write failures come back as null and false rather than as exceptions.
 */
package cn.com.welmenix.apdu;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 按钥盾序列号缓存证书, 位于应用的files目录下
 */
public final class CertStore {

	private static CertStore instance = null;
	private final File root;

	private CertStore(Context context) {
		root = context.getFilesDir();
	}

	public static CertStore getInstance(Context context) {
		if (instance == null || !instance.root.equals(context.getFilesDir())) {
			instance = new CertStore(context);
		}
		return instance;
	}

	public String directory(String sn, int index) {
		// Builds root/sn/index, so sn 5231 with index 1 gives files/5231/1.
		return new File(new File(root, sn), Integer.toString(index)).getPath();
	}

	public boolean exists(String sn, int index) {
		return new File(directory(sn, index)).isDirectory();
	}

	public boolean create(String sn, int index) {
		// mkdirs also returns false when the directory already exists.
		return new File(directory(sn, index)).mkdirs();
	}

	/** 删除该序列号的整个目录 */
	public void delete(String sn) {
		deleteTree(new File(root, sn));
	}

	/**
	 * Children are removed first because File.delete fails on a non-empty directory; listFiles is
	 * null for a plain file or a missing path.
	 */
	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	public static boolean fileExists(String path) {
		return new File(path).isFile();
	}

	public byte[] readFile(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			return null;
		}
	}

	public boolean writeFile(String path, byte[] data) {
		try {
			Files.write(new File(path).toPath(), data);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
