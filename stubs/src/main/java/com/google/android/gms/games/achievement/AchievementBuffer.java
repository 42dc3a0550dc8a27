// Stand-in for Play Games' AchievementBuffer: the achievements a load returned, until released.
package com.google.android.gms.games.achievement;

import java.util.Collections;
import java.util.List;

public class AchievementBuffer {
    private List<Achievement> mAchievements;

    AchievementBuffer(List<Achievement> achievements) {
        mAchievements = achievements;
    }

    public int getCount() {
        return mAchievements.size();
    }

    public Achievement get(int position) {
        return mAchievements.get(position);
    }

    public void release() {
        mAchievements = Collections.emptyList();
    }
}
