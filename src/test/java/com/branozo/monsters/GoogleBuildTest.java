package com.branozo.monsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import gamelib.GameLibrary;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(application = GoogleApplication.class)
public class GoogleBuildTest extends GameTestBase {

    @Test
    public void startHandsIdsToBiGameFirebaseAndFacebook() throws Exception {
        GameLibrary.setUserId("u1");
        GoogleActivity activity = Robolectric.buildActivity(GoogleActivity.class).setup().get();
        waitFor(() -> !GameLibrary.calls("nativeAdvertisingIdGot").isEmpty());
        SharedPreferences bi = activity.getSharedPreferences("OneSDKPrefsFile", 0);
        String id = bi.getString("onesdk.google.id", "");
        assertTrue(id.length() > 0);
        assertEquals("1", bi.getString("onesdk.tracking.enable", ""));
        assertEquals(Arrays.asList("(0." + id + ")"), GameLibrary.calls("nativeAdvertisingIdGot"));
        assertEquals("u1", FirebaseAnalytics.userId());
        assertEquals(AppEventsLogger.EVENT_ACTIVATED_APP, AppEventsLogger.loggedEvents().get(0).name);
        File cache = new File(activity.getFilesDir(), "onesdk.cached.dat");
        waitFor(() -> read(cache).contains("\"event\":\"push_token\""));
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
        AppEventsLogger.reset();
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
