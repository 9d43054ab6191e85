/*
 * Receives WeChat SDK callbacks. It creates the API object and passes each incoming intent to it,
 * which calls onReq or onResp. A response is read as a login result, and its auth code is
 * forwarded to MainActivity.getCode. onNewIntent repeats the handling when this instance is
 * reused.
 */
package com.selsaro.partner.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selsaro.partner.MainActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private static String TAG = "WXEntryActivity";
	public static BaseResp mResp = null;

	private IWXAPI api;
	private String Appid = "YOUR_WECHAT_APP_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, Appid, false);
		api.handleIntent(this.getIntent(), this);
		api.registerApp(Appid);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {

		// The response is cast to SendAuth.Resp, and its code is passed on before this screen
		// closes.
		String code = ((SendAuth.Resp) resp).code;
		MainActivity.getCode(code);
		finish();

	}

}
