/*
 * Appends lines to one file whose path comes from FileUtils. Calls go in order: openFile creates
 * the file if needed and opens a buffered writer, saveDataToFile writes and flushes one line, and
 * closeFile releases both writers. Writes before openFile are only logged, and closeFile allows a
 * later reopen.
 */
package com.selsaro.partner;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class SaveDataFile {

	private boolean isOpenFile = false;
	private String fileFullPath = null;
	private FileWriter fileWriter;
	private BufferedWriter bufWriter;

	public SaveDataFile(String partPath, String fileName) {
		fileFullPath = FileUtils.getSaveFileFullPath(partPath, fileName);
		Log.d("filefullpath:" + fileFullPath);
	}

	/**
	 * Opening twice is a no-op until closeFile resets the flag; isAppend false truncates the
	 * existing file.
	 */
	public void openFile(boolean isAppend) {
		if (!isOpenFile) {
			try {
				File file = new File(fileFullPath);
				if (!file.exists()) {
					file.createNewFile();
					Log.d("create success:" + file.getAbsolutePath());
				}

				fileWriter = new FileWriter(file.getAbsoluteFile(), isAppend);
				bufWriter = new BufferedWriter(fileWriter);
				isOpenFile = true;

			} catch (Exception e) {
				Log.d("open file " + e.toString());
			}
		}
	}

	public void saveDataToFile(String data) {
		Log.d("save data to file:" + data);
		if (bufWriter == null) {
			Log.d("bufWriter is null");
		} else {
			try {
				bufWriter.write(data);
				bufWriter.newLine();
				// Flushing after every line puts each record on disk even if closeFile is never
				// called.
				bufWriter.flush();
			} catch (Exception e) {
				Log.d("save data to file fail" + e.toString());
			}
		}
	}

	public void closeFile() {
		isOpenFile = false;
		try {
			if (bufWriter != null) {
				bufWriter.close();
				bufWriter = null;
			}
			if (fileWriter != null) {
				fileWriter.close();
				fileWriter = null;
			}
		} catch (Exception e) {
			Log.d("close file " + e.toString());
		}
	}

	public String getFullPath() {
		return fileFullPath;
	}
}
