/*
 * Picks one platform adapter when constructed, by probing which SDK classes are on the classpath,
 * and builds it by reflection. After that it forwards login, sharing, update and Activity
 * lifecycle calls to that adapter. Every forwarding method tolerates a missing adapter: most
 * become no-ops, boolean queries return false, and login/logout show a "platform not found" toast.
 * The most recently constructed controller is published as a static instance.
 */
package com.branozo.onesdk.platform.login;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.Toast;

import com.branozo.onesdk.R;
import com.branozo.onesdk.platform.wechat.WechatListener;
import com.branozo.onesdk.utils.Utils;

/**
 * 登陆管理器
 */
public class LoginController {

	/**
	 * Overwritten at the end of every constructor call, so it refers to the last controller built;
	 * null until one is constructed.
	 */
	private static LoginController instance;

	private Activity activity;
	private LoginListener listener;
	/**
	 * Null when no probe class matched or reflective construction failed; every forwarding method
	 * checks it before delegating.
	 */
	private LoginPlatform platform;

	/**
	 * Fallback listener that toasts each callback's arguments. It reads the activity field when a
	 * callback fires, not when this initializer runs, so it uses the value the constructor assigns
	 * later.
	 */
	private LoginListener defaultListener = new LoginListener() {
		
		@Override
		public void onLogin(boolean result, int platform, String uniqueId, String originalData) {
			Toast.makeText(activity, "Login result: isSuc=" + result + ", socialType=" + platform + ",openId=" + uniqueId +
				",originalData=" + originalData, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onExtra(int e) {
			Toast.makeText(activity, "onExtra", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onGetUserInfo(String userInfo) {
			Toast.makeText(activity, "UserInfo: " + userInfo, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onGetFirends(String rawFriends) {
			Toast.makeText(activity, "Friends: " + rawFriends, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onShareResult(String raw) {
			Toast.makeText(activity, "Share: " + raw, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onUpdate(boolean isSucc, int socialType, String respStr) {
			Toast.makeText(activity, "onUpdate", Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * 初始化默认使用默认listener
	 * @param activity
	 */
	public LoginController(Activity activity) {
		this(activity, null);
	}
	
	public LoginController(Activity activity, LoginListener listener) {
		this.activity = activity;
		
		// Overwritten with the current time in milliseconds on every construction; nothing in this
		// class reads it afterwards.
		startTime = System.currentTimeMillis();
		
		// A null listener is replaced by the toast-only default, so both this class and the
		// adapter always get a non-null listener.
		if(listener == null) {
			this.listener = defaultListener;
		} else {
			this.listener = listener;
		}

		// First match wins: the first probe class found selects the adapter, and later branches
		// are not tried even if building that adapter fails. Each adapter needs a public
		// (Activity, LoginListener) constructor, because getConstructor only finds public
		// constructors.
		if(Utils.hasClass("com.anzhi.sdk.middle.single.manage.AnzhiSingleSDK")) {
			try {
				platform = (LoginPlatform) Class.forName("com.branozo.onesdk.platform.login.AnzhiPlatform")
						.getConstructor(Activity.class, LoginListener.class)
						.newInstance(this.activity, this.listener);
			} catch(Exception e) {
				// Any reflection failure (adapter class absent, no matching constructor,
				// constructor throwing, wrong type) is only printed, which leaves platform null.
				e.printStackTrace();
			}
		} else if(Utils.hasClass("com.meizu.gamesdk.offline.core.MzGameCenterPlatform")) {
			try {
				platform = (LoginPlatform) Class.forName("com.branozo.onesdk.platform.login.MeizuPlatform")
						.getConstructor(Activity.class, LoginListener.class)
						.newInstance(this.activity, this.listener);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else if(Utils.hasClass("com.qihoo.gamecenter.sdk.matrix.Matrix")) {
			try {
				platform = (LoginPlatform) Class.forName("com.branozo.onesdk.platform.login.QihooPlatform")
						.getConstructor(Activity.class, LoginListener.class)
						.newInstance(this.activity, this.listener);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else if(Utils.hasClass("com.tencent.ysdk.api.YSDKApi")) {
			try {
				platform = (LoginPlatform) Class.forName("com.branozo.onesdk.platform.login.YsdkPlatform")
						.getConstructor(Activity.class, LoginListener.class)
						.newInstance(this.activity, this.listener);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else if(Utils.hasClass("com.tencent.midas.api.APMidasPayAPI")) {
			try {
				platform = (LoginPlatform) Class.forName("com.branozo.onesdk.platform.login.MsdkPlatform")
						.getConstructor(Activity.class, LoginListener.class)
						.newInstance(this.activity, this.listener);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else if(Utils.hasClass("com.sogou.singlegame.sdk.SogouGamePlatform")) {
			try {
				platform = (LoginPlatform) Class.forName("com.branozo.onesdk.platform.login.SogouPlatform")
						.getConstructor(Activity.class, LoginListener.class)
						.newInstance(this.activity, this.listener);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else if(Utils.hasClass("com.huawei.android.hms.agent.HMSAgent")) {
			try {
				platform = (LoginPlatform) Class.forName("com.branozo.onesdk.platform.login.HuaweiPlatform")
						.getConstructor(Activity.class, LoginListener.class)
						.newInstance(this.activity, this.listener);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else if(Utils.hasClass("com.vivo.unionsdk.open.VivoUnionCallback")) {
			try {
				platform = (LoginPlatform) Class.forName("com.branozo.onesdk.platform.login.VivoUnionPlatform")
						.getConstructor(Activity.class, LoginListener.class)
						.newInstance(this.activity, this.listener);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else if(Utils.hasClass("com.branozo.onesdk.platform.login.OppoPlatform")) {
			try {
				platform = (LoginPlatform) Class.forName("com.branozo.onesdk.platform.login.OppoPlatform")
						.getConstructor(Activity.class, LoginListener.class)
						.newInstance(this.activity, this.listener);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else if(Utils.hasClass("com.branozo.onesdk.platform.login.OppoOverseaPlatform")) {
			try {
				platform = (LoginPlatform) Class.forName("com.branozo.onesdk.platform.login.OppoOverseaPlatform")
						.getConstructor(Activity.class, LoginListener.class)
						.newInstance(this.activity, this.listener);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		// Assigned after adapter selection; a later construction replaces it.
		instance = this;
	}
	
	/**
	 * Returns null before any controller has been constructed.
	 */
	public static LoginController getInstance() {
		return instance;
	}
	
	/**
	 * 登陆
	 * @param userInfo user info
	 */
	public void login(String userInfo) {
		// Without an adapter the caller still receives a failed login: onLogin(false, -1, "",
		// tip), with the localized message passed as originalData.
		if(platform == null) {
			String tip = activity.getResources().getString(R.string.onesdk_login_platform_not_found);
			Toast.makeText(activity, tip, Toast.LENGTH_LONG).show();
			listener.onLogin(false, -1, "", tip);
			return;
		}
		
		platform.login(userInfo);
	}

	/**
	 * 登出
	 */
	public void logout() {
		// Unlike login, a missing adapter here only shows the toast; no listener callback is made.
		if(platform == null) {
			String tip = activity.getResources().getString(R.string.onesdk_login_platform_not_found);
			Toast.makeText(activity, tip, Toast.LENGTH_LONG).show();
			return;
		}
		
		platform.logout();
	}
	
	/**
	 * 返回游戏更新状态
	 */
	public void checkUpdate() {
		if(platform != null) {
			platform.checkUpdate();
		}
	}
	
	/**
	 * 开始更新
	 */
	public void startUpdate() {
		if(platform != null) {
			platform.startUpdate();
		}
	}
	
	/**
	 * 更新应用宝版本
	 */
	public void downloadYYB() {
		if(platform != null) {
			platform.downloadYYB();
		}
	}
	
	/**
	 * 退出游戏
	 */
	public boolean exitGame() {
		// Returns false without an adapter; otherwise it returns the adapter's answer, which is
		// false unless the adapter overrides it.
		return platform != null && platform.exitGame();
	}
	
	/**
	 * 上报角色信息
	 */
	public void reportRoleInfo(String roleInfo) {
		if(platform != null) {
			platform.reportRoleInfo(roleInfo);
		}
	}
	
	/**
	 * 显示客服界面
	 */
	public void openBBS() {
		if(platform != null) {
			platform.openBBS();
		}
	}

	/**
	 * init statistic platform
	 */
	public void initStatistic() {
		if(platform != null) {
			platform.initStatistic();
		}
	}

	/**
	 * init push
	 */
	public void initPush() {
		if(platform != null) {
			platform.initPush();
		}
	}

	/**
	 * invite friends
	 */
	public void inviteFriends(String data) {
		if(platform != null) {
			platform.invite(data);
		}
	}

	/**
	 * 获取好友列表
	 */
	public void getFriends() {
		if(platform != null) {
			platform.getFriends();
		}
	}
	
	/**
	 * 是否可以分享
	 */
	public boolean canShare() {
		return platform != null && platform.canShare();
	}
	/**
	 * 分享链接
	 */
	public boolean shareLinkContent(int platform, String title, String summary, String url
			, String imgUrl, WechatListener listener) {
		return shareLinkContent(platform, title, summary, url, imgUrl, listener, false);
	}

	public boolean shareLinkContent(int platform, String title, String summary, String url
			, String imgUrl, WechatListener listener, boolean rebrush) {
		// The int parameter shadows the field, hence this.platform. The 6-argument overload lands
		// here with rebrush set to false.
		return this.platform != null && this.platform.shareLinkContent(platform, title, summary, url, imgUrl, listener, rebrush);
	}

	/**
	 * 分享本地截图
	 */
	public boolean shareImageFile(int platform, String fileName, WechatListener listener) {
		// Calls the adapter's 3-argument overload, which in the base class forwards with rebrush
		// set to false.
		return this.platform != null && this.platform.shareImageFile(platform, fileName, listener);
	}
	
	
	/**
	 * 截图回调
	 */
	public void onCaptureSuccess(String filePath) {
		if(platform != null) {
			platform.onCaptureSuccess(filePath);
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		if(platform != null) {
			// Only landscape maps to true; portrait and undefined orientations are passed as
			// false.
			platform.onConfigurationChanged(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(platform != null) {
			platform.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void showDiffDialog() {
		if (platform != null){
			platform.showDiffDialog();
			Log.e("MsdkPlatform","login controller showDiffDialog");
		}
	}
	
	/*Activity lifecycle*/
	public void onCreate() {
		// Each lifecycle method from here on forwards to the adapter only when one exists.
		if(platform != null) {
			platform.onCreate();
		}
	}

	public void onRestart() {
		if(platform != null) {
			platform.onRestart();
		}
	}
	
	public void onStart() {
		if(platform != null) {
			platform.onStart();
		}
	}
	
	public void onResume() {
		if(platform != null) {
			platform.onResume();
		}
	}
	
	public void onPause() {
		if(platform != null) {
			platform.onPause();
		}
	}
	
	public void onStop() {
		if(platform != null) {
			platform.onStop();
		}
	}
	
	public void onDestroy() {
		if(platform != null) {
			platform.onDestroy();
		}
	}
	
	public void onNewIntent(Intent intent) {
		if(platform != null) {
			platform.onNewIntent(intent);
		}
	}

	public String whereAPKFrom() {
		// Returns an empty string when there is no adapter, the same as the base-class default.
		if (platform != null) {
			return platform.whereAPKFrom();
		} else {
			return "";
		}
	}

	/**
	 * Public static, so the time recorded by the latest construction is visible without an
	 * instance.
	 */
	public static long startTime = 0L;

}
