// Stand-in for the Tapjoy SDK's static entry point: connect always succeeds, placements always
// fill, and a virtual-currency balance that starts at 0 and grows only through
// earnCurrencyForTest. Every callback is posted to the main looper after the call returns.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {
    private static final String TAG = "Tapjoy";
    /** Name of the virtual currency in every currency answer. */
    public static final String CURRENCY_NAME = "coins";

    private static boolean sConnected;
    private static int sBalance;
    private static TJEarnedCurrencyListener sEarnedCurrencyListener;

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags,
                               TJConnectListener listener) {
        Log.i(TAG, "connect: " + sdkKey + " " + flags);
        post(() -> {
            sConnected = true;
            listener.onConnectSuccess();
        });
    }

    public static boolean isConnected() {
        return sConnected;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        Log.i(TAG, "getPlacement: " + name);
        return new TJPlacement(name, listener);
    }

    public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
        sEarnedCurrencyListener = listener;
    }

    /** Answers the current balance. */
    public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        Log.i(TAG, "getCurrencyBalance");
        post(() -> listener.onGetCurrencyBalanceResponse(CURRENCY_NAME, sBalance));
    }

    /** Subtracts amount and answers the new balance, or fails when the balance is too low. */
    public static void spendCurrency(int amount, TJSpendCurrencyListener listener) {
        Log.i(TAG, "spendCurrency: " + amount);
        post(() -> {
            if (amount > sBalance) {
                listener.onSpendCurrencyResponseFailure("Balance too low: " + sBalance);
                return;
            }
            sBalance -= amount;
            listener.onSpendCurrencyResponse(CURRENCY_NAME, sBalance);
        });
    }

    public static void onActivityStart(Activity activity) {
        Log.i(TAG, "onActivityStart");
    }

    public static void onActivityStop(Activity activity) {
        Log.i(TAG, "onActivityStop");
    }

    /**
     * Test control, standing in for the user completing an offer: adds amount to the balance
     * and tells the earned-currency listener, if one is set.
     */
    public static void earnCurrencyForTest(int amount) {
        Log.i(TAG, "earnCurrencyForTest: " + amount);
        sBalance += amount;
        post(() -> {
            if (sEarnedCurrencyListener != null)
                sEarnedCurrencyListener.onEarnedCurrency(CURRENCY_NAME, amount);
        });
    }

    /** For tests: disconnected, balance 0, no listener. */
    public static void reset() {
        sConnected = false;
        sBalance = 0;
        sEarnedCurrencyListener = null;
    }
}
