/*
 * Runs GoogleActivity under GoogleApplication to check what start-up hands out. That covers the
 * advertising id stored in OneSDKPrefsFile and passed to the game, the Firebase user id, the
 * Facebook activation event and the cached push-token event. It also covers the registration and
 * install report received by a local BiServer. waitFor is used wherever a result comes from a
 * worker thread or a network reply, which draining the main looper alone does not produce.
 * Facebook custom events are checked separately for how their parameters and value are parsed.
 */
package com.branozo.monsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import biserver.BiServer;
import gamelib.GameLibrary;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@Config(application = GoogleApplication.class)
public class GoogleBuildTest extends GameTestBase {

    @Test
    public void startHandsIdsToBiGameFirebaseAndFacebook() throws Exception {
        GameLibrary.setUserId("u1");
        GoogleActivity activity = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        // The advertising id arrives asynchronously. The callback argument is "0." followed by the
        // stored id, and tracking is stored as "1".
        waitFor(() -> !GameLibrary.calls("nativeAdvertisingIdGot").isEmpty());
        SharedPreferences bi = activity.getSharedPreferences("OneSDKPrefsFile", 0);
        String id = bi.getString("onesdk.google.id", "");
        assertTrue(id.length() > 0);
        assertEquals("1", bi.getString("onesdk.tracking.enable", ""));
        assertEquals(Arrays.asList("(0." + id + ")"), GameLibrary.calls("nativeAdvertisingIdGot"));
        // The user id set in GameLibrary before start becomes the Firebase user id.
        assertEquals("u1", FirebaseAnalytics.userId());
        assertEquals(AppEventsLogger.EVENT_ACTIVATED_APP, AppEventsLogger.loggedEvents().get(0).name);
        File cache = new File(activity.getFilesDir(), "onesdk.cached.dat");
        // The push-token event is written to onesdk.cached.dat in the files directory. read()
        // returns an empty string until that file exists.
        waitFor(() -> read(cache).contains("\"event\":\"push_token\""));
    }

    @Test
    public void biRegistersWithAdvertisingIdWithoutPhonePermission() throws Exception {
        // The server is stopped in finally, so a failed assertion does not leave it running into
        // the next test.
        BiServer server = BiServer.start();
        try {
            GoogleActivity activity = Robolectric.buildActivity(GoogleActivity.class).setup().get();
            PlatformInterface.hideSplash();
            // Three seconds is far enough for GameActivity to request the phone permission, yet
            // this build requests none.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            waitFor(() -> !server.received(server.biPath()).isEmpty());
            assertNull(shadowOf(activity).getLastRequestedPermission());
            // Registration sends the stored advertising id as gpid. The first event of the first
            // BI batch is install, tagged with the mfid that PlatformInterface then reports.
            JSONObject registration = new JSONObject(server.received(server.mfidPath()).get(0));
            String id = activity.getSharedPreferences("OneSDKPrefsFile", 0).getString("onesdk.google.id", "");
            assertTrue(id.length() > 0);
            assertEquals(id, registration.getString("gpid"));
            JSONObject install = new JSONArray(server.received(server.biPath()).get(0)).getJSONObject(0);
            assertEquals("install", install.getString("event"));
            assertEquals(PlatformInterface.getMFID(), install.getString("mfid"));
            assertTrue(PlatformInterface.getMFID().length() > 0);
        } finally {
            server.stop();
        }
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void facebookEventsLogParametersAndValue() {
        Robolectric.buildActivity(GoogleActivity.class).setup();
        // Cleared after start so that only the events sent below are counted.
        AppEventsLogger.reset();
        // Parameters come from a JSON string, and each one becomes a string. An empty value logs
        // the event with no valueToSum, while "many" drops the event entirely, leaving two logged
        // events.
        GooglePlatformInterface.sendFacebookEvent("level", "{\"stage\":3,\"mode\":\"hard\"}", "2.5");
        GooglePlatformInterface.sendFacebookEvent("open", "{}", "");
        GooglePlatformInterface.sendFacebookEvent("bad", "{}", "many");
        List<AppEventsLogger.LoggedEvent> events = AppEventsLogger.loggedEvents();
        assertEquals(2, events.size());
        assertEquals("level", events.get(0).name);
        assertEquals(2.5, events.get(0).valueToSum, 0);
        assertEquals("3", events.get(0).parameters.getString("stage"));
        assertEquals("hard", events.get(0).parameters.getString("mode"));
        assertEquals("open", events.get(1).name);
        assertNull(events.get(1).valueToSum);
    }
}
