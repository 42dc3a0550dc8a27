/*
 * Bridges the game engine's activity to login, in-app purchase, permission and optional
 * advertisement services. Static methods such as login or startPurchase forward to the single
 * stored instance. Its private counterparts post the work to a Handler so it runs on the UI
 * thread. Results come back through listener objects, which turn them into JSON strings or int
 * codes and call native methods. The advertisement controller is loaded by reflection and reached
 * only through a dynamic proxy listener, so every ad call is skipped while it is null. Each
 * lifecycle callback is forwarded to the purchase and login controllers, then to the ad
 * controller.
 */
package com.branozo.monsters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.branozo.onesdk.PlatformEnum;
import com.branozo.onesdk.platform.login.LoginController;
import com.branozo.onesdk.platform.login.LoginListener;
import com.branozo.onesdk.platform.permission.PermissionHelper;
import com.branozo.onesdk.platform.permission.RequestPermissionListener;
import com.branozo.onesdk.platform.wechat.WechatListener;
import com.branozo.onesdk.platform.wechat.WechatUtil;
import com.branozo.onesdk.purchase.PurchaseController;
import com.branozo.onesdk.purchase.PurchaseInitState;
import com.branozo.onesdk.purchase.PurchaseListener;
import com.branozo.onesdk.purchase.PurchaseResult;
import com.branozo.onesdk.utils.AndroidUtil;
import com.branozo.onesdk.utils.Utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class PurchaseActivity extends Cocos2dxActivity {
	
	/**
	 * Set in onCreate and read by every static entry point; while it is null those entry points do
	 * nothing or return their default value.
	 */
	private static PurchaseActivity _instance;
	private Handler _handler;
	private LoginController _loginController;
	private PurchaseController _iapController;
	private PermissionHelper _permissionHelper;
	
	/**
	 * Stays null when the ad classes are absent or its constructor throws, and every ad call
	 * checks it first; methods on it are looked up through _adControllerCls.
	 */
	private Object _advertisementController = null;
	private Class<?> _adControllerCls;

	/**
	 * Receives results from _iapController and forwards each one unchanged to a native method,
	 * except the init state, which is mapped to an int code below.
	 */
	protected PurchaseListener _purchaseListener = new PurchaseListener() {

		@Override
		public void initComplete(PlatformEnum platform, PurchaseInitState result) {
			// Starts at 0, so InitedSuccess gives 1, InitedFail gives -1, and any other state is
			// sent as 0.
			int initResult = 0;
			if (result == PurchaseInitState.InitedSuccess) {
				initResult = 1;
			} else if (result == PurchaseInitState.InitedFail) {
				initResult = -1;
			}
			// The channel goes in the first argument and the mapped code in the second.
			PurchaseActivity.onInitComplete(platform.getChannel(), initResult);
		}

		@Override
		public void updateProducts(String products) {
			PurchaseActivity.onUpdateProducts(products);
		}

		@Override
		public void payComplete(PurchaseResult data) {
			PurchaseActivity.onPurchaseComplete(data.getJsonData());
		}
	};
	
	/**
	 * Builds {"requestCode":…,"resultMsg":…} and sends it to the native side; if building the JSON
	 * throws, data stays empty and is still sent.
	 */
	private RequestPermissionListener _requestPermissionListener = new RequestPermissionListener() {
		@Override
		public void requestComplete(int code, String msg) {
			Log.i("PurchaseActivity", "code:" + code + ". " + msg);
			String data = "";
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("requestCode", code);
				jsonObject.put("resultMsg", msg);
				data = jsonObject.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			PlatformInterface.nativeRequestPermissionCallback(data);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stored before the controllers below exist, so the static entry points resolve to this
		// activity from now on.
		_instance = this;
		
		// Created on the thread running onCreate, which is the UI thread, so every runnable posted
		// through it runs there, whatever thread calls the static entry points.
		_handler = new Handler();
		
		_permissionHelper = new PermissionHelper(this, _requestPermissionListener);
		// The purchase controller gets its onCreate right after construction, before the login
		// controller is built.
		_iapController = new PurchaseController(this, _purchaseListener);
		_iapController.onCreate();
		// Only onLogin, onGetUserInfo and onGetFirends forward results; the other callbacks are
		// left empty.
		_loginController = new LoginController(this, new LoginListener() {	
			@Override
			public void onUpdate(boolean forceUpdate, int action, String url) {
			}
			
			@Override
			public void onShareResult(String extra) {
			}
			
			@Override
			public void onLogin(boolean success, int channel, String uid, String jsonData) {
				PurchaseActivity.nativeLoginComplete(success, channel, uid, jsonData);
			}
			
			@Override
			public void onGetUserInfo(String jsonData) {
				// For this one package name, the user info is saved as two engine key values
				// instead of being sent to native code; optString yields an empty string for a
				// missing key, and a parse failure only prints the trace.
				if ("com.mf.monsterblast.huawei".equals(getPackageName())) {
					try {
						JSONObject jsonObject = new JSONObject(jsonData);
						String id = jsonObject.optString("id");
						String name = jsonObject.optString("name");
						
						Cocos2dxHelper.setStringForKey("HuaWeiUid", id);
						Cocos2dxHelper.setStringForKey("HuaWeiUname", name);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					PurchaseActivity.nativeGetUserInfo(jsonData);
				}
				
			}
			
			@Override
			public void onGetFirends(String jsonData) {
				PurchaseActivity.nativeGetFriends(jsonData);
			}

			@Override
			public void onExtra(int action) {

			}
		});
		
		// For these two package names a guest login starts before the login controller's onCreate
		// is forwarded.
		if ("com.mf.monsterblast.tencent".equals(getPackageName()) || "com.tencent.tmgp.monsterblastml".equals(getPackageName())) {
			_loginController.login("guest");
		}
		
		_loginController.onCreate();
		
		// Auth and share results are forwarded unchanged to PlatformInterface; the login
		// controller is handed over as well.
		WechatUtil.regToWx(this, new WechatListener() {	
			@Override
			public void onAuthCallback(int errCode, String errMsg, String code,
					String state, String appid) {
				PlatformInterface.nativeWechatAuthCallback(errCode, errMsg, code, state, appid);
			}
			
			@Override
			public void onShareCallback(int errCode, Object localData) {
				PlatformInterface.nativeWechatShareCallback(errCode, localData);
			}

			
		}, _loginController);

		// Runs last, after the purchase and login controllers exist.
		setAdController();
	}

	/**
	 * Loads the ad controller by class name so the activity still runs without it: if the class is
	 * missing, the method returns early and the field stays null. The listener interface is also
	 * loaded by name and implemented with a dynamic proxy, since it cannot be referenced directly.
	 */
	private void setAdController() {
		if (!Utils.hasClass("com.branozo.onesdk.platform.ads.AdvertisementController")) {
			return;
		}


		try {
			_adControllerCls = Class.forName("com.branozo.onesdk.platform.ads.AdvertisementController");
			final Class listenerCls = Class.forName("com.branozo.onesdk.platform.ads.AdvertisementListener");
			// The handler tells listener methods apart by name and reads their arguments by
			// position. A name not matched below falls through and returns null. Any exception,
			// such as a cast on an unexpected argument type, is swallowed by the outer catch.
			Object listenerProxy = Proxy.newProxyInstance(listenerCls.getClassLoader(), new Class[] { listenerCls }, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					try {
						if (method.getName().equals("onInitResult")) {
							// onInitResult arrives as (result, platform).
							boolean mResult = (Boolean) args[0];
							String mPlatform = (String) args[1];
							Log.i("advertisement", "init platform:" + mPlatform + ", result:" + mResult);
							String data = "";
							try {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("platform", mPlatform);
								jsonObject.put("result", mResult);
								data = jsonObject.toString();
								PurchaseActivity.onInitAdvertisementComplete(data);
							} catch (Exception e) {
								// Fallback if JSON building throws: the text is assembled by hand
								// with every value quoted, so platform "a" and result true give
								// {"platform":"a","result":"true"}, where result is a string
								// rather than a boolean.
								data = "{\"platform\":\"" + mPlatform + "\",\"result\":\"" + mResult + "\"}";
								PurchaseActivity.onInitAdvertisementComplete(data);
							}
							
						} else if (method.getName().equals("onLoadResult")) {
							// onLoadResult arrives as (result, isRewardAd, platform, message) in
							// that order.
							boolean mResult = (Boolean) args[0];
							boolean isRewardAd = (Boolean) args[1];
							String mPlatform = (String) args[2];
							String msg = (String) args[3];
							Log.i("advertisement", "load platform:" + mPlatform + ", result:" + mResult + ", isRewardAd:" + isRewardAd + ", msg:" + msg);
							String data = "";
							try {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("platform", mPlatform);
								jsonObject.put("result", mResult);
								jsonObject.put("isRewardAd", isRewardAd);
								jsonObject.put("errorMsg", msg);
								data = jsonObject.toString();
								PurchaseActivity.onLoadAdvertisementResult(data);
							}catch (Exception e) {
								data = "{\"platform\":\"" + mPlatform + "\",\"isRewardAd\":\"" + isRewardAd + 
										"\",\"result\":\"" + mResult + "\",\"errorMsg\":\"" + msg + "\"}";
								PurchaseActivity.onLoadAdvertisementResult(data);
							}
						} else if (method.getName().equals("onShowResult")) {
							boolean mResult = (Boolean) args[0];
							boolean isRewardAd = (Boolean) args[1];
							String mPlatform = (String) args[2];
							String msg = "";
							// The message is optional here; with only three arguments, errorMsg is
							// sent as an empty string.
							if (args.length >= 4) {
								msg = (String) args[3];
							}
							Log.i("advertisement", "show platform:" + mPlatform + ", result:" + mResult);
							String data = "";
							try {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("platform", mPlatform);
								jsonObject.put("result", mResult);
								jsonObject.put("isRewardAd", isRewardAd);
								jsonObject.put("errorMsg", msg);
								data = jsonObject.toString();
								PurchaseActivity.onShowAdvertisementResult(data);
							} catch (Exception e) {
								data = "{\"platform\":\"" + mPlatform + "\",\"isRewardAd\":\"" + isRewardAd + 
										"\",\"result\":\"" + mResult + "\",\"errorMsg\":\"" + msg + "\"}";
								PurchaseActivity.onShowAdvertisementResult(data);
							}
						} else if (method.getName().equals("onAdReward")) {
							// onAdReward arrives as (item, amount, platform); amount goes into the
							// JSON as a number but is quoted in the fallback text.
							String rewardItem = (String) args[0];
							int amount = (Integer) args[1];
							String mPlatform = (String) args[2];
							Log.i("advertisement", "adreward platform:" + mPlatform + ", rewardItem:" + rewardItem 
									+ ", amount:" + amount);
							String data = "";
							try {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("platform", mPlatform);
								jsonObject.put("rewardItem", rewardItem);
								jsonObject.put("amount", amount);
								data = jsonObject.toString();
								PurchaseActivity.onRewardAdvertisement(data);
							} catch (Exception e) {
								data = "{\"platform\":\"" + mPlatform + "\",\"rewardItem\":\"" + rewardItem + 
										"\",\"amount\":\"" + amount + "\"}";
								PurchaseActivity.onRewardAdvertisement(data);
							}
						}
					} catch (Exception e) {
						
					}
					return null;
				}
			});

			// The constructor must take (Activity, listener). The field is assigned only if that
			// succeeds, and then onCreate is invoked by name.
			_advertisementController = _adControllerCls.getConstructor(Activity.class, listenerCls).newInstance(this, listenerProxy);
			_adControllerCls.getMethod("onCreate").invoke(_advertisementController);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every lifecycle callback here follows one pattern. Super runs first, then the purchase and
	 * login controllers. Last comes the ad controller, called by reflection with any failure
	 * ignored; its method is looked up again on each call.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		_iapController.onPause();	
		_loginController.onPause();
		if (_advertisementController != null) {
			try {
				_adControllerCls.getMethod("onPause").invoke(_advertisementController);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		_iapController.onStart();
		_loginController.onStart();
		if (_advertisementController != null) {
			try {
				_adControllerCls.getMethod("onStart").invoke(_advertisementController);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		_iapController.onStop();
		_loginController.onStop();
		if (_advertisementController != null) {
			try {
				_adControllerCls.getMethod("onStop").invoke(_advertisementController);
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		_iapController.onRestart();
		_loginController.onRestart();
		if (_advertisementController != null) {
			try {
				_adControllerCls.getMethod("onRestart").invoke(_advertisementController);
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		_iapController.onResume();
		_loginController.onResume();
		if (_advertisementController != null) {
			try {
				_adControllerCls.getMethod("onResume").invoke(_advertisementController);
			} catch (Exception e) {
			}
		}
        // Runs after all controllers have been resumed.
        AndroidUtil.setClipboardValueOnResume(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The same result is offered to the permission, purchase and login controllers, in that
		// order.
		_permissionHelper.onActivityResult(requestCode,resultCode,data);
		_iapController.onActivityResult(requestCode, resultCode, data);
		_loginController.onActivityResult(requestCode, resultCode, data);
		if (_advertisementController != null) {
			try {
				_adControllerCls.getMethod("onActivityResult").invoke(_advertisementController);
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		_iapController.onNewIntent(intent);
		_loginController.onNewIntent(intent);
		if (_advertisementController != null) {
			try {
				_adControllerCls.getMethod("onNewIntent", Intent.class).invoke(_advertisementController, intent);
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		_iapController.onConfigurationChanged(newConfig);
		_loginController.onConfigurationChanged(newConfig);
		if (_advertisementController != null) {
			try {
				_adControllerCls.getMethod("onConfigurationChanged", Configuration.class).invoke(_advertisementController, newConfig);
			} catch (Exception e) {
			}
		}
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        _iapController.onDestroy();
		try {
			// Only the login controller's onDestroy is guarded; an exception from it is discarded
			// so the ad controller still receives onDestroy.
			_loginController.onDestroy();
		}catch (Exception e) {

		}
		if (_advertisementController != null) {
			try {
				_adControllerCls.getMethod("onDestroy").invoke(_advertisementController);
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The helper was built with _requestPermissionListener, which reports the outcome to
		// native code.
		_permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

    /**
     * Private counterparts of the static entry points. Each captures its arguments in a runnable
     * posted to _handler, so the controller call runs later on the UI thread and the caller
     * returns at once.
     */
    private void _login(final String authType) {
    	_handler.post(new Runnable() {
			@Override
			public void run() {
				_loginController.login(authType);
			}		
		});
    }
    
    private void _logout() {
    	_handler.post(new Runnable() {
			@Override
			public void run() {
				_loginController.logout();
			}		
		});
    }

	private void _init(final String initValue) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_iapController.initIAPs(initValue);
			}
		});
	}
	
	
    protected void _purchase(final String productInfoData) {
    	// Unlike the other posts, the purchase waits 100 ms before running.
    	_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				_iapController.purchase(productInfoData);
			}
		}, 100);
    }
    
    private void _finish(final String finishParameter) {
    	_handler.post(new Runnable() {
			@Override
			public void run() {
				_iapController.finish(finishParameter);
			}
		});
    }
    
    private void _restore() {
    	_handler.post(new Runnable() {
			@Override
			public void run() {
				_iapController.restore();
			}
		});
    }
    
    private void _initAdvertisementPlatform(final String param) {
    	_handler.post(new Runnable() {
			@Override
			public void run() {
				if (_advertisementController != null) {
					try {
						// Each ad request is posted and skipped if no ad controller was created; a
						// reflection failure only prints the trace.
						_adControllerCls.getMethod("initAds", String.class).invoke(_advertisementController, param);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
    }
    
    private void _loadAdvertisementPlatform(final String param) {
    	_handler.post(new Runnable() {
			@Override
			public void run() {
				if (_advertisementController != null) {
					try {
						_adControllerCls.getMethod("loadAds", String.class).invoke(_advertisementController, param);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
    }
    
    private void _showAdvertisementPlatform(final boolean isReward, final String jsondata) {
    	_handler.post(new Runnable() {
			@Override
			public void run() {
				if (_advertisementController != null) {
					try {
						// showAds is looked up with a primitive boolean parameter, and invoke
						// unboxes isReward to match it.
						_adControllerCls.getMethod("showAds", boolean.class, String.class).invoke(_advertisementController ,isReward, jsondata);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
    }
    
    /**
     * Not posted: runs on the caller's thread and returns the ad controller's answer directly, or
     * an empty string when there is no ad controller or the call throws.
     */
    private String _isAdvertisementReady(final boolean isReward, final String platform) {
		if (_advertisementController != null) {
			try {
				return (String) _adControllerCls.getMethod("isAdReady", boolean.class, String.class)
						.invoke(_advertisementController ,isReward, platform);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return "";
    }
    
    /**
     * Returns an empty string when the login controller is not set.
     */
    private String _whereAPKForm() {
    	if (_loginController != null) {
    		return _loginController.whereAPKFrom();
    	}
    	return "";
    }
    
    /**
     * Runs synchronously; without a helper, the input list is returned unchanged.
     */
    private List<String> _checkPermission(final List<String> permissionList) {
    	if (_permissionHelper != null) {
    		return _permissionHelper.checkPermission(permissionList);
    	}
    	return permissionList;
    }
    
    private void _requestPermission(final List<String> permissionList) {
    	// Does nothing if either the helper or the handler is missing.
    	if (_permissionHelper != null && _handler != null) {
    		_handler.post(new Runnable() {
    			@Override
    			public void run() {
    				_permissionHelper.requestPermission(permissionList);
    			}
    		});
    	}
    }

    private void _openBBS() {
    	if (_loginController != null && _handler != null) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					_loginController.openBBS();
				}
			});
		}
	}

    /**
     * Static entry points: each forwards to the stored instance and does nothing, or returns a
     * default, when there is none.
     */
    public static void login(final String authType) {
    	if (_instance != null) {
    		_instance._login(authType);
    	}
    }
    
    public static void logout() {
    	if (_instance != null) {
    		_instance._logout();
    	}
    }

	public static void initPurchase(final String initValue) {
		if (_instance != null) {
			_instance._init(initValue);
		}
	}
    
    public static void startPurchase(final String productInfoData) {
    	if (_instance != null) {
			_instance._purchase(productInfoData);
		}
    }

	public static void finishPurchase(final String finishParameter) {
    	if (_instance != null) {
			_instance._finish(finishParameter);
		}
    }
    
    public static void restorePurchase() {
    	if (_instance != null) {
			_instance._restore();
		}
    }

	public static void initAdvertisement(final String param) {
		if (_instance != null) {
			_instance._initAdvertisementPlatform(param);
		}
    }

	public static void loadAdvertisement(final String param) {
		if (_instance != null) {
			_instance._loadAdvertisementPlatform(param);
		}
	}

	public static void showAdvertisement(final boolean isReward, final String jsondata) {
		if (_instance != null) {
			_instance._showAdvertisementPlatform(isReward, jsondata);
		}
	}

	public static String isAdvertisementReady(final boolean isReward, final String platform) {
		if (_instance != null) {
			return _instance._isAdvertisementReady(isReward,platform);
		}
    	return "";
    }
    
    public static String whereAPKForm() {
		if (_instance != null) {
			return _instance._whereAPKForm();
		}
    	return "";
    }
    
    public static List<String> checkPermission(final List<String> permissionList) {
    	if (_instance != null) {
    		return _instance._checkPermission(permissionList);
    	}
		return permissionList;
    }
    
    public static void requestPermission(final List<String> permissionList) {
    	if (_instance != null) {
    		_instance._requestPermission(permissionList);
    	}
	}
    
    /**
     * The login controller is asked first, and the purchase controller only if that returns false,
     * so true from either one is the result.
     */
    private boolean _exitGame() {
    	boolean result = _loginController.exitGame();
		if (!result) {
			result = _iapController.exitGame();
		}
		return result;
    }
    
    public static boolean exitGame() {
    	if (_instance != null) {
    		return _instance._exitGame();
    	}
    	return false;
    }

	public static void openBBS() {
		if (_instance != null) {
			_instance._openBBS();
		}
	}
    
    // callback
	static native void nativeLoginComplete(boolean result, int channel, String uid, String token);
    static native void nativeGetUserInfo(String jsonData);
    static native void nativeGetFriends(String jsonData);

	/**
	 * Called by _purchaseListener with the channel and mapped init code, the product list string,
	 * and the purchase result JSON.
	 */
	static native void onInitComplete(int channel, int initResult);
	static native void onUpdateProducts(String productList);
	static native void onPurchaseComplete(String purchaseResult);
	
	/**
	 * Private, so only the ad proxy handler in this class calls them; each receives one JSON
	 * string.
	 */
	private static native void onInitAdvertisementComplete(String data);
	private static native void onLoadAdvertisementResult(String data);
	private static native void onShowAdvertisementResult(String data);
	private static native void onRewardAdvertisement(String data);
    
}
