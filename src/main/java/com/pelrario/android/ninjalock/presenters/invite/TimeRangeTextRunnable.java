package com.pelrario.android.ninjalock.presenters.invite;

import com.pelrario.android.ninjalock.R;

/**
 * Builds the label "min, separator, max" from the fragment's time-range bar and sets it on the
 * fragment's label, when run on the view's queue.
 */
final class TimeRangeTextRunnable implements Runnable
{
    private final LimitWeekdayOnceFragment fragment;

    TimeRangeTextRunnable(LimitWeekdayOnceFragment fragment) { this.fragment = fragment; }

    @Override
    public void run()
    {
        // The bar's thumbs are read at run time, not when the runnable is created, so the label
        // shows the latest range.
        final String text = this.fragment.timeRangeBar.getMinThumbTimeString() +
                this.fragment.getString(R.string.id_lang_common_daterange_separator) +
                this.fragment.timeRangeBar.getMaxThumbTimeString();

        this.fragment.timeRangeText.setText(text);
    }
}
