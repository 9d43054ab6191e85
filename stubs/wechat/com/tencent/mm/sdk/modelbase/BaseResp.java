// Stand-in for the WeChat SDK (not served by any registry): an answer from the WeChat app.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
}
