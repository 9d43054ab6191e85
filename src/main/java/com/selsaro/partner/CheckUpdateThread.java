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
		Message msg = Message.obtain();
		msg.what = Globaltwo.CHECKNOTHASNEWSVERSION;
		if (!result.equals("")) {
			try {
				JSONObject json = new JSONObject(result);
				JSONObject data = json.getJSONObject("data");
				if (data != null) {
					String version = (String) data.get("versionName");
					if (version != null) {
						// versions are compared as integers with the dots removed
						int v1 = Integer
								.parseInt(curVersion.replace(".", ""));
						int v2 = Integer.parseInt(version.replace(".", ""));
						if (v1 < v2) {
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
		uiHandler.sendMessage(msg);
	}
}
