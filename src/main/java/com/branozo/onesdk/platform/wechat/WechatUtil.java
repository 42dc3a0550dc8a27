package com.branozo.onesdk.platform.wechat;

import android.app.Activity;
import android.text.TextUtils;

import com.branozo.onesdk.platform.login.LoginController;
import com.branozo.onesdk.utils.AndroidUtil;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Registers the app with WeChat.
 */
public class WechatUtil {

    private static IWXAPI _api;

    /**
     * Registers the app with WeChat when the "wechat_app_id" meta-data is set.
     */
    public static void regToWx(Activity activity, WechatListener listener, LoginController loginController) {
        String appId = AndroidUtil.getMetaValue(activity, "wechat_app_id");
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        _api = WXAPIFactory.createWXAPI(activity.getApplicationContext(), appId, true);
        _api.registerApp(appId);
    }

    /** The WeChat API, null until an app id was registered. */
    public static IWXAPI getApi() {
        return _api;
    }
}
