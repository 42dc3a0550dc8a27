/*
 * Stand-in for the game's native library: receives GameActivity's JNI method (see GameLibrary).
 */
package gamelib;

import com.branozo.monsters.GameActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowPurchaseActivity {
    @Implementation
    protected void nativePermissionCheckSuccess() {
        GameLibrary.record("nativePermissionCheckSuccess");
    }
}
