// Stand-in for Play Games' Achievements API: the achievements that unlock and increment touched are
// kept in memory per signed-in player (unlock marks one unlocked, increment adds steps and leaves it
// revealed), and load returns them.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Achievements {
    /** Action of the achievements screen that getAchievementsIntent opens. */
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private static final Map<String, Map<String, Achievement>> sByPlayer = new HashMap<>();

    public interface LoadAchievementsResult {
        AchievementBuffer getAchievements();
    }

    public Achievements() {
    }

    /** The client's player's achievements; the callback runs on the main thread. */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        final AchievementBuffer buffer = new AchievementBuffer(achievementsOf(playerId(client)));
        return new PendingResult<LoadAchievementsResult>(() -> buffer);
    }

    public void unlock(GoogleApiClient client, String id) {
        update(playerId(client), id, Achievement.STATE_UNLOCKED, 0);
    }

    public void increment(GoogleApiClient client, String id, int numSteps) {
        update(playerId(client), id, -1, numSteps);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent(ACTION_SHOW_ACHIEVEMENTS);
    }

    /** The player's achievements so far, in the order they were first touched. */
    private static synchronized List<Achievement> achievementsOf(String playerId) {
        Map<String, Achievement> achievements = sByPlayer.get(playerId);
        return achievements == null ? new ArrayList<>() : new ArrayList<>(achievements.values());
    }

    /** For tests: forgets every player's achievements. */
    public static synchronized void reset() {
        sByPlayer.clear();
    }

    private static String playerId(GoogleApiClient client) {
        return Games.Players.getCurrentPlayer(client).getPlayerId();
    }

    /** state -1 keeps the current state (revealed for a new achievement). */
    private static synchronized void update(String playerId, String id, int state, int addSteps) {
        Map<String, Achievement> achievements = sByPlayer.get(playerId);
        if (achievements == null) {
            achievements = new LinkedHashMap<>();
            sByPlayer.put(playerId, achievements);
        }
        Achievement old = achievements.get(id);
        int oldState = old == null ? Achievement.STATE_REVEALED : old.getState();
        int oldSteps = old == null ? 0 : old.getCurrentSteps();
        achievements.put(id, new Achievement(id, state == -1 ? oldState : state, oldSteps + addSteps));
    }
}
