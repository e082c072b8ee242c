// Stand-in for WeChat SDK's PayResp (com.tencent.mm.sdk, not served by any registry): a pay result, type 5.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

    @Override
    public int getType() {
        return 5;
    }
}
