package com.branozo.monsters;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import biserver.BiServer;
import gamelib.GameLibrary;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: plays the host's part only. It starts the BI stand-in, launches the app as the
 * launcher does, lets the splash time pass, follows the intent into the game, calls hideSplash as
 * the game library would, and prints the screens and the calls that reached the game. The Google
 * build's start is GoogleStartExample.
 */
public class StartExample extends GameTestBase {

    @Test
    public void channelBuild() throws Exception {
        BiServer biServer = BiServer.start();
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            printScreen("SplashActivity", splash);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(splash).getNextStartedActivity();
            System.out.println("splash started " + next.getComponent().getShortClassName() + ", finishing: " + splash.isFinishing());

            GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
            printScreen("GameActivity", game);
            playGame(game);

            // The player allows the phone permission that the game asked for.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            game.onRequestPermissionsResult(1001, new String[]{Manifest.permission.READ_PHONE_STATE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            waitFor(() -> biServer.received(biServer.biPath()).size() >= 2);
            System.out.println("MFID from the BI server: " + PlatformInterface.getMFID());
            printCalls();
        } finally {
            biServer.stop();
        }
    }

    /** The game library's part: it hides the splash once its first scene is up. */
    static void playGame(GameActivity game) {
        PlatformInterface.hideSplash();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        printScreen("after hideSplash", game);
        if (shadowOf(game).getLastRequestedPermission() != null) {
            System.out.println("asked for: " + String.join(",", shadowOf(game).getLastRequestedPermission().requestedPermissions));
        }
    }

    static void printScreen(String title, Activity activity) {
        System.out.println("== " + title + " shows:");
        printView(activity.findViewById(android.R.id.content), "  ");
    }

    private static void printView(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printView(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    static void printCalls() {
        System.out.println("== calls that reached the game:");
        for (String call : GameLibrary.calls()) {
            System.out.println("  " + call);
        }
    }
}
