/*
 * Static helpers give the rest of the program plain strings, ints, booleans and byte arrays for
 * Android device data, intents, audio focus, permissions, image conversion and analytics calls,
 * and send asynchronous results back through the native methods declared at the end. Most methods
 * get the current context from GameActivity.getContext() and, when they need an Activity, return
 * early if it is absent or of another type; work that touches the UI is posted with runOnUiThread.
 * Static state is limited to the audio focus listener and the pending-uninstall flag with its
 * request code. Calls into optional analytics and push classes go through reflection, so a missing
 * class ends in a printed stack trace or, for the push binding, a quiet return.
 */
package com.branozo.monsters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.branozo.onesdk.bi.BIManager;
import com.branozo.onesdk.platform.qrcode.CodeScanListener;
import com.branozo.onesdk.platform.qrcode.QrCodeScanUtil;
import com.branozo.onesdk.utils.AndroidUtil;
import com.branozo.onesdk.utils.ScreenAdaptationUtil;
import com.branozo.onesdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class PlatformInterface {
	/**
	 * Set when an uninstall intent is launched and cleared by uninstallCallback, so only the first
	 * result after a launch is forwarded to native code.
	 */
	private static boolean uninstalling;
	/**
	 * Tags the uninstall intent so uninstallCallback can tell its result apart from other activity
	 * results.
	 */
	private static int UNINSTALL_REQUEST_CODE = 0x5F1;

	/**
	 * ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail; any failure to
	 * start it is swallowed, so the caller gets no signal.
	 */
	public static void sendEmail(String to, String subject, String body){
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"+to));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        try {
            GameActivity.getContext().startActivity(Intent.createChooser(emailIntent, "Contact Us"));
        } catch(Exception e) {
        	
        }
    }
	
	public static String generateUUID() {
		return UUID.randomUUID().toString();
	}

	public static String getDeviceID() {
		return AndroidUtil.getAndroidID(GameActivity.getContext());
	}

	public static String getIMEI() {
		return AndroidUtil.getIMEI(GameActivity.getContext());
	}

	/**
	 * Joins three lookups with commas: the default IMEI, then the ones fetched with index 0 and 1,
	 * always giving two commas even if some values are empty.
	 */
	public static String getIMEIs() {
		String imeis = AndroidUtil.getIMEI(GameActivity.getContext()) + ",";
		imeis += AndroidUtil.getIMEI(GameActivity.getContext(), 0) + ",";
		imeis += AndroidUtil.getIMEI(GameActivity.getContext(), 1);

		return imeis;
	}

	/**
	 * The SIM operator string starts with three country digits, so for "31026" this returns "310";
	 * shorter or empty input gives "".
	 */
	public static String getMCC() {
		String mccMnc = AndroidUtil.getSimOperator(GameActivity.getContext());

		if(!TextUtils.isEmpty(mccMnc) && mccMnc.length() >= 3) {
			return mccMnc.substring(0, 3);
		}

		return "";
	}

	/**
	 * Returns everything after the first three characters, so "31026" gives "26" and a string of
	 * exactly three characters gives "".
	 */
	public static String getMNC() {
		String mccMnc = AndroidUtil.getSimOperator(GameActivity.getContext());

		if(!TextUtils.isEmpty(mccMnc) && mccMnc.length() >= 3) {
			return mccMnc.substring(3);
		}

		return "";
	}

	public static String getICCID() {
		return AndroidUtil.getICCID(GameActivity.getContext());
	}

	public static String getMacAddress() {
		return AndroidUtil.getMacAddress(GameActivity.getContext());
	}

	public static String getMFID() {
		return BIManager.getMfid();
	}

	/**
	 * Remaps the utility's code: 0 becomes 2, 1 stays 1, and any other value becomes 0.
	 */
	public static int getNetworkStatus() {
		int status = AndroidUtil.getNetworkStatus(GameActivity.getContext());

		if(status == 0) {
			return 2;
		} else if(status == 1){
			return 1;
		}

		return 0;
	}

	public static void hideSplash() {
		Context context = GameActivity.getContext();
		if(context != null && context instanceof GameActivity) {
			((GameActivity) context).hideSplash();
		}
	}

	public static boolean isOtherAudioPlaying() {
		AudioManager am = (AudioManager) GameActivity.getContext().getSystemService(Context.AUDIO_SERVICE);

		return am.isMusicActive();
	}

	/**
	 * One listener instance is kept for the whole process because abandonAudioFocus must pass the
	 * same object that was registered.
	 */
	private static AudioManager.OnAudioFocusChangeListener mChangeListener;
	public static void requestAudioFocus() {
		if(mChangeListener == null) {
			mChangeListener = new AudioManager.OnAudioFocusChangeListener(){
				@Override
				public void onAudioFocusChange(int focusChange) {
					// Regaining focus needs no action; only a permanent loss releases the request,
					// and transient losses are ignored.
					if(focusChange == AudioManager.AUDIOFOCUS_GAIN) {

					} else if(focusChange == AudioManager.AUDIOFOCUS_LOSS) {
						AudioManager am = (AudioManager) GameActivity.getContext().getSystemService(Context.AUDIO_SERVICE);
						am.abandonAudioFocus(mChangeListener);
					}
				}
			};
		}
        
		AudioManager am = (AudioManager) GameActivity.getContext().getSystemService(Context.AUDIO_SERVICE);
      
		// Requests long-lived focus for the music stream; the listener is created only on the
		// first call and reused afterwards.
		am.requestAudioFocus(mChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
   	}

   	public static void abandonAudioFocus() {
        AudioManager am = (AudioManager) GameActivity.getContext().getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(mChangeListener);
	}

	public static void setClipboardValue(String value) {
		if(GameActivity.getContext() == null
				|| !(GameActivity.getContext() instanceof Activity)) {
			return;
		}

		AndroidUtil.setClipboardValue((Activity) GameActivity.getContext(), value);
	}

	public static String getClipboardValue() {
		return AndroidUtil.getClipboardValue();
	}

	public static void moreGame() {
		if(GameActivity.getContext() == null
				|| !(GameActivity.getContext() instanceof Activity)) {
			return;
		}

		AndroidUtil.moreGame((Activity) GameActivity.getContext());
	}

	/**
	 * The scan runs on the UI thread; code 1 passes the decoded text to native code, code -1 shows
	 * the result text as a toast, and other codes are ignored.
	 */
	private static void readQRCode() {
		if(GameActivity.getContext() == null
				|| !(GameActivity.getContext() instanceof Activity)) {
			return;
		}

		final Activity activity = (Activity) GameActivity.getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				QrCodeScanUtil.scan(activity, new CodeScanListener() {
					@Override
					public boolean scanComplete(int code, String result) {
						if(code == 1) {
							nativeReadQRCode(result);
						} else if(code == -1) {
							Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
						}
						// Returning true on every code tells the scanner the result has been
						// handled.
						return true;
					}
				});
			}
		});
	}

	public static String getPackagePath() {
		return GameActivity.getContext().getPackageCodePath();
	}

	/**
	 * Input without "://" is treated as a package name and checked directly; anything else is
	 * parsed as a URI and counts as installed when at least one activity can view it.
	 */
	public static boolean isAppInstall(String uri) {
		if(TextUtils.isEmpty(uri)) {
			return false;
		}

		if(uri.indexOf("://") == -1) {
			if(AndroidUtil.isAppInstalled(GameActivity.getContext(), uri)) {
				return true;
			}
			return false;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		if(GameActivity.getContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns false instead of throwing when no activity can open the URI or the context is
	 * unusable.
	 */
	public static boolean openAppUrl(String uri) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			GameActivity.getContext().startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Launches the system uninstall screen and asks for a result so the outcome can be reported
	 * back through uninstallCallback.
	 */
	public static void uninstallApp(final String packageName) {
		if(GameActivity.getContext() == null
				|| !(GameActivity.getContext() instanceof Activity)
				|| TextUtils.isEmpty(packageName)) {
			return;
		}

		final Activity activity = (Activity) GameActivity.getContext();

		activity.runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent("android.intent.action.UNINSTALL_PACKAGE");
				intent.setData(Uri.parse("package:"+packageName));
				intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
				// The flag is set on the UI thread right before launching, so a result that
				// arrives earlier is dropped by uninstallCallback.
				uninstalling = true;
				activity.startActivityForResult(intent, UNINSTALL_REQUEST_CODE);
			}
		});
	}

	/**
	 * The flag is cleared before the request code is compared, so a result with another request
	 * code still ends the pending state without notifying native code.
	 */
	public static void uninstallCallback(int requestCode, int resultCode) {
		if(!uninstalling) {
			return;
		}

		uninstalling = false;
		if(requestCode == UNINSTALL_REQUEST_CODE) {
			// Any result other than RESULT_OK, including the user cancelling, is reported as
			// false.
			if (resultCode == Activity.RESULT_OK) {
				naticeUnistallCallback(true);
			} else {
				naticeUnistallCallback(false);
			}
		}
	}

	/**
	 * The permission prompt is started on the UI thread; the answer comes back later through
	 * requestExternalStoragePermissionCallback.
	 */
	public static void requestExternalStoragePermission() {
		if(GameActivity.getContext() == null
				|| !(GameActivity.getContext() instanceof GameActivity)) {
			return;
		}

		final GameActivity activity = (GameActivity) GameActivity.getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.tryGetExternalStoragePermission();
			}
		});
	}

	public static void requestExternalStoragePermissionCallback(boolean granted) {
		nativeRequestExternalStoragePermissionCallback(granted);
	}

	/**
	 * Returns the public Pictures directory with a trailing slash, or "" when there is no
	 * GameActivity or the storage permission is not granted.
	 */
	public static String getExternalStoragePublicDirectory() {
		if(GameActivity.getContext() != null
				&& GameActivity.getContext() instanceof GameActivity) {
			if(!((GameActivity) GameActivity.getContext()).checkExternalStoragePermission()) {
				return "";
			}

			return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()+"/";
		}
		return "";
	}

	/**
	 * Only the first bufSize bytes are decoded; RGB_565 drops alpha and halves memory per pixel,
	 * and quality 100 keeps the most detail in the JPEG.
	 */
	public static byte[] convert2JPEGBytes(byte[] buf, int bufSize) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bmp = BitmapFactory.decodeByteArray(buf, 0, bufSize, opt);

		// Data that cannot be decoded gives an empty array instead of null.
		if(bmp == null) {
			return new byte[0];
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] res = baos.toByteArray();
		try {
			baos.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	public static void registerNotification(String jsonData) {
		AndroidUtil.registerNotification(GameActivity.getContext(), jsonData);
	}

	public static void cancelNotification(int id) {
		AndroidUtil.cancelNotification(GameActivity.getContext(), id);
	}

	/**
	 * Looks only at the primary ABI: before Lollipop that is Build.CPU_ABI, later the first entry
	 * of SUPPORTED_ABIS; "x86" gives true, any of the three ARM names gives false, and an empty
	 * list gives false.
	 */
	public static boolean isNotArmeabi() {
		String cpuArchs [] = null;

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			cpuArchs = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
		}else{
			cpuArchs = Build.SUPPORTED_ABIS;
		}

		if(null == cpuArchs || cpuArchs.length < 1){
			return false;
		}

		String cpuArch = cpuArchs[0];
		if(!"armeabi-v7a".equals(cpuArch) && !"armeabi".equals(cpuArch) && !"arm64-v8a".equals(cpuArch)) {
			return true;
		}

		return false;
	}

	public static void recordBeforeQuit() {
		BIManager.getInstance().recordSessionLog(false);
	}

	public static void setWechatId(String wechatId) {
		BIManager.getInstance().setStringForKey("onesdk.wechat.id", wechatId);
	}

	public static void setGameUserId(String userId) {
		BIManager.getInstance().setStringForKey("onesdk.game.uid", userId);
	}

	public static void setGameUserLevel(String level) {
		BIManager.getInstance().setStringForKey("onesdk.game.level", level);
	}

	public static void trackAdjustInit(String token ,String bundleId) {
		BIManager.getInstance().recordAdjustInitLog(token, bundleId);
	}

	public static void trackRegisterServiceTime(String serviceName, String remark) {
		BIManager.getInstance().recordRegisterServiceTimeLog(serviceName, remark);
	}

	public static void traceUserInstall(String more) {
		BIManager.getInstance().recordUserIdInstallLog(more);
	}

	/**
	 * True when any of the three ScreenAdaptationUtil support checks passes; the context here
	 * comes from PurchaseActivity, not GameActivity.
	 */
	public static boolean isIphoneX() {
		if(ScreenAdaptationUtil.isHuaweiSupport()
				|| ScreenAdaptationUtil.isOppoSupport(PurchaseActivity.getContext())
				|| ScreenAdaptationUtil.isVivoSupport()) {
			return true;
		}

		return false;
	}

	public static boolean isHideNotch() {
		return ScreenAdaptationUtil.isDisplayNotchStatus(PurchaseActivity.getContext());
	}

	/**
	 * The analytics class is looked up by name, and its static two-argument method is invoked with
	 * true; if the class or method is absent, the exception is printed and nothing is sent.
	 */
	public static void trackRegisterEvent(String platform) {
		try {
			Class<?> clazz = Class.forName("com.ss.android.common.lib.EventUtils");
			Method method = clazz.getMethod("setRegister", new Class[]{String.class, boolean.class});
			method.invoke(null,platform,true);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Expects a JSON object; product_num, pay_channel and is_success use getInt, so a missing or
	 * non-numeric one throws and no event is sent, while the opt fields default to "" or 0.
	 */
	public static void trackPurchaseEvent(String data) {
		try {
			JSONObject jobj = new JSONObject(data);
			String productId = jobj.optString("product_id");
			String productName = jobj.optString("product_name");
			String currency = jobj.optString("currency");
			int productType = jobj.optInt("product_type");
			int productNum = jobj.getInt("product_num");
			int payChannel = jobj.getInt("pay_channel");
			int isSuccess = jobj.getInt("is_success");
			// The cast truncates toward zero, so a real_money of 6.99 is reported as 6.
			int realMoney = (int) jobj.optDouble("real_money");

			Class<?> clazz = Class.forName("com.ss.android.common.lib.EventUtils");
			Method method = clazz.getMethod(
					"setPurchase",
					new Class[]{String.class, String.class, String.class, int.class, String.class, String.class, boolean.class, int.class});
			method.invoke(null,
					String.valueOf(productType),
					productName,
					productId,
					productNum,
					String.valueOf(payChannel),
					currency,
					isSuccess == 1,
					realMoney);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the comma-separated names to PurchaseActivity and joins the denied ones back with
	 * commas; for "a,b" with only "b" denied the result is "b", and with none denied it is "".
	 */
	public static String checkPermission(String data) {
		if(TextUtils.isEmpty(data)) {
			return "";
		}

		String[] permissions = data.split(",");
		// split drops trailing empty strings, so input made only of commas such as ",," gives an
		// empty array and is returned unchanged.
		if(permissions.length == 0) {
			return data;
		}

		List<String> deniedPermissions = PurchaseActivity.checkPermission(Arrays.asList(permissions));

		String result = "";
		for(String p : deniedPermissions) {
			result += p + ",";
		}

		if(result.endsWith(",")) {
			result = result.substring(0, result.length() - 1);
		}

		return result;
	}

	public static void requestPermission(String data) {
		if(TextUtils.isEmpty(data)) {
			return;
		}

		// As in checkPermission, input made only of commas splits to nothing and no request is
		// made.
		String[] permissions = data.split(",");
		if(permissions.length == 0) {
			return;
		}

		PurchaseActivity.requestPermission(Arrays.asList(permissions));
	}

	/**
	 * The requested orientation is applied first; native code is told only for exact landscape or
	 * portrait, so sensor or reverse values change the screen without a callback.
	 */
	public static void setScreenOrientation(int orientation) {
		Context context = GameActivity.getContext();
		if(context == null || !(context instanceof GameActivity)) {
			return;
		}

		GameActivity activity = (GameActivity) context;
		activity.setRequestedOrientation(orientation);

		if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			nativeRotate(true);
		} else if(orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			nativeRotate(false);
		}
	}

	/**
	 * Checks for the push class before using reflection so that builds without it return quietly;
	 * the static method gets the game context and the account string.
	 */
	public static void bindAccountXG(String account) {
		boolean has = Utils.hasClass("com.tencent.android.tpush.XGPushManager");

		if(!has) {
			return;
		}

		try {
			Class<?> clazz = Class.forName("com.tencent.android.tpush.XGPushManager");
			Method method = clazz.getMethod("appendAccount", Context.class, String.class);
			method.invoke(null, GameActivity.getContext(), account);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Native declarations are bound through JNI to a loaded native library; calling one before
	 * that library is loaded throws UnsatisfiedLinkError.
	 */
	private static native void naticeUnistallCallback(boolean result);

	public static native int nativeCurrentPlatform();

	public static native String nativeGetUserId();

	public static native int nativeGetUserLevel();

	public static native void nativeSetWorkId(int id);

    public static native void nativeHandleOpenUrl(String url);

	public static native void nativeRotate(boolean isLandscape);

	public static native void nativePermissionCheckSuccess();

	private static native void nativeReadQRCode(String result);

	public static native void nativeRequestExternalStoragePermissionCallback(boolean granted);

	public static native void nativeRequestPermissionCallback(String data);

	static native boolean nativeWechatAuthCallback(int errorCode, String code, String accessToken,
			String openId, String type);

	static native boolean nativeWechatShareCallback(int errorCode, Object data);
}
