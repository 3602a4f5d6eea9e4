package com.tortavia.clingsdk.model;

import java.util.Locale;

/**
 * The goals of one day. toString gives the "time:..,sleep:..,steps:..,calories:.." text that
 * ClingSharedPreferenceUtil.parseDailyGoal reads back.
 */
public class DailyGoalModel {
    public long time;
    public int sleepgoal;
    public int stepsgoal;
    public int caloriesgoal;

    @Override
    public String toString() {
        return String.format(Locale.US, "time:%d,sleep:%d,steps:%d,calories:%d",
                time, sleepgoal, stepsgoal, caloriesgoal);
    }
}
