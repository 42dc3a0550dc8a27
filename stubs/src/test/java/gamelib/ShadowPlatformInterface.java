/*
 * Stand-in for the game's native library: receives PlatformInterface's JNI methods (see GameLibrary).
 */
package gamelib;

import com.branozo.monsters.PlatformInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PlatformInterface.class)
public class ShadowPlatformInterface {
    @Implementation
    protected static void naticeUnistallCallback(boolean result) {
        GameLibrary.record("naticeUnistallCallback", result);
    }

    @Implementation
    protected static int nativeCurrentPlatform() {
        return GameLibrary.currentPlatform();
    }

    @Implementation
    protected static String nativeGetUserId() {
        return GameLibrary.userId();
    }

    @Implementation
    protected static int nativeGetUserLevel() {
        return GameLibrary.userLevel();
    }

    @Implementation
    protected static void nativeSetWorkId(int id) {
        GameLibrary.record("nativeSetWorkId", id);
    }

    @Implementation
    protected static void nativeHandleOpenUrl(String url) {
        GameLibrary.record("nativeHandleOpenUrl", url);
    }

    @Implementation
    protected static void nativeRotate(boolean isLandscape) {
        GameLibrary.record("nativeRotate", isLandscape);
    }

    @Implementation
    protected static void nativePermissionCheckSuccess() {
        GameLibrary.record("nativePermissionCheckSuccess");
    }

    @Implementation
    protected static void nativeReadQRCode(String result) {
        GameLibrary.record("nativeReadQRCode", result);
    }

    @Implementation
    protected static void nativeRequestExternalStoragePermissionCallback(boolean granted) {
        GameLibrary.record("nativeRequestExternalStoragePermissionCallback", granted);
    }

    @Implementation
    protected static void nativeRequestPermissionCallback(String data) {
        GameLibrary.record("nativeRequestPermissionCallback", data);
    }

    @Implementation
    protected static boolean nativeWechatAuthCallback(int errorCode, String code, String accessToken, String openId, String type) {
        GameLibrary.record("nativeWechatAuthCallback", errorCode, code, accessToken, openId, type);
        return true;
    }

    @Implementation
    protected static boolean nativeWechatShareCallback(int errorCode, Object data) {
        GameLibrary.record("nativeWechatShareCallback", errorCode, data);
        return true;
    }
}
