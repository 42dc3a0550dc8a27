package com.branozo.monsters;

import biserver.BiServer;
import gamelib.GameLibrary;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * The Google build's start, run with Play services' stand-in on the class path: plays the host's
 * part as StartExample does. It starts the BI stand-in, launches GoogleActivity under
 * GoogleApplication, calls hideSplash as the game library would, and prints the screens, what the
 * BI server received and the calls that reached the game.
 */
@Config(application = GoogleApplication.class)
public class GoogleStartExample extends GameTestBase {

    @Test
    public void googleBuild() throws Exception {
        BiServer biServer = BiServer.start();
        try {
            GoogleActivity game = Robolectric.buildActivity(GoogleActivity.class).setup().get();
            waitFor(() -> !GameLibrary.calls("nativeAdvertisingIdGot").isEmpty());
            StartExample.printScreen("GoogleActivity", game);
            StartExample.playGame(game);

            waitFor(() -> biServer.received(biServer.biPath()).size() >= 2);
            System.out.println("== the BI server received:");
            System.out.println("  mfid registration: " + biServer.received(biServer.mfidPath()).get(0));
            for (String body : biServer.received(biServer.biPath())) {
                JSONArray batch = new JSONArray(body);
                for (int i = 0; i < batch.length(); i++) {
                    System.out.println("  event " + batch.getJSONObject(i).getString("event")
                            + ", mfid " + batch.getJSONObject(i).getString("mfid"));
                }
            }
            System.out.println("MFID from the BI server: " + PlatformInterface.getMFID());
            StartExample.printCalls();
        } finally {
            biServer.stop();
        }
    }
}
