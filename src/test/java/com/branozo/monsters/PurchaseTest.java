/*
 * Runs PurchaseActivity's purchase flow against PlayStoreBillingService, an in-process billing
 * service installed into the application with the single product gem1. Each test makes a fresh RSA
 * key pair and gives its public half to initPurchase as the key for checking signatures. It then
 * starts a purchase, has the store answer on the activity, and reads the results from
 * GameLibrary's recorded onInitComplete, onUpdateProducts and onPurchaseComplete calls. The store
 * signs a paid purchase with whichever private key it is given, so the matching or a foreign key
 * decides whether verification passes.
 */
package com.branozo.monsters;

import static org.junit.Assert.*;

import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingService;
import com.branozo.onesdk.PlatformEnum;
import com.branozo.onesdk.R;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import gamelib.GameLibrary;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class PurchaseTest extends GameTestBase {
    /**
     * order_id ORD1 and payload pl come back from the store joined as the developerPayload
     * pl#ORD1.
     */
    private static final String BUY = "{\"product_id\":\"gem1\",\"product_name\":\"Gems\",\"price\":\"0.99\",\"order_id\":\"ORD1\","
            + "\"payload\":\"pl\",\"user_id\":\"u1\",\"level\":\"3\",\"branch\":\"b\"}";
    private PlayStoreBillingService store;
    private KeyPair keys;
    private ActivityController<GameActivity> controller;

    @Before
    public void start() throws Exception {
        // gem1 is the only product the store knows; its price is 990000 micros, shown as $0.99.
        store = PlayStoreBillingService.install(RuntimeEnvironment.getApplication())
                .addProduct("gem1", "inapp", "$0.99", 990000, "USD", "Gems");
        keys = newKeys();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
    }

    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private void init() throws Exception {
        // The public key, X.509-encoded, goes in as single-line Base64, next to the comma list of
        // wanted product ids.
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        PurchaseActivity.initPurchase("[{\"platform\":\"google\",\"parameters\":[\"" + key + "\",\"gem1,gem2\"]}]");
        // The product list is reported after init completes, so its arrival marks init as
        // finished.
        waitFor(() -> !GameLibrary.calls("onUpdateProducts").isEmpty());
    }

    /** Buys gem1 and returns what the game got. */
    private JSONObject buy() throws Exception {
        PurchaseActivity.startPurchase(BUY);
        // This 100 ms of main-looper time lets the purchase reach the activity before the store
        // answers it.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The store's answer to the pending buy is delivered to this activity, as a returning
        // store screen would deliver it.
        store.answerBuy(controller.get());
        return lastResult();
    }

    private static JSONObject lastResult() throws Exception {
        List<String> results = GameLibrary.calls("onPurchaseComplete");
        String call = results.get(results.size() - 1);
        // Each recorded call is "(json)", so the outer parentheses are stripped before parsing.
        return new JSONObject(call.substring(1, call.length() - 1));
    }

    @Test
    public void initReportsSuccessAndTheStoreProducts() throws Exception {
        init();
        // 7 is PlatformEnum.Google, as platformMatchingRules shows; 1 reports success, and a
        // failed init reports -1.
        assertEquals(List.of("(7, 1)"), GameLibrary.calls("onInitComplete"));
        String list = GameLibrary.calls("onUpdateProducts").get(0);
        JSONArray products = new JSONArray(list.substring(1, list.length() - 1));
        // gem2 is asked for but unknown to the store, so only gem1 is listed.
        assertEquals(1, products.length());
        assertEquals("$0.99", new JSONObject(products.getString(0)).getString("price"));
    }

    @Test
    public void initWithoutKeyFails() {
        // An empty string brings no key, so init reports (7, -1).
        PurchaseActivity.initPurchase("");
        idle();
        assertEquals(List.of("(7, -1)"), GameLibrary.calls("onInitComplete"));
    }

    @Test
    public void unpaidBuyIsCancelled() throws Exception {
        init();
        JSONObject result = buy();
        // A buy the store never marked as paid comes back as Cancel, still naming its platform and
        // product.
        assertEquals("Cancel", result.getString("state"));
        assertEquals(7, result.getInt("platform"));
        assertEquals("gem1", result.getString("product_id"));
    }

    @Test
    public void paidBuySucceedsIsLoggedAndConsumed() throws Exception {
        init();
        // Signing with the private half of the key passed to init lets the signature check pass.
        store.markPaid("gem1", keys.getPrivate());
        JSONObject result = buy();
        assertEquals("Success", result.getString("state"));
        assertEquals("ORD1", result.getString("order_id"));
        assertFalse(result.getString("signature").isEmpty());
        // original_data is the store's purchase JSON.
        assertEquals("pl#ORD1", new JSONObject(result.getString("original_data")).getString("developerPayload"));
        // The purchase is also logged in the BI cache file, with revenue in micros.
        String cached = new String(Files.readAllBytes(new File(controller.get().getFilesDir(), "onesdk.cached.dat").toPath()));
        assertTrue(cached.contains("\"event\":\"purchase\"") && cached.contains("\"revenue\":\"990000\""));

        // gem1 is still unconsumed, so a restore reports it again as a second Success for ORD1.
        PurchaseActivity.restorePurchase();
        waitFor(() -> GameLibrary.calls("onPurchaseComplete").size() == 2);
        assertEquals("Success", lastResult().getString("state"));
        assertEquals("ORD1", lastResult().getString("order_id"));

        // finishPurchase consumes gem1, and the wait lasts until the store's owned list is empty,
        // so the next restore reports Fail.
        PurchaseActivity.finishPurchase("gem1");
        idle();
        waitFor(() -> store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        PurchaseActivity.restorePurchase();
        waitFor(() -> GameLibrary.calls("onPurchaseComplete").size() == 3);
        assertEquals("Fail", lastResult().getString("state"));
    }

    @Test
    public void badSignatureFails() throws Exception {
        init();
        // The purchase is signed by an unrelated key, so verification fails with code -1003.
        store.markPaid("gem1", newKeys().getPrivate());
        JSONObject result = buy();
        assertEquals("Fail", result.getString("state"));
        assertEquals("-1003", result.getString("code"));
    }

    @Test
    public void noStoreAnswerAfterResumeTimesOut() throws Exception {
        init();
        PurchaseActivity.startPurchase(BUY);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The pause and resume act like coming back from the store screen without an answer, which
        // starts the timeout.
        controller.pause().resume();
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertTrue(GameLibrary.calls("onPurchaseComplete").isEmpty());
        // The timeout result lands between 2,900 and 3,000 ms after the resume, which is 3,000 to
        // 3,100 ms after startPurchase.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        JSONObject result = lastResult();
        assertEquals("Fail", result.getString("state"));
        assertEquals(controller.get().getString(R.string.onesdk_error_time_out_error), result.getString("reason"));
    }

    @Test
    public void platformMatchingRules() {
        // getValueOf maps code 7 to Google and 9 to iPayNow, and gives null for an unknown code.
        assertEquals(PlatformEnum.Google, PlatformEnum.getValueOf(PlatformEnum.class, 7));
        assertEquals(PlatformEnum.iPayNow, PlatformEnum.getValueOf(PlatformEnum.class, 9));
        assertNull(PlatformEnum.getValueOf(PlatformEnum.class, 1234));
        // equals(String) matches the numeric code as text or the upper-case name; null, empty or
        // another code do not match.
        assertTrue(PlatformEnum.Google.equals("7") && PlatformEnum.Google.equals("GOOGLE"));
        assertFalse(PlatformEnum.Google.equals("4") || PlatformEnum.Google.equals((String) null) || PlatformEnum.Google.equals(""));
        // Guest is matched neither by -1 as an int nor by "-1" as text.
        assertFalse(PlatformEnum.Guest.equals(-1) || PlatformEnum.Guest.equals("-1"));
    }
}
