/*
 * Applies a finished schedule load on the UI thread. It swaps in the new dates and type map, shows
 * the dates as one group in the adapter, and toggles the empty-list text.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class ScheduleListUpdater implements Runnable {
    private final ScheduleDateTimeListFragment fragment;
    private final List dates;
    private final Map typeByDate;

    ScheduleListUpdater(ScheduleDateTimeListFragment fragment, List dates,
                        Map typeByDate) {
        this.fragment = fragment;
        this.dates = dates;
        this.typeByDate = typeByDate;
    }

    @Override
    public void run() {
        fragment.dates = dates;
        fragment.typeByDate = typeByDate;

        List<List<Date>> group = new ArrayList<>();
        group.add(fragment.dates);
        fragment.adapter.setData(null, group);
        fragment.adapter.notifyDataSetChanged();

        // INVISIBLE keeps the space of the empty-list text in the layout while the list has items.
        if (fragment.dates.size() > 0) {
            fragment.noItemText.setVisibility(View.INVISIBLE);
        } else {
            fragment.noItemText.setVisibility(View.VISIBLE);
        }
    }
}
