/*
 * Stand-in for the game's native library: receives PurchaseActivity's JNI methods (see GameLibrary).
 * It extends ShadowActivity because Robolectric gives every PurchaseActivity this shadow.
 */
package gamelib;

import com.branozo.monsters.PurchaseActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(PurchaseActivity.class)
public class ShadowPurchaseActivity extends ShadowActivity {
    @Implementation
    protected static void nativeLoginComplete(boolean result, int rtnCode, String uid, String token) {
        GameLibrary.record("nativeLoginComplete", result, rtnCode, uid, token);
    }

    @Implementation
    protected static void nativeGetUserInfo(String jsonData) {
        GameLibrary.record("nativeGetUserInfo", jsonData);
    }

    @Implementation
    protected static void nativeGetFriends(String jsonData) {
        GameLibrary.record("nativeGetFriends", jsonData);
    }

    @Implementation
    protected static void onInitComplete(int result, int state) {
        GameLibrary.record("onInitComplete", result, state);
    }

    @Implementation
    protected static void onUpdateProducts(String productList) {
        GameLibrary.record("onUpdateProducts", productList);
    }

    @Implementation
    protected static void onPurchaseComplete(String purchaseResult) {
        GameLibrary.record("onPurchaseComplete", purchaseResult);
    }

    @Implementation
    protected static void onInitAdvertisementComplete(String data) {
        GameLibrary.record("onInitAdvertisementComplete", data);
    }

    @Implementation
    protected static void onLoadAdvertisementResult(String data) {
        GameLibrary.record("onLoadAdvertisementResult", data);
    }

    @Implementation
    protected static void onShowAdvertisementResult(String data) {
        GameLibrary.record("onShowAdvertisementResult", data);
    }

    @Implementation
    protected static void onRewardAdvertisement(String data) {
        GameLibrary.record("onRewardAdvertisement", data);
    }
}
