// Stand-in for the WeChat SDK (not served by any registry): a request to the WeChat app.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {

	/** Puts this request's fields into the bundle handed to WeChat. */
	public abstract void toBundle(Bundle bundle);
}
