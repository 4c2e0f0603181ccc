package com.elrevio.util;

import android.os.Environment;
import android.os.StatFs;

import com.elrevio.managers.LogMgr;

import java.io.File;
import java.util.Locale;

/**
 * Free and total space of the device's internal and external storage, in bytes.
 */
public final class MemoryStatus {

	private static final String TAG = MemoryStatus.class.getSimpleName();

	/** Returned when the storage is not there. */
	public static final int ERROR = -1;

	private MemoryStatus() {
	}

	public static boolean externalMemoryAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Free bytes on external storage, or -1 when it is not mounted.
	 */
	public static long getAvailableExternalMemorySize() {
		if (!externalMemoryAvailable()) {
			return ERROR;
		}
		return getAvailable(Environment.getExternalStorageDirectory());
	}

	private static long getAvailable(File path) {
		try {
			StatFs stat = new StatFs(path.getPath());
			return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} catch (Exception e) {
			LogMgr.warn(TAG, e);
			return ERROR;
		}
	}

	/**
	 * A byte count for people: 512 gives "512B", 2048 gives "2.0KB", 1572864 gives "1.5MB", and
	 * so on up to GB.
	 */
	public static String formatSize(float size) {
		String suffix = "B";
		if (size >= 1024) {
			suffix = "KB";
			size /= 1024;
			if (size >= 1024) {
				suffix = "MB";
				size /= 1024;
				if (size >= 1024) {
					suffix = "GB";
					size /= 1024;
				}
			}
		}
		if (suffix.equals("B")) {
			return String.format(Locale.US, "%d%s", (long) size, suffix);
		}
		return String.format(Locale.US, "%.1f%s", size, suffix);
	}
}
