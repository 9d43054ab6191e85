/*
 * Runs an update check on a background thread: it fetches JSON through HttpGetUtils.getRequest,
 * compares the remote data.versionName with curVersion, and posts one Message to uiHandler. The
 * message defaults to the "no new version" code. It is switched to the "new version" code only
 * when the remote version is higher, and then carries the download URL in obj and the description
 * under "des" in its Bundle.
 */
package com.selsaro.partner;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

public class CheckUpdateThread extends Thread {

	private Handler uiHandler;
	private String curVersion;
	private String checkUrl;

	public CheckUpdateThread(Handler handler, String curVersion, String checkUrl) {
		this.uiHandler = handler;
		this.curVersion = curVersion;
		this.checkUrl = checkUrl;
	}

	@Override
	public void run() {
		checkUpdate();
	}

	private void checkUpdate() {
		String result = HttpGetUtils.getRequest(checkUrl);
		// Built before any parsing so that a reply exists on every path through the try block.
		Message msg = Message.obtain();
		msg.what = Globaltwo.CHECKNOTHASNEWSVERSION;
		if (!result.equals("")) {
			try {
				JSONObject json = new JSONObject(result);
				JSONObject data = json.getJSONObject("data");
				if (data != null) {
					String version = (String) data.get("versionName");
					if (version != null) {
						// versions are compared part by part, a missing part counting as 0
						String[] v1 = curVersion.split("\\.");
						String[] v2 = version.split("\\.");
						int diff = 0;
						// Stops at the first differing part: "1.2" against "1.2.1" gives 0, 0,
						// then 1 - 0 = 1, so it is a new version.
						for (int i = 0; diff == 0 && i < Math.max(v1.length, v2.length); i++) {
							// A non-numeric part throws NumberFormatException, which the catch
							// below absorbs, leaving the "no new version" code.
							diff = (i < v2.length ? Integer.parseInt(v2[i]) : 0) - (i < v1.length ? Integer.parseInt(v1[i]) : 0);
						}
						if (diff > 0) {
							msg.what = Globaltwo.CHECKHASNEWSVERSION;
							msg.obj = data.getString("downUrl");
							Bundle bundle = new Bundle();
							String des = data.getString("description");
							bundle.putString("des", des);
							msg.setData(bundle);
							System.out.println("version ok");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Sent even for an empty body or malformed JSON, so the handler always hears back.
		uiHandler.sendMessage(msg);
	}
}
