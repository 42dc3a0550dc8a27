// Stand-in for Play Games' Games entry point (API, scope, Players, Achievements) and for the
// sign-in service's account state. There is no real sign-in: the host or a test signs a player in
// with signIn, and GoogleApiClient.connect succeeds only while one is signed in.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final Players Players = new Players();
    public static final Achievements Achievements = new Achievements();

    private static volatile Player sSignedInPlayer;

    private Games() {
    }

    /** Host/test control: signs the player in; later connects succeed as this player. */
    public static void signIn(Player player) {
        sSignedInPlayer = player;
    }

    public static Player signedInPlayer() {
        return sSignedInPlayer;
    }

    /** For tests: signs out and forgets every player's achievements. */
    public static void reset() {
        sSignedInPlayer = null;
        com.google.android.gms.games.achievement.Achievements.reset();
    }
}
