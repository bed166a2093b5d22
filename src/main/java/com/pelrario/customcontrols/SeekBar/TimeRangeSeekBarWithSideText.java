/*
 * Composite that inflates a TimeRangeSeekBar with a start and an end TextView, keeping the texts
 * equal to the thumb times. The bar's listener refreshes both texts on touch start, on every move
 * and at touch end, and only at touch end calls this view's own listener. onLayout refreshes them
 * after each layout so they match before any touch.
 */
package com.pelrario.customcontrols.SeekBar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelrario.customcontrols.R;

public class TimeRangeSeekBarWithSideText extends FrameLayout {

    public interface OnTimeRangeChangeListener {
        void onTimeRangeChanged(TimeRangeSeekBarWithSideText seekbar);
    }
    private OnTimeRangeChangeListener listener;

    TextView startTimeView;
    TextView endTimeView;
    /**
     * Public so callers can set times; setting a listener on it directly replaces the one
     * installed in initViews and stops the text updates.
     */
    public TimeRangeSeekBar rangeSeekBar;

    public TimeRangeSeekBarWithSideText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public TimeRangeSeekBarWithSideText(Context context) {
        super(context);
        initViews(context);
    }

    public TimeRangeSeekBarWithSideText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context){

        LayoutInflater.from(context).inflate(R.layout.view_rangeseekbar_time_with_side_text, this);

        this.rangeSeekBar = (TimeRangeSeekBar) findViewById(R.id.rangeseekbar_time);
        this.startTimeView = (TextView) findViewById(R.id.textview_start_time);
        this.endTimeView = (TextView) findViewById(R.id.textview_end_time);

        rangeSeekBar.setListener(new RangeSeekBar.OnRangeSeekBarListener() {
            @Override
            public void onStartTouch() {
                updateTimeTexts();
            }
            @Override
            public void onRangeChanged(RangeSeekBar seekbar) {
                updateTimeTexts();
            }
            @Override
            public void onEndTouch(RangeSeekBar seekbar) {
                updateTimeTexts();
                // Also fires for the simulated gestures of setMinTime and setMaxTime.
                if(listener!=null)
                    listener.onTimeRangeChanged(TimeRangeSeekBarWithSideText.this);
            }
        });
    }

    private void updateTimeTexts(){
        this.startTimeView.setText(
                this.rangeSeekBar.getMinThumbTimeString());
        this.endTimeView.setText(
                this.rangeSeekBar.getMaxThumbTimeString());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after super has laid out the bar, so the thumbs already sit at positions that give
        // current values.
        updateTimeTexts();
    }

    public void setListener(OnTimeRangeChangeListener listener) {
        this.listener = listener;
    }
}
