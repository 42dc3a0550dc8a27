/*
 * Tests GoogleActivity's Play Games connection. A player signed in through Games.signIn before
 * start connects at once; otherwise a sign-in screen starts with request code 2000 and its result
 * decides the outcome. Connection results reach the game through nativeConnectCallback and
 * achievement state through nativeAchievementUpdate. The connect-fail flag in Cocos2dxPrefsFile
 * and getConnectState keep the state between calls, and idle() after start lets the connect
 * attempt finish.
 */
package com.branozo.monsters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievements;

import java.util.Arrays;

import gamelib.GameLibrary;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@Config(application = GoogleApplication.class)
public class GooglePlayGamesTest extends GameTestBase {
    /**
     * The expected callback for player p1. For a player with no icon the iconUrl key is left out.
     */
    private static final String CONNECTED = "(true, {\"playerId\":\"p1\",\"name\":\"Ann\",\"iconUrl\":\"icon:p1\"})";
    private ActivityController<GoogleActivity> game;

    private GoogleActivity start() {
        game = Robolectric.buildActivity(GoogleActivity.class).setup();
        idle();
        return game.get();
    }

    private static void signIn() {
        Games.signIn(new Player("p1", "Ann", Uri.parse("icon:p1")));
    }

    /**
     * Reads the connect-fail flag, or -1 when it was never written. Here it is 0 after a
     * successful connect and 1 after a cancelled sign-in.
     */
    private static int flag(Activity activity) {
        return activity.getSharedPreferences("Cocos2dxPrefsFile", 0).getInt("google_api_connect_fail", -1);
    }

    /** The sign-in screen that the last failed connect opened (request code 2000). */
    private static IntentForResult signInScreen(Activity activity) {
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleApiClient.ACTION_SIGN_IN, screen.intent.getAction());
        assertEquals(2000, screen.requestCode);
        return screen;
    }

    @Test
    public void startWithSignedInPlayerConnects() {
        // Signing in before start makes the first connect succeed. An empty achievement update
        // follows, the flag is 0 and the connect state is 1.
        signIn();
        GoogleActivity activity = start();
        assertEquals(Arrays.asList(CONNECTED), GameLibrary.calls("nativeConnectCallback"));
        assertEquals(Arrays.asList("({})"), GameLibrary.calls("nativeAchievementUpdate"));
        assertEquals(0, flag(activity));
        assertEquals(1, GooglePlatformInterface.getConnectState());
    }

    @Test
    public void playerWithoutIconConnects() {
        Games.signIn(new Player("p2", "Bob", null));
        start();
        assertEquals(Arrays.asList("(true, {\"playerId\":\"p2\",\"name\":\"Bob\"})"), GameLibrary.calls("nativeConnectCallback"));
    }

    @Test
    public void cancelledSignInStopsStartConnectsButNotConnectPlayService() {
        GoogleActivity activity = start();
        // A cancelled sign-in reports (false, 0) and sets the flag to 1. After that, restarting
        // the activity leaves the state at -1 and starts no screen. Only an explicit
        // connectPlayService moves the state to 0 and opens the sign-in screen again.
        shadowOf(activity).receiveResult(signInScreen(activity).intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("(false, 0)"), GameLibrary.calls("nativeConnectCallback"));
        assertEquals(1, flag(activity));

        game.pause().stop().restart().resume();
        idle();
        assertEquals(-1, GooglePlatformInterface.getConnectState());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        GooglePlatformInterface.connectPlayService();
        assertEquals(0, GooglePlatformInterface.getConnectState());
        idle();
        signInScreen(activity);
    }

    @Test
    public void signInCompletedConnects() {
        GoogleActivity activity = start();
        IntentForResult screen = signInScreen(activity);
        // Signing in while the screen is open and returning RESULT_OK connects the player and sets
        // the state to 1.
        signIn();
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(Arrays.asList(CONNECTED), GameLibrary.calls("nativeConnectCallback"));
        assertEquals(1, GooglePlatformInterface.getConnectState());
    }

    @Test
    public void achievementsNeedAConnectionAndShowInTheNextLoad() {
        GoogleActivity activity = start();
        // The first sign-in screen is discarded. While disconnected, showing or unlocking
        // achievements starts nothing.
        shadowOf(activity).getNextStartedActivityForResult();
        GooglePlatformInterface.showAchievements();
        GooglePlatformInterface.unlockAchievement("a0");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        signIn();
        GooglePlatformInterface.connectPlayService();
        idle();
        // Once connected, the achievements screen opens. An unlock and an increment made then show
        // up in the update sent after the activity restarts, with a1 at 0 and a2 at 1.
        GooglePlatformInterface.showAchievements();
        assertEquals(Achievements.ACTION_SHOW_ACHIEVEMENTS, shadowOf(activity).getNextStartedActivity().getAction());
        GooglePlatformInterface.unlockAchievement("a1");
        GooglePlatformInterface.incrementAchievement("a2");
        game.pause().stop().restart().resume();
        idle();
        assertEquals(Arrays.asList("({})", "({\"a1\":0,\"a2\":1})"), GameLibrary.calls("nativeAchievementUpdate"));
    }
}
