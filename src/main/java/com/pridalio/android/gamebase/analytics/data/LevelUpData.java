/*
 * A level-up the game reports to analytics.
 */
package com.pridalio.android.gamebase.analytics.data;

public class LevelUpData {
    private final int userLevel;

    public LevelUpData(int userLevel) {
        this.userLevel = userLevel;
    }

    public int getUserLevel() {
        return userLevel;
    }
}
