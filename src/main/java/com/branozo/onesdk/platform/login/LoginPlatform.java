/*
 * Base class for the adapters that LoginController builds reflectively and forwards to. Subclasses
 * must implement login and onCreate. Every other hook defaults to a no-op, false or an empty
 * string, so an adapter overrides only what its SDK supports. Results go back to the caller
 * through the protected callback helpers, which forward to the LoginListener given at construction
 * and skip the call when it is null.
 */
package com.branozo.onesdk.platform.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.branozo.onesdk.PlatformEnum;
import com.branozo.onesdk.platform.wechat.WechatListener;

public abstract class LoginPlatform {
	
	protected Activity _activity;
	protected LoginListener _listener;
	/**
	 * Created with the no-argument constructor, so it binds to the Looper of the constructing
	 * thread; building an adapter on a thread without a Looper throws.
	 */
	protected Handler _handler;
	
	/**
	 * Starts null; nothing in this class assigns it.
	 */
	protected PlatformEnum _platform = null;
	
	protected LoginPlatform(Activity activity, LoginListener listener) {
		_activity = activity;
		_listener = listener;
		_handler = new Handler();
	}
	
	protected abstract void login(String userInfo);
	
	/**
	 * 登出
	 */
	protected void logout() {}
	
	/**
	 * 返回游戏更新状态
	 */
	protected void checkUpdate() {}
	
	/**
	 * 开始更新
	 */
	protected void startUpdate() {}
	
	/**
	 * 更新应用宝版本
	 */
	protected void downloadYYB() {}
	
	/**
	 * 退出游戏
	 */
	protected boolean exitGame() {return false;}
	
	/**
	 * 上报角色信息
	 */
	protected void reportRoleInfo(String roleInfo) {}

	/**
	 * ui 生命周期回调
	 */

	protected abstract void onCreate();

	protected void onNewIntent(Intent intent) {}

	protected void onStart() {}

	protected void onResume() {}

	protected void onPause() {}

	protected void onStop() {}

	protected void onRestart() {}

	protected void onDestroy() {}
	
	/**
	 * 切换横竖屏回调
	 */
	protected void onConfigurationChanged(boolean isLandscape) {}
	
	/**
	 * OnActivityresult回调
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {}
	
	/**
	 * 显示客服界面
	 */
	protected void openBBS() {}

	/**
	 * normal init
	 */
	protected void initStatistic() {}

	protected void initPush() {}

	protected void invite(String data) {}

	/**
	 * 获取好友列表
	 */
	protected void getFriends() {}
	
	/**
	 * 增加好友 
	 */
	protected boolean addFriend(String account, String openId, String tips) {return false;}
	
	/**
	 * 是否可以分享
	 */
	protected boolean canShare() { return false;}

	/**
	 * 链接分享
	 * @param platform 分享平台
	 * @param title 标题
	 * @param summary 描述
	 * @param url 游戏链接
	 * @param imgUrl 显示的图片
	 */
	protected boolean shareLinkContent(int platform, String title, String summary, String url
			, String imgUrl, WechatListener listener) {
		// Sets rebrush to false. LoginController calls the 7-argument form directly, so overriding
		// only this overload does not affect calls coming from the controller.
		return shareLinkContent(platform, title, summary, url, imgUrl, listener, false);
	}

	protected boolean shareLinkContent(int platform, String title, String summary, String url
	, String imgUrl, WechatListener listener, boolean rebrush) {
		return false;
	}

	protected String whereAPKFrom() {
		return "";
	}

	protected boolean shareImageFile(int platform, String fileName, WechatListener listener) {
		// LoginController calls this 3-argument form, so an adapter that overrides only the
		// 4-argument form is still reached through this delegation.
		return shareImageFile(platform, fileName, listener, false);
	}

	protected boolean shareImageFile(int platform, String fileName, WechatListener listener, boolean rebrush) {
		return false;
	}

	protected void showDiffDialog(){}
	
	/**
	 * 截图回调
	 * @param filePath 文件全路径
	 */
	protected void onCaptureSuccess(String filePath) {}
	
	protected void callbackLogin(boolean result, int platform, String uniqueId) {
		// Normalizes the outcome: any failure or empty id becomes result false with id "", and
		// originalData is always null. For example, (true, 2, "") reports onLogin(false, 2, "",
		// null), while (true, 2, "abc") reports onLogin(true, 2, "abc", null).
		if(!result || TextUtils.isEmpty(uniqueId)) {
			result = false;
			uniqueId = "";
		}
		callbackLogin(result, platform, uniqueId, null);
	}
	
	/**
	 * @param result
	 * @param uniqueId 玩家唯一ID
	 */
	protected void callbackLogin(boolean result, String uniqueId) {
		// Uses platform 0 and applies the same normalization.
		callbackLogin(result, 0, uniqueId);
	}

	/**
	 * No normalization here: result, id and originalData reach the listener exactly as given.
	 */
	protected void callbackLogin(boolean result, int platform, String uniqueId, String originalData) {
		if(_listener != null) {
			_listener.onLogin(result, platform, uniqueId, originalData);
		}
	}
	
	protected void callbackExtra(int e) {
		if(_listener != null) {
			_listener.onExtra(e);
		}
	}

	/**
	 * 返回用户信息
	 * @param userInfo
	 */
	protected void callbackGetUserInfo(String userInfo) {
		if(_listener != null) {
			_listener.onGetUserInfo(userInfo);
		}
	}
	
	/**
	 * 返回朋友列表
	 * @param rawFriends
	 */
	protected void callbackGetFriends(String rawFriends) {
		if(_listener != null) {
			_listener.onGetFirends(rawFriends);
		}
	}
	
	protected void callbackUpdate(boolean isSucc, int eventID, String res) {
		if(_listener != null) {
			_listener.onUpdate(isSucc, eventID, res);
		}
	}
}
