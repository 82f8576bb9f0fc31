/*
 * Stand-in for Amazon GameCircle's achievements: the progress of each achievement, in percent,
 * kept in this process.
 */
package com.amazon.ags.api.achievements;

import java.util.HashMap;

public class AchievementsClient {
    private final HashMap<String, Float> progress = new HashMap<String, Float>();

    public void updateProgress(String achievementId, float percentComplete) {
        progress.put(achievementId, percentComplete);
    }

    public Float getProgress(String achievementId) {
        return progress.get(achievementId);
    }
}
