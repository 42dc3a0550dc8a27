/*
 * Base class for platform purchase wrappers. It holds the activity, listener, current order fields
 * and init state, and supplies empty lifecycle hooks for subclasses to override. setPurchase
 * records an order and sets _purchasing. While that flag is set, onResume schedules a delayed
 * check that reports a timeout failure, and onPause cancels it. getPurchaseResult builds result
 * objects and, for a final state, clears the flag and any pending callbacks, which ends the
 * timeout.
 */
package com.branozo.onesdk.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.branozo.onesdk.PlatformEnum;
import com.branozo.onesdk.R;
import com.branozo.onesdk.bi.BIManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IAPWrapper {
	protected static String UNHANDLE_CALLBACK_CODE = "-33333";
	protected static int PURCHASING_DELAY_MILLISECONDS = 3000;

	protected PurchaseInitState _initState = PurchaseInitState.UnInited;
	protected Activity _activity = null;
	protected PurchaseListener _listener = null;
	protected String _notifyUrl = null;
	protected String _price = "30.0";
	protected Handler _handler = null;

	protected PlatformEnum _platform;// 平台
	protected String _productId;// 产品ID
	protected String _productName;// 产品名称
	protected String _orderId;// 游戏订单号
	protected String _payload;
	protected String _userId;// 游戏人物ID
	protected String _level;// 游戏人物等级
	protected String _branch;

	protected boolean _purchasing = false;

	IAPWrapper(Activity activity, PurchaseListener listener) {
		this._activity = activity;
		this._listener = listener;
		// new Handler() binds to the calling thread's Looper, so the constructor must run on a
		// thread that has one.
		this._handler = new Handler();
	}

	protected abstract void init(String... parameters);

	protected abstract void purchase(String productId, String productName, String price, String orderId, String payload, String userId);

	protected void finish(String parameter) {
		return;
	}

	protected void restore() {
		return;
	}

	protected boolean isInited() {
		return _initState == PurchaseInitState.InitedSuccess;
	}

	protected void onCreate() {
		return;
	}

	protected void onDestroy() {
		return;
	}

	protected void onResume() {
		// Once the activity resumes during a purchase, it waits PURCHASING_DELAY_MILLISECONDS. If
		// no final result has cleared _purchasing by then, a timeout Fail is reported.
		if (_purchasing) {
			this._handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!_purchasing) {
						return;
					}
					checkOrderAndReturnResult();
				}
			}, PURCHASING_DELAY_MILLISECONDS);
		}
	}

	protected void onPause() {
		// Removes every pending callback on this handler, including the timeout check.
		this._handler.removeCallbacksAndMessages(null);
	}

	protected void onRestart() {
		return;
	}

	protected void onStart() {
		return;
	}

	protected void onStop() {
		return;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		return;
	}

	protected void onNewIntent(Intent intent) {
		return;
	}

	protected void onConfigurationChanged(boolean isLandscape) {
		return;
	}

	protected void onWindowFocusChanged(boolean hasFocus) {
		return;
	}

	protected void onDelegate(Intent intent, Activity activity) {
		return;
	}

	protected void jumpGameCentter() {
		return;
	}

	protected boolean exitGame() {
		return false;
	}

	protected void checkOrderAndReturnResult() {
		// Reports Fail with the timeout message. Going through getPurchaseResult also ends the
		// purchasing state.
		PurchaseResult r = getPurchaseResult(PurchaseState.Fail, _productId, _orderId);
		r.setReason(_activity.getString(R.string.onesdk_error_time_out_error));
		_listener.payComplete(r);
	}

	protected void checkOrderAndReturnResult(PurchaseResult purchaseResult) {
		_listener.payComplete(purchaseResult);
	}

	protected void setPurchase(String productId, String productName, String price, String orderId, String payload, String userId,
							   String level, String branch) {
		this._productId = productId;
		this._productName = productName;
		this._price = price;
		this._orderId = orderId;
		this._payload = payload;
		this._userId = userId;
		this._level = level;
		this._branch = branch;

		// Marks a purchase as in progress, arming the onResume timeout.
		this._purchasing = true;
	}

	protected PurchaseResult getPurchaseResult(PurchaseState state, String productId) {
		return getPurchaseResult(state, productId, "");
	}

	protected PurchaseResult getPurchaseResult(PurchaseState state, String productId, String orderId) {
		return getPurchaseResult(state, productId, orderId, "");
	}

	protected PurchaseResult getPurchaseResult(PurchaseState state, String productId, String orderId, String data) {
		PurchaseResult r = new PurchaseResult(_platform, state);
		r.setProductId(productId);
		r.setOrderId(orderId);
		r.setOriginalData(data);
		r.setPackageName(_activity.getPackageName());
		// Start and Purchasing leave the flag and callbacks alone, and any other state ends the
		// purchase.
		if (!PurchaseState.Start.equals(state) && !PurchaseState.Purchasing.equals(state)) {
			_purchasing = false;
			this._handler.removeCallbacksAndMessages(null);
		}
		return r;
	}

	protected void sendPurchaseLog() {
		// Logs the stored _price as CNY with no platform order id.
		sendPurchaseLog("", "CNY", this._price);
	}

	protected void sendPurchaseLog(String platformOrderId, String currency, String revenue) {
		// Uses the order fields saved by the last setPurchase, so it logs that order's values.
		JSONObject purchaseLog = new JSONObject();
		try {
			purchaseLog.put("userid", _userId);
			purchaseLog.put("level", _level);
			purchaseLog.put("branch", _branch);

			purchaseLog.put("currency", currency);
			purchaseLog.put("revenue", revenue);
			purchaseLog.put("amount", 1);

			purchaseLog.put("order_id", _orderId);
			purchaseLog.put("platform_order_id", platformOrderId);
			purchaseLog.put("purchase_channel", _platform.getChannel());

			purchaseLog.put("itemid", _productId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		BIManager.getInstance().recordPurchaseLog(purchaseLog);
	}

}
