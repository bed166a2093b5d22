/*
 * Builds the merged schedule list off the UI thread. It copies the dates of both types from the
 * shared TimerConfig, records each date's type, sorts the dates, and posts the result to
 * ScheduleListUpdater through runOnUiThread.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ScheduleLoaderRunnable implements Runnable {
    private final ScheduleDateTimeListFragment fragment;

    ScheduleLoaderRunnable(ScheduleDateTimeListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        final List<Date> datesNew = new ArrayList<>();
        final Map<Date, com.pelrario.android.ninjalock.data.network.device.TimerConfig.ScheduleType> typeNew = new HashMap<>();

        {
            List<Date> dates = fragment.lockSchedules.getSchedules(fragment.firstType).getDates();
            datesNew.addAll(dates);
            for (Date date : dates) {
                typeNew.put(date, fragment.firstType);
            }
        }

        {
            List<Date> dates = fragment.lockSchedules.getSchedules(fragment.secondType).getDates();
            datesNew.addAll(dates);
            for (Date date : dates) {
                // A date in both lists keeps the second type, because this loop writes after the
                // first one.
                typeNew.put(date, fragment.secondType);
            }
        }

        // Sorting by Date puts both types into one time order, e.g. a 07:00 UNLOCK before an 08:00
        // LOCK.
        Collections.sort(datesNew);

        fragment.activity.runOnUiThread(new ScheduleListUpdater(fragment, datesNew, typeNew));
    }
}
