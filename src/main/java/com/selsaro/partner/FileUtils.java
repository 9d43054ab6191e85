/*
 * Static helpers for file paths and storage. They cover a size-based existence check, free space
 * on external storage, creating a directory before a path into it is handed out, and appending a
 * timestamped entry through SaveDataFile. saveLog relies on calling openFile, saveDataToFile and
 * closeFile in that order on one SaveDataFile.
 */
package com.selsaro.partner;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

	// a file only counts as existing when it is not empty
	public static boolean isFileExists(String path) {
		File file = new File(path);
		android.util.Log.d(("is file exists:" + path + ":" + file.exists() + "space"
				+ file.length()), "");
		boolean exists = false;
		// File.length() is 0 for a missing file too, so missing and empty files both give false.
		if (file.length() > 0) {
			exists = true;
		}
		android.util.Log.d(("is file exists:" + path + ":" + file.exists() + " space"
				+ file.length()), "");
		return exists;
	}

	public static long getSDFreeSize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// The multiplication is done in long. For example, 1000 available blocks of 4096 bytes
		// give 4,096,000 free bytes.
		return availableBlocks * blockSize;
	}

	public static String getSaveFileFullPath(String dirPath, String fileName) {
		String path = dirPath + "/" + fileName;
		File dirFile = new File(dirPath);
		// mkdirs creates every missing parent directory, while the file itself is left uncreated.
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return path;
	}

	public static void saveLog(String log) {
		// When storage is not mounted, the entry is dropped without any signal to the caller.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String path = Environment.getExternalStorageDirectory().getPath()
					+ "/tfhelper";
			android.util.Log.d("" + path, "");
			SaveDataFile sdf = new SaveDataFile(path, "log");
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.getDefault());
			// The entry is followed by a time line in the device's default locale.
			String text = log + "\ntime:" + df.format(new Date());
			sdf.openFile(true);
			sdf.saveDataToFile(text);
			sdf.closeFile();
		}
	}
}
