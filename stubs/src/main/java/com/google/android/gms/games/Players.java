// Stand-in for Play Games' Players API: the player a connected client is signed in as.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {
    Players() {
    }

    /** The signed-in player while the client is connected, else null. */
    public Player getCurrentPlayer(GoogleApiClient client) {
        return client.isConnected() ? Games.signedInPlayer() : null;
    }
}
