// Stand-in for Play Games' Achievement: a snapshot of one achievement of the signed-in player.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String mAchievementId;
    private final int mState;
    private final int mCurrentSteps;

    Achievement(String achievementId, int state, int currentSteps) {
        mAchievementId = achievementId;
        mState = state;
        mCurrentSteps = currentSteps;
    }

    public String getAchievementId() {
        return mAchievementId;
    }

    public int getState() {
        return mState;
    }

    /** Steps added by increment so far. */
    public int getCurrentSteps() {
        return mCurrentSteps;
    }
}
