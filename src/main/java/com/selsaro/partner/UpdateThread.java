/*
 * Downloads the update package on a background thread into a file under the given directory and
 * reports to the handler. It checks free space when the length is known, writes in 1024-byte
 * chunks and sends percentage progress. It then always sends progress 100, followed by either the
 * success message with the file path or the fail message. Too little storage sends
 * NOTENOUGHSTORAGESPACE and returns without sending the other messages.
 */
package com.selsaro.partner;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 升级下载
 */
public class UpdateThread extends Thread {
    private Handler uiHandler;
    private String downloadUrl;
    /**
     * Directory passed to FileUtils.getSaveFileFullPath together with the file name.
     */
    private String downloadSavePathSegment;

    public UpdateThread(Handler handler, String url, String savePathSegment) {
        uiHandler = handler;
        downloadUrl = url;
        downloadSavePathSegment = savePathSegment;
    }

    @Override
    public void run() {
        // 下载子线程线程
        downloadUpdate();
    }

    /**
     * 下载
     */
    private void downloadUpdate() {
        boolean downLoadResource = true;
        String fileFullPath = null;

        try {
            URL mUpdateFileUrl = new URL(downloadUrl);
            URLConnection con = mUpdateFileUrl.openConnection();
            int fileSize = con.getContentLength();
            // A length of -1 means unknown. Both the space check and the progress reports are then
            // skipped.
            if (fileSize != -1) {// 只有当取到长度时才进行此判断，否则取到-1时表明当前的文件下载没有长度
                Log.d("down file size:" + fileSize);
                if (FileUtils.getSDFreeSize() < fileSize) {
                    // 存储空间不足
                    uiHandler.sendEmptyMessage(Globaltwo.NOTENOUGHSTORAGESPACE);
                    return;
                }
            }

            float readSize = 0;
            // The name is the last path segment of the connection URL, percent-decoded. Example:
            // "/d/app%20v2.apk" becomes "app v2.apk".
            String filepath = con.getURL().getFile();
            String fileName = filepath.substring(filepath.lastIndexOf("/") + 1);
            fileName = Uri.decode(fileName);

            Log.d("real url:" + con.getURL());

            Log.d("download file name:" + fileName);

            fileFullPath = FileUtils.getSaveFileFullPath(downloadSavePathSegment, fileName);

            Log.d("download fiel full path:" + fileFullPath);

            InputStream inStream = con.getInputStream();
            byte buffer[] = new byte[1024];
            int len = 0;
            OutputStream output = new FileOutputStream(fileFullPath);
            int progress = 0;
            while ((len = inStream.read(buffer)) != -1) {
                output.write(buffer, 0, len);
                readSize += len;
                if (fileSize != -1) {
                    // readSize is a float, so the division does not truncate to 0. Example: 512000
                    // of 1024000 bytes gives 50. Zero values are not sent.
                    progress = (int) (readSize / fileSize * 100);
                    if (progress > 0) {
                        Message msg = Message.obtain();
                        msg.what = Globaltwo.PROGRESSUPDATE;
                        msg.arg1 = progress;
                        uiHandler.sendMessage(msg);
                    }
                }
            }

            output.close();
            inStream.close();

        } catch (Exception e) {
            // Any exception marks the download as failed, even if a file path was already built.
            downLoadResource = false;
            Log.d("download exception:" + e.toString());
        }

        Log.d("downLoadResource:" + downLoadResource);

        // Sent in every case after the space check so StartActivity closes the progress dialog
        // before it handles the result.
        Message progressMsg = Message.obtain();
        progressMsg.what = Globaltwo.PROGRESSUPDATE;
        progressMsg.arg1 = 100;
        uiHandler.sendMessage(progressMsg);

        if (downLoadResource) {
            Message msg = Message.obtain();
            msg.what = Globaltwo.DOWNLOADUPDATESUCCESS;
            msg.obj = fileFullPath;
            uiHandler.sendMessage(msg);
            Log.d("download update success");
        } else {
            uiHandler.sendEmptyMessage(Globaltwo.DOWNLOADUPDATEFAIL);
            Log.d("download update fail");
        }
    }
}
