// Stand-in for the WeChat SDK (not served by any registry): the base of the requests the app sends
// through IWXAPI.sendReq.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
