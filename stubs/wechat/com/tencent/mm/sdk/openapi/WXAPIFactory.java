// Stand-in for the WeChat SDK (not served by any registry): makes an IWXAPI that talks to the
// WeChat app (package com.tencent.mm) through intents.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
	public static final String WECHAT_PACKAGE = "com.tencent.mm";
	public static final String ACTION_REQUEST = "com.tencent.mm.sdk.REQUEST";

	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				// Always true here, with checkSignature unused; the SDK's registerApp can return
				// false.
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (!isWXAppInstalled()) {
					return false;
				}
				Bundle bundle = new Bundle();
				req.toBundle(bundle);
				Intent intent = new Intent(ACTION_REQUEST).setPackage(WECHAT_PACKAGE)
						.putExtras(bundle).putExtra("appId", appId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				// Reads only a code extra; the SDK decodes its own intent extras instead.
				if (intent == null || intent.getStringExtra("code") == null) {
					return false;
				}
				SendAuth.Resp resp = new SendAuth.Resp();
				resp.code = intent.getStringExtra("code");
				handler.onResp(resp);
				return true;
			}
		};
	}
}
