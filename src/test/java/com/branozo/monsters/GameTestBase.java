package com.branozo.monsters;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.branozo.onesdk.bi.BIManager;
import com.branozo.onesdk.platform.login.LoginController;
import com.branozo.onesdk.utils.AndroidUtil;
import com.branozo.onesdk.utils.NetworkVolleyManager;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.games.Games;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;
import com.tapjoy.Tapjoy;

import java.util.function.BooleanSupplier;

import gamelib.GameLibrary;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The game's process outlives a Robolectric test, so its singletons, the engine stand-in and the
 * service stand-ins are put back to a fresh start after each test (Robolectric creates the next
 * test's application before any @Before runs).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    @After
    public void freshProcess() {
        GameLibrary.reset();
        ReflectionHelpers.setStaticField(BIManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BIManager.class, "mfid", "");
        ReflectionHelpers.setStaticField(NetworkVolleyManager.class, "instance", null);
        ReflectionHelpers.setStaticField(GooglePlatformInterface.class, "_instance", null);
        ReflectionHelpers.setStaticField(FacebookManager.class, "_instance", null);
        ReflectionHelpers.setStaticField(PurchaseActivity.class, "_instance", null);
        ReflectionHelpers.setStaticField(GameActivity.class, "hideActionExecuted", false);
        ReflectionHelpers.setStaticField(PlatformInterface.class, "uninstalling", false);
        ReflectionHelpers.setStaticField(LoginController.class, "instance", null);
        ReflectionHelpers.setStaticField(AndroidUtil.class, "clipboardValue", "");
        ReflectionHelpers.setStaticField(Cocos2dxActivity.class, "sContext", null);
        ReflectionHelpers.setStaticField(Cocos2dxGLSurfaceView.class, "sInstance", null);
        Games.reset();
        AppEventsLogger.reset();
        FirebaseAnalytics.reset();
        IronSource.reset();
        Tapjoy.reset();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the device would while network or worker threads answer. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            idle();
        }
    }
}
