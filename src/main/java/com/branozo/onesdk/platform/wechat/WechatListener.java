package com.branozo.onesdk.platform.wechat;

/**
 * WeChat's answers to an auth or share request.
 */
public interface WechatListener {

    /**
     * Auth answer.
     * @param errCode WeChat's error code (0 is success)
     * @param errMsg WeChat's error message
     * @param code the auth code to exchange for an access token
     * @param state the state sent with the request
     * @param appid the app id WeChat answered for
     */
    void onAuthCallback(int errCode, String errMsg, String code, String state, String appid);

    /**
     * Share answer.
     * @param errCode WeChat's error code (0 is success)
     * @param localData the data the caller attached to the share
     */
    void onShareCallback(int errCode, Object localData);
}
