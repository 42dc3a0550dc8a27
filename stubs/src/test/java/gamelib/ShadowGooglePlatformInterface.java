/*
 * Stand-in for the game's native library: receives GooglePlatformInterface's JNI methods (see
 * GameLibrary).
 */
package gamelib;

import com.branozo.monsters.GooglePlatformInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlatformInterface.class)
public class ShadowGooglePlatformInterface {
    @Implementation
    protected static void nativeAdvertisingIdGot(String advertisingId) {
        GameLibrary.record("nativeAdvertisingIdGot", advertisingId);
    }

    @Implementation
    protected static void nativeConnectCallback(boolean success, String data) {
        GameLibrary.record("nativeConnectCallback", success, data);
    }

    @Implementation
    protected static void nativeAchievementUpdate(String data) {
        GameLibrary.record("nativeAchievementUpdate", data);
    }
}
