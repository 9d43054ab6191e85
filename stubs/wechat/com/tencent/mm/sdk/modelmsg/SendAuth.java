// Stand-in for the WeChat SDK (not served by any registry): the sign-in request and its answer.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

	public static class Req extends BaseReq {
		public String scope;
		public String state;

		@Override
		public void toBundle(Bundle bundle) {
			bundle.putString("type", "auth");
			bundle.putString("scope", scope);
			bundle.putString("state", state);
		}
	}

	/**
	 * Only code here; the SDK's Resp also returns state.
	 */
	public static class Resp extends BaseResp {
		public String code;
	}
}
