// Stand-in for Play Games' Player: the signed-in player's id, display name and icon.
package com.google.android.gms.games;

import android.net.Uri;

public class Player {
    private final String mPlayerId;
    private final String mName;
    private final Uri mIconImageUri;

    public Player(String playerId, String name, Uri iconImageUri) {
        mPlayerId = playerId;
        mName = name;
        mIconImageUri = iconImageUri;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getName() {
        return mName;
    }

    public Uri getIconImageUri() {
        return mIconImageUri;
    }
}
