/*
 * Holds one summarised activity as public fields, set once by the constructor and ordered by
 * compareTo so sorted collections list activities by start time.
 */
package com.tortavia.clingsdk.model;

/**
 * One activity (a sport or a sleep) between two times. Activities are ordered, and a set keeps one
 * of them, by start time and then sport type, the key of the sport table.
 */
public class TimeActivityModel implements Comparable<TimeActivityModel> {
    public long mlStartTime;
    public long mlEndTime;
    public int miSporttype;
    public int miTotalWSteps;
    public int miTotalRSteps;
    public int miTotalSteps;
    public int miWakeUpTimes;
    public float mfTotalCalories;
    public float mfAvgSkinTemperature;
    public float mfTotalSleepTime;
    public float mfTotalDistance;
    public String mstrActivityComment;
    public int miUV;
    public int miAvgHr;
    public int miGPSID;

    public TimeActivityModel(long startTime, long endTime, long updateTime, int sportType,
                             int totalWSteps, int totalRSteps, int totalSteps, int wakeUpTimes,
                             float totalCalories, float avgSkinTemperature, int totalSleepTime,
                             int totalDistance, String picture, String comment, String pictureUrl,
                             int uv, int avgHr, int gpsId) {
        mlStartTime = startTime;
        mlEndTime = endTime;
        miSporttype = sportType;
        miTotalWSteps = totalWSteps;
        miTotalRSteps = totalRSteps;
        miTotalSteps = totalSteps;
        miWakeUpTimes = wakeUpTimes;
        mfTotalCalories = totalCalories;
        mfAvgSkinTemperature = avgSkinTemperature;
        // totalSleepTime and totalDistance arrive as ints and are widened to float here.
        mfTotalSleepTime = totalSleepTime;
        mfTotalDistance = totalDistance;
        mstrActivityComment = comment;
        miUV = uv;
        miAvgHr = avgHr;
        miGPSID = gpsId;
    }

    @Override
    public int compareTo(TimeActivityModel other) {
        // Start times are compared with > rather than subtracted, since the difference of two
        // longs cast to int could carry the wrong sign.
        if (mlStartTime != other.mlStartTime) {
            return mlStartTime > other.mlStartTime ? 1 : -1;
        }
        // Ties on start time fall to sport type: at start 1000, sport 2 sorts before sport 5.
        // Equal start and type return 0, so a TreeSet keeps only the first one added.
        return Integer.compare(miSporttype, other.miSporttype);
    }
}
