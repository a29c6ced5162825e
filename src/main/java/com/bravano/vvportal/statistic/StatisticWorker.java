/*
 * Adds up foreground time per actType. appStart records elapsedRealtime; appStop adds the elapsed
 * span to a SharedPreferences total.
 */
package com.bravano.vvportal.statistic;

import android.content.*;
import android.os.SystemClock;

import com.bravano.vvportal.MyApplication;

import java.util.HashMap;

public class StatisticWorker {
    private static final HashMap<Integer, Long> startTimes = new HashMap<>();

    public static void appStart(int actType) {
        startTimes.put(actType, SystemClock.elapsedRealtime());
    }

    public static void appStop(int actType) {
        SharedPreferences prefs = MyApplication.instance.getSharedPreferences("statistic", Context.MODE_PRIVATE);
        String key = "foreground_time_" + actType;
        // Start 10000 and stop 13500 add 3500 ms; without an earlier appStart, unboxing the null
        // start throws.
        prefs.edit().putLong(key, prefs.getLong(key, 0) + SystemClock.elapsedRealtime() - startTimes.get(actType)).apply();
    }
}
