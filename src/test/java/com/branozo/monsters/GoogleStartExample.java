package com.branozo.monsters;

import biserver.BiServer;
import gamelib.GameLibrary;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * The Google build's start, run with Play services' stand-in on the class path: plays the host's
 * part as StartExample does. It starts the BI stand-in, launches GoogleActivity under
 * GoogleApplication, calls hideSplash as the game library would, and prints the screens and the
 * calls that reached the game, while the BI stand-in prints what it received.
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

            // The BI stand-in prints what it receives: the mfid registration with the advertising
            // id as gpid, then the first events.
            waitFor(() -> biServer.received(biServer.biPath()).size() >= 2);
            System.out.println("MFID from the BI server: " + PlatformInterface.getMFID());
            StartExample.printCalls();
        } finally {
            biServer.stop();
        }
    }
}
