// Stand-in for WeChat SDK's BaseResp (com.tencent.mm.sdk, not served by any registry): 0 paid, -1 failed, -2 cancelled.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public int errCode;

    public abstract int getType();
}
