// Stand-in for the iflytek imagefetcher library (not served by any registry): the static disk-cache
// helpers DiskCachePlayer uses (cache folder, cache key, free space).
package com.iflytek.util.imagefetcher;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageCache {

	private ImageCache() {
	}

	/** uniqueName under the external cache folder when external storage is mounted, else the internal one. */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File cacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = context.getExternalCacheDir();
		}
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		return new File(cacheDir, uniqueName);
	}

	/** MD5 of the key as lowercase hex (a valid DiskLruCache key). */
	public static String hashKeyForDisk(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		}
	}

	/** Bytes free for this app on the file system holding path. */
	public static long getUsableSpace(File path) {
		return path.getUsableSpace();
	}
}
