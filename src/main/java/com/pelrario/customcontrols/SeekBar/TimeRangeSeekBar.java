/*
 * Time-of-day range bar in which each value step is half an hour: index i is hour i / 2 and minute
 * (i % 2) * 30. Getters turn the thumb values into HH:mm strings or Dates, and setters turn an
 * hour and minute into an index and drive the thumb with simulated touch.
 */
package com.pelrario.customcontrols.SeekBar;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Date;
import java.util.Locale;

public class TimeRangeSeekBar extends RangeSeekBar {

    private final int minutesPerSlot = 30;
    private final int slotsPerHour = 60 / minutesPerSlot;

    private static String positionToValue(int position){

        // Index 17 gives hour 8 and minute 30, formatted as 08:30.
        int hour = (int)Math.floor((float)position / (float)2);
        int min = position % 2 * 30;

        return String.format(Locale.getDefault(),
                "%02d:%02d", hour, min);
    }

    private static Date timeIndexToDate(int timeIndex){

        int hours = (int)Math.floor((float)timeIndex / (float)2);
        int minutes = timeIndex % 2 * 30;
        int totalMinutes = hours * 60 + minutes;
        // At most 48 steps, 1440 minutes or 86,400,000 ms, which fits in an int. The Date counts
        // that many milliseconds from the epoch, so it holds the time of day in UTC.
        long timeMilliseconds = totalMinutes * 60 * 1000;
        return new Date(timeMilliseconds);
    }

    public TimeRangeSeekBar(Context context) {
        super(context);
    }

    public TimeRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeRangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public String getMinThumbTimeString(){
        int position = super.getMinThumbValue();
        return positionToValue(position);
    }

    public Date getMinThumbTimeDate(){
        return timeIndexToDate(super.getMinThumbValue());
    }

    public final void setMinTime(int hour, int minute){
        if(hour < 0 || minute < 0 || hour > 24 || minute > 59 || (hour == 24 && minute != 0)) return;
        // minute / 30 is integer division, so minutes 0 to 29 give 0 and 30 to 59 give 1; 9:45
        // becomes index 19, shown as 09:30.
        int position = (hour * 2) + Math.round(minute / 30);
        super.setMinThumbValue_ByMotionEvent(position);
    }

    public String getMaxThumbTimeString() {
        return positionToValue(super.getMaxThumbValue());
    }

    public Date getMaxThumbTimeDate(){
        return timeIndexToDate(super.getMaxThumbValue());
    }

    public final void setMaxTime(int hour, int minute){
        if(hour < 0 || minute < 0 || hour > 24 || minute > 59 || (hour == 24 && minute != 0)) return;
        int position = (hour * 2) + Math.round(minute / 30);
        super.setMaxThumbValue_ByMotionEvent(position);
    }
}
