// Stand-in for WeChat's pay service (com.tencent.mm.sdk, not served by any registry). A pay request starts the app's
// <package>.wxapi.WXPayEntryActivity with the result errCode, which is unpaid (-1) unless a test sets it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXApiImpl implements IWXAPI {

    // result of every pay request: -1 not paid, -2 cancelled (0 = paid, only for tests)
    public static int errCode = -1;

    private static final String EXTRA_TYPE = "_wxapi_command_type";
    private static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";

    private Context context;

    WXApiImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (req.getType() != 5) {
            return false;
        }
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_TYPE, 5);
        intent.putExtra(EXTRA_ERRCODE, errCode);
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent.getIntExtra(EXTRA_TYPE, 0) != 5) {
            return false;
        }
        BaseResp resp = new PayResp();
        resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, -1);
        handler.onResp(resp);
        return true;
    }
}
