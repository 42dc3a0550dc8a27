/*
 * Robolectric tests that drive the ad flow through PurchaseActivity's static entry points and
 * check the payloads the game received under each callback name. The mediation and tapjoy SDK
 * classes expose test switches, which the tests flip to force failures or grant a currency
 * balance. Two tests build an AdvertisementController on a plain Activity to check it with no
 * listener and with a listener that reacts inside a callback.
 */
package com.branozo.monsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.branozo.onesdk.platform.ads.AdvertisementController;
import com.branozo.onesdk.platform.ads.AdvertisementListener;
import com.ironsource.mediationsdk.IronSource;
import com.tapjoy.Tapjoy;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import gamelib.GameLibrary;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class AdvertisementTest extends GameTestBase {
    private static final String MEDIATION = "{\"platform\":\"mediation\",\"parameters\":[\"appKey\"]}";
    private static final String TAPJOY = "{\"platform\":\"tapjoy\",\"parameters\":[\"sdkKey\",\"placement\"]}";

    private static ActivityController<GameActivity> start(String init) {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        PurchaseActivity.initAdvertisement(init);
        idle();
        return game;
    }

    /**
     * Builds an expected payload. For example, result("tapjoy", true, false, "") gives
     * ({"platform":"tapjoy","result":true,"isRewardAd":false,"errorMsg":""}), and the strings are
     * compared exactly.
     */
    private static String result(String platform, boolean ok, boolean reward, String msg) {
        return "({\"platform\":\"" + platform + "\",\"result\":" + ok + ",\"isRewardAd\":" + reward
                + ",\"errorMsg\":\"" + msg + "\"})";
    }

    @Test
    public void initLoadShowAndVideoCloseReachTheGame() {
        start("[" + MEDIATION + "," + TAPJOY + "]");
        assertEquals(Arrays.asList("({\"platform\":\"mediation\",\"result\":true})",
                "({\"platform\":\"tapjoy\",\"result\":true})"), GameLibrary.calls("onInitAdvertisementComplete"));
        PurchaseActivity.loadAdvertisement("[" + MEDIATION + "," + TAPJOY + "]");
        idle();
        // containsAll leaves the order free. Mediation reports both a rewarded and an interstitial
        // load, while tapjoy reports only an interstitial one.
        assertTrue(GameLibrary.calls("onLoadAdvertisementResult").containsAll(Arrays.asList(
                result("mediation", true, true, ""), result("mediation", true, false, ""), result("tapjoy", true, false, ""))));
        assertEquals("mediation", PurchaseActivity.isAdvertisementReady(true, "mediation"));
        assertEquals("tapjoy", PurchaseActivity.isAdvertisementReady(false, "tapjoy"));

        PurchaseActivity.showAdvertisement(true, "{\"platform\":\"mediation\",\"parameters\":[]}");
        idle();
        // The show result must not arrive at once. It is expected only after 1500 ms of
        // main-looper time, together with a reward of 5 gems.
        assertEquals(0, GameLibrary.calls("onShowAdvertisementResult").size());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList(result("mediation", true, true, "")), GameLibrary.calls("onShowAdvertisementResult"));
        assertEquals(Arrays.asList("({\"platform\":\"mediation\",\"rewardItem\":\"gems\",\"amount\":5})"),
                GameLibrary.calls("onRewardAdvertisement"));
    }

    @Test
    public void interstitialLoadRetriesBackOffUntilReadyAndAFailedShowLoadsAgain() {
        String failed = result("mediation", false, false, "Network error");
        IronSource.setFailingForTest(true);
        start("[" + MEDIATION + "]");
        // While loads fail for the first 10 seconds, exactly two failed load results are expected.
        // Once loads succeed, the next 20 seconds bring the interstitial to ready.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        IronSource.setFailingForTest(false);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals("mediation", PurchaseActivity.isAdvertisementReady(false, "mediation"));
        assertEquals(2, Collections.frequency(GameLibrary.calls("onLoadAdvertisementResult"), failed));

        IronSource.setFailingForTest(true);
        PurchaseActivity.showAdvertisement(false, MEDIATION);
        idle();
        // A failed show is reported once, and within the next 10 seconds two more failed loads are
        // expected, taking the count from 2 to 4.
        assertEquals(Arrays.asList(failed), GameLibrary.calls("onShowAdvertisementResult"));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(4, Collections.frequency(GameLibrary.calls("onLoadAdvertisementResult"), failed));
    }

    @Test
    public void controllerWithoutListenerToastsItsAdaptersResults() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With a null listener the controller is expected to report its adapters' results as
        // toasts, for example "mediation init result:true".
        new AdvertisementController(activity, null).initAds("[" + MEDIATION + "]");
        idle();
        assertTrue(ShadowToast.showedToast("mediation init result:true"));
    }

    @Test
    public void tapjoyLoadsWhenAskedFromItsInitCallback() {
        List<String> loads = new ArrayList<>();
        AdvertisementListener listener = (AdvertisementListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AdvertisementListener.class}, (proxy, method, args) -> {
                    // Loading from inside the init callback requires the static _controller to be
                    // set before onInitResult fires.
                    if (method.getName().equals("onInitResult"))
                        AdvertisementController._controller.loadAds("[" + TAPJOY + "]");
                    if (method.getName().equals("onLoadResult"))
                        loads.add(Arrays.toString(args));
                    return null;
                });
        new AdvertisementController(Robolectric.buildActivity(Activity.class).setup().get(), listener).initAds("[" + TAPJOY + "]");
        idle();
        // Exactly one onLoadResult call is expected, with the arguments true, false, "tapjoy" and
        // an empty string.
        assertEquals(Arrays.asList("[true, false, tapjoy, ]"), loads);
    }

    @Test
    public void tapjoyPaysTheBalanceOnResume() {
        Tapjoy.earnCurrencyForTest(30);
        ActivityController<GameActivity> game = start("[" + TAPJOY + "]");
        assertEquals(0, GameLibrary.calls("onRewardAdvertisement").size());
        game.pause().resume();
        idle();
        // The 30 earned before start is paid only on resume, and the second pause and resume must
        // not pay it again.
        game.pause().resume();
        idle();
        assertEquals(Arrays.asList("({\"platform\":\"tapjoy\",\"rewardItem\":\"coins\",\"amount\":30})"),
                GameLibrary.calls("onRewardAdvertisement"));
    }

    @Test
    public void unknownPlatformFailsAndEmptyPlatformShowsAReadyOne() {
        // Init reports the unknown platform lowercased as "nope", while the show failure keeps the
        // caller's "Nope" in its message.
        start("[{\"platform\":\"Nope\",\"parameters\":[]}," + TAPJOY + "]");
        PurchaseActivity.showAdvertisement(false, "{\"platform\":\"Nope\",\"parameters\":[]}");
        // Before any load nothing is ready, so the empty-platform failure uses "no ads is ready."
        // as both platform and message.
        PurchaseActivity.showAdvertisement(false, "");
        idle();
        // After loading with an empty string, the empty platform is expected to resolve to tapjoy.
        PurchaseActivity.loadAdvertisement("");
        idle();
        assertEquals("tapjoy", PurchaseActivity.isAdvertisementReady(false, ""));
        PurchaseActivity.showAdvertisement(false, "");
        idle();
        assertEquals("({\"platform\":\"nope\",\"result\":false})", GameLibrary.calls("onInitAdvertisementComplete").get(0));
        // The three show results are expected in call order: the unknown platform, nothing ready,
        // then the tapjoy show.
        assertEquals(Arrays.asList(result("Nope", false, false, "no this ad platform:Nope"),
                result("no ads is ready.", false, false, "no ads is ready."), result("tapjoy", true, false, "")),
                GameLibrary.calls("onShowAdvertisementResult"));
    }
}
