/*
 * Holds one schedule set: one-time dates in a list, a time of day per weekday, and the set of
 * weekdays switched on. The time and the on flag are kept apart, so a weekday keeps its time while
 * off. fromJson and toJson convert to and from JSON entries, copy() duplicates the three
 * collections, and equals compares them.
 */
package com.pelrario.android.ninjalock.data.network.NinjaLockAdapter;

import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.AppUtils.Weekday;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.JsonHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The schedules of one TimerConfig.ScheduleType: one-time dates, and a time of day for each
 * weekday, on or off. Times are UTC. JSON entries: {"date": "yyyy-MM-dd HH:mm:ss"} or
 * {"weekday": "Monday", "time": "HH:mm:ss", "enable": true}.
 */
public final class TimerSchedules {
    private final List<Date> dates = new ArrayList<>();
    private final Map<Weekday, Date> times = new EnumMap<>(Weekday.class);
    private final Set<Weekday> enabled = EnumSet.noneOf(Weekday.class);

    public static TimerSchedules fromJson(final JSONArray json) {
        final TimerSchedules schedules = new TimerSchedules();
        for (int i = 0; json != null && i < json.length(); i++) {
            final JSONObject entry = json.optJSONObject(i);
            final String weekday = JsonHelper.readString(entry, "weekday");
            // An entry without "weekday" is read as a one-time date; an unknown weekday name makes
            // Weekday.valueOf throw IllegalArgumentException.
            if (weekday == null) {
                schedules.add(AppUtils.parseDateTimeUtc(JsonHelper.readString(entry, "date")));
            } else {
                schedules.setTime(AppUtils.parseUtc(JsonHelper.readString(entry, "time"), "HH:mm:ss"), Weekday.valueOf(weekday));
                // A repeated weekday overwrites the earlier entry's time and on flag.
                schedules.setEnabled(JsonHelper.readBoolean(entry, "enable"), Weekday.valueOf(weekday));
            }
        }
        return schedules;
    }

    /**
     * The entries carry no "type"; the caller knows which schedule type this is.
     */
    public final JSONArray toJson() {
        final JSONArray json = new JSONArray();
        try {
            for (final Date date : dates) {
                json.put(new JSONObject().put("date", AppUtils.formatDateTimeUtc(date)));
            }
            // EnumMap iterates in Weekday declaration order; a weekday that is on but has no time
            // is not written.
            for (final Map.Entry<Weekday, Date> entry : times.entrySet()) {
                json.put(new JSONObject().put("weekday", entry.getKey().name())
                        .put("time", AppUtils.formatTimeUtc(entry.getValue())).put("enable", isEnabled(entry.getKey())));
            }
        } catch (Exception e) {
            // On failure the entries built so far are returned.
            Guard.reset();
        }
        return json;
    }

    public final TimerSchedules copy() {
        final TimerSchedules copy = new TimerSchedules();
        // The collections are new, but the Date objects are shared with the original.
        copy.dates.addAll(dates);
        copy.times.putAll(times);
        copy.enabled.addAll(enabled);
        return copy;
    }

    /**
     * The order of the dates does not count.
     */
    @Override
    public final boolean equals(final Object obj) {
        if (!(obj instanceof TimerSchedules)) {
            return false;
        }
        final TimerSchedules other = (TimerSchedules) obj;
        // Dates compare as sets, so [a, b] equals [b, a] and also [a, a, b].
        return new HashSet<>(dates).equals(new HashSet<>(other.dates)) && times.equals(other.times) && enabled.equals(other.enabled);
    }

    public final List<Date> getDates() {
        // Returns the live list, so changing it changes these schedules.
        return dates;
    }

    public final boolean add(final Date date) {
        return dates.add(date);
    }

    public final boolean remove(final Date date) {
        // Removes only the first equal date.
        return dates.remove(date);
    }

    public final boolean isEnabled(final Weekday weekday) {
        return enabled.contains(weekday);
    }

    public final void setEnabled(final boolean enable, final Weekday weekday) {
        if (enable) {
            enabled.add(weekday);
        } else {
            enabled.remove(weekday);
        }
    }

    public final Date getTime(final Weekday weekday) {
        return times.get(weekday);
    }

    public final void setTime(final Date time, final Weekday weekday) {
        times.put(weekday, time);
    }
}
