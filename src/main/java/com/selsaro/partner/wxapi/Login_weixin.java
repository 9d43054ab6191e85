/*
 * Wraps an IWXAPI created and registered under MainActivity.WX_APPID in the constructor; sendReq
 * asks WeChat for the snsapi_userinfo scope with state voice_order, and isHaveWeiXin passes the
 * installed check through.
 */
package com.selsaro.partner.wxapi;

import android.content.Context;

import com.selsaro.partner.MainActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信登录
 */
public class Login_weixin {
	private IWXAPI api;

	public Login_weixin(Context context) {
		api = WXAPIFactory.createWXAPI(context, MainActivity.WX_APPID, true);
		api.registerApp(MainActivity.WX_APPID);
	}

	// 向微信发送授权请求
	public void sendReq() {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "voice_order";
		api.sendReq(req);
	}

	// 检测是否安装微信
	public boolean isHaveWeiXin() {
		return api.isWXAppInstalled();
	}
}
