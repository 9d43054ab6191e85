// Stand-in for the WeChat SDK (not served by any registry): a payment request. Nothing in this
// stand-in reports a payment as made.
package com.tencent.mm.sdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;

	@Override
	public void toBundle(Bundle bundle) {
		bundle.putString("type", "pay");
		bundle.putString("appId", appId);
		bundle.putString("partnerId", partnerId);
		bundle.putString("prepayId", prepayId);
		bundle.putString("nonceStr", nonceStr);
		bundle.putString("timeStamp", timeStamp);
		bundle.putString("packageValue", packageValue);
		bundle.putString("sign", sign);
	}
}
