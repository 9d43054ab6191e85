package com.selsaro.partner;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class SaveDataFile {

	private boolean isOpenFile = false;
	private String fileFullPath = null;
	private FileWriter filerWriter;
	private BufferedWriter bufWriter;

	public SaveDataFile(String partPath, String fileName) {
		fileFullPath = FileUtils.getSaveFileFullPath(partPath, fileName);
		Log.d("filefullpath:" + fileFullPath);
	}

	public void openFile(boolean isAppend) {
		if (!isOpenFile) {
			try {
				File files = new File(fileFullPath);
				if (!files.exists()) {
					files.createNewFile();
					Log.d("create success:" + files.getAbsolutePath());
				}

				filerWriter = new FileWriter(files.getAbsoluteFile(), isAppend);
				bufWriter = new BufferedWriter(filerWriter);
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
			if (filerWriter != null) {
				filerWriter.close();
				filerWriter = null;
			}
		} catch (Exception e) {
			Log.d("close file " + e.toString());
		}
	}

	public String getFullPath() {
		return fileFullPath;
	}
}
