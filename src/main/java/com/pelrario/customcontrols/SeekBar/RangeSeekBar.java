/*
 * Two-thumb range slider built from an inflated layout: both thumb ImageViews report to one
 * onTouch, which picks the thumb under the finger on down, moves it within clamped bounds on each
 * move, pushes the other thumb out of its way and stretches the within-range track between the two
 * thumb centers. onLayout derives the thumb, padding and track sizes that all clamping and the
 * mapping from pixel position to a value 0 to 48 depend on, so none of it works before the first
 * layout. The value setters drive a thumb by feeding it synthetic down, move and up events,
 * reusing the same clamping and listener calls.
 */
package com.pelrario.customcontrols.SeekBar;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelrario.customcontrols.R;

public class RangeSeekBar extends FrameLayout implements View.OnTouchListener {

    public interface OnRangeSeekBarListener {
        void onStartTouch();
        void onRangeChanged(RangeSeekBar seekbar);
        void onEndTouch(RangeSeekBar seekbar);
    }

    private final float baseThumbSize = 56;
    private final float basePadding = 22;

    private int thumbWidth;
    private int thumbPadding;
    private int trackOffset;
    private int trackWidth;
    private float pixelsPerValue;

    /**
     * Fractions of the thumb ImageView's width that onLayout turns into thumbWidth and
     * thumbPadding; a 100 px thumb view gives 56 and 22, and trackOffset 78.
     */
    private final float thumbWidthRatio = baseThumbSize/100;
    private final float paddingRatio = basePadding/100;
    /**
     * trackWidth is split into this many steps for pixelsPerValue, while positionToValue returns 0
     * up to valueSteps - 1.
     */
    private final int valueSteps = 49;
    /**
     * Bounds for a dragged thumb keep this much room, 1.7 times pixelsPerValue, from the far end
     * of the track.
     */
    private final float gapRatio = 1.7f;//gap 170%

    private View withinRangeTrack;
    private View outRangeTrack;
    private ImageView minThumb;
    private ImageView maxThumb;

    private ImageView pressedThumb;
    /**
     * Distance from the finger to the pressed thumb's left edge at touch-down, so the thumb keeps
     * that offset instead of jumping under the finger.
     */
    private int touchOffsetX;

    private OnRangeSeekBarListener listener;

    public void setListener(OnRangeSeekBarListener listener) {
        this.listener = listener;
    }

    public RangeSeekBar(Context context) {
        super(context);
        init(context);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        LayoutInflater.from(context).inflate(R.layout.view_rangeseekbar, this);
        this.withinRangeTrack = findViewById(R.id.truck_within_range);
        this.outRangeTrack = findViewById(R.id.truck_out_range);
        this.minThumb = (ImageView) findViewById(R.id.thumb_min);
        this.maxThumb = (ImageView) findViewById(R.id.thumb_max);

        this.maxThumb.setOnTouchListener(this);
        this.minThumb.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Screen coordinates are used because the dragged thumb moves under the finger, which
        // would shift coordinates local to it.
        int rawX = (int)event.getRawX();
        int rawY = (int)event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down while a thumb is held is ignored; where both thumbs contain the point,
                // minThumb wins.
                if(pressedThumb == null) {
                    pressedThumb = isPointInView(this.minThumb, rawX, rawY) ? this.minThumb :
                            (isPointInView(this.maxThumb, rawX, rawY) ? this.maxThumb : null);
                    if (pressedThumb != null) {
                        Point p_ImagePoint = getScreenLocation(pressedThumb);
                        touchOffsetX = rawX - p_ImagePoint.x;
                        // Keeps the parent from intercepting the rest of this gesture.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        if(listener!=null)
                        listener.onStartTouch();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {

                    int rangeLeft = getScreenLocation(this).x;

                    int thumbDesiredLeft = rawX - touchOffsetX - rangeLeft;

                    int thumbTop = pressedThumb.getTop();
                    int thumbMaxMax = this.trackOffset + this.trackWidth -
                            this.thumbPadding;
                    int thumbMinMin = this.trackOffset -
                            this.thumbPadding;

                    // With a 100 px thumb view in a 1058 px wide bar: trackOffset 78, trackWidth
                    // 902, pixelsPerValue about 18.4, gap 31. minThumb may move from 0 to 958 - 31
                    // - 56 = 871; maxThumb from 78 + 31 - 22 = 87 to 958.
                    if(pressedThumb == this.minThumb) {
                        thumbMaxMax = this.trackOffset + this.trackWidth -
                                this.thumbPadding - (int)(this.pixelsPerValue*this.gapRatio) - this.thumbWidth;
                        thumbMinMin = 0;
                    } else{
                        thumbMinMin =  this.trackOffset + (int)(this.pixelsPerValue*this.gapRatio) -
                                this.thumbPadding;
                    }

                    int thumbLeft = Math.min(Math.max(
                            thumbDesiredLeft, thumbMinMin), thumbMaxMax);


                    // Positions are set by layout() directly rather than through layout params, so
                    // they last only until the next layout pass, which onLayout restores when the
                    // width is unchanged.
                    pressedThumb.layout(thumbLeft, thumbTop, thumbLeft + pressedThumb.getWidth(),
                            thumbTop + pressedThumb.getHeight());

                    //thumbの位置から、トラックのサイズを変える

                    ImageView otherThumb;
                    int otherThumbTop;
                    int otherThumbMaxMax = this.trackOffset + this.trackWidth -
                            this.thumbPadding;
                    int otherThumbMinMin = 0;
                    if(pressedThumb == this.minThumb) {
                        otherThumb = this.maxThumb;
                        otherThumbTop = otherThumb.getTop();
                        // The max thumb must stay at least one thumb width plus one step right of
                        // the min thumb; with the min thumb at 500 that is 574 in the example
                        // above.
                        otherThumbMinMin = thumbLeft + this.thumbWidth + (int)(this.pixelsPerValue);
                    } else{
                        otherThumb = this.minThumb;
                        otherThumbTop = otherThumb.getTop();
                        // Mirror case: with the max thumb at 300 the min thumb may sit no further
                        // right than 226.
                        otherThumbMaxMax = thumbLeft - this.thumbWidth - (int)(this.pixelsPerValue);
                    }

                    int otherThumbLeft = otherThumb.getLeft();

                    // The other thumb keeps its place unless the bounds push it.
                    int otherThumbDesiredLeft = otherThumbLeft;

                    int otherThumbLeftClamped = Math.min(Math.max(
                            otherThumbDesiredLeft, otherThumbMinMin), otherThumbMaxMax);

                    otherThumb.layout(otherThumbLeftClamped, otherThumbTop, otherThumbLeftClamped + otherThumb.getWidth(),
                            otherThumbTop + otherThumb.getHeight());

                    //within range を移す
                    int withinRangeTrackLeft = this.minThumb.getLeft() + this.thumbPadding + this.thumbWidth/2;
                    int withinRangeTrackRigth = this.maxThumb.getLeft()+ this.thumbPadding + this.thumbWidth/2;

                    this.withinRangeTrack.layout(withinRangeTrackLeft, this.withinRangeTrack.getTop(), withinRangeTrackRigth, this.withinRangeTrack.getBottom());

                    if(listener!=null)
                    listener.onRangeChanged(this);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != null) {
                    pressedThumb = null;
                }
                // UP and CANCEL both release the parent and report the end of touch, even when no
                // thumb was pressed.
                getParent().requestDisallowInterceptTouchEvent(false);
                if(listener!=null)
                listener.onEndTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    pressedThumb = null;
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                if(listener!=null)
                listener.onEndTouch(this);
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this listener.
        return true;
    }

    public void setTrackWithinRangeColor(int color){
        this.withinRangeTrack.setBackgroundColor(color);
    }

    public void setTrackOutRangeColor(int color){
        this.outRangeTrack.setBackgroundColor(color);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A later pass of the same width keeps the dragged thumbs and the range between them.
        int minThumbLeft = minThumb.getLeft(), maxThumbLeft = maxThumb.getLeft(), withinRangeLeft = withinRangeTrack.getLeft(), withinRangeRight = withinRangeTrack.getRight();
        // Read before super.onLayout, which puts the children back at their layout positions.
        int oldTrackWidth = this.trackWidth;
        super.onLayout(changed, left, top, right, bottom);

        this.thumbWidth = (int) (minThumb.getWidth() * thumbWidthRatio);
        this.thumbPadding = (int) (minThumb.getWidth() * paddingRatio);
        this.trackOffset = this.thumbPadding + this.thumbWidth;
        this.trackWidth = this.getWidth() - this.trackOffset * 2;

        this.pixelsPerValue = (float) this.trackWidth / this.valueSteps;

        // On the first pass, or after a width change, thumbs and track stay where super placed
        // them, since old pixel positions no longer map to the same values.
        if (oldTrackWidth > 0 && oldTrackWidth == this.trackWidth) {
            minThumb.layout(minThumbLeft, minThumb.getTop(), minThumbLeft + minThumb.getWidth(), minThumb.getBottom());
            maxThumb.layout(maxThumbLeft, maxThumb.getTop(), maxThumbLeft + maxThumb.getWidth(), maxThumb.getBottom());
            withinRangeTrack.layout(withinRangeLeft, withinRangeTrack.getTop(), withinRangeRight, withinRangeTrack.getBottom());
        }
    }

    private int positionToValue(int position) {
        // Positions at or before the track start give 0, at or past its end 48, otherwise whole
        // steps from the start: 100 px into the track at about 18.4 px per step gives 5.
        int distanceFromStart = position - this.trackOffset;
        int startMistake = 0;

        if (distanceFromStart <= 0) {
            return 0;
        }
        if (distanceFromStart >= this.trackWidth - startMistake) {
            return this.valueSteps - 1;
        }
        return (int)(distanceFromStart / this.pixelsPerValue);
    }

    public int getMinThumbValue(){
        // Right minus padding equals left + thumbPadding + thumbWidth, so a min thumb at left 0
        // sits at trackOffset and reads 0.
        int position = minThumb.getRight() - this.thumbPadding;
        return this.positionToValue(position);
    }

    public void setMinThumbValue_ByMotionEvent(int value) {

        // Accepts 0 to valueSteps - 1, and does nothing if the thumb already shows the value.
        if(value < 0 || value > this.valueSteps - 1)
            return;

        if (this.getMinThumbValue() == value) {
            return;
        }

        Rect imageRect = getScreenRect(this.minThumb);

        // The down lands at the thumb's screen center so onTouch selects this thumb; positions are
        // given in screen coordinates, the space onTouch reads through getRawX.
        int xImageLocation = (imageRect.left + imageRect.right) / 2;
        int yImageLocation = (imageRect.top + imageRect.bottom) / 2;

        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis() + 100;

        int metaState = 0;
        float xPosition = xImageLocation;
        float yPosition = yImageLocation;
        MotionEvent motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_DOWN,
                xPosition,
                yPosition,
                metaState
        );

        this.minThumb.dispatchTouchEvent(motionEvent);

        // The direction is chosen once, after the down, which does not move the thumb.
        float pixelDiff = (this.getMinThumbValue() < value) ?
                this.pixelsPerValue : -this.pixelsPerValue;

        // Each move shifts the finger by one step; the loop ends when the value matches or after
        // valueSteps moves, so a value the clamping forbids leaves the thumb at its bound.
        for(int i = 0; i < this.valueSteps; i++ ) {
            if (this.getMinThumbValue() == value) {
                break;
            }

            downTime = SystemClock.uptimeMillis();
            eventTime = SystemClock.uptimeMillis() + 100;

            xPosition = xPosition + pixelDiff;
            yPosition = yImageLocation;
            motionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_MOVE,
                    xPosition,
                    yPosition,
                    metaState
            );
            this.minThumb.dispatchTouchEvent(motionEvent);
        }

        downTime = SystemClock.uptimeMillis();
        eventTime = SystemClock.uptimeMillis() + 100;

        yPosition = yImageLocation;
        motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_UP,
                xPosition,
                yPosition,
                metaState
        );

        // The up clears pressedThumb and fires onEndTouch, as a real release would.
        this.minThumb.dispatchTouchEvent(motionEvent);
    }

    public int getMaxThumbValue(){
        // The max thumb is read at left + thumbPadding; in the example its right bound 958 gives
        // 980, past the track end, so 48.
        int position = maxThumb.getLeft() + this.thumbPadding;
        return this.positionToValue(position);
    }

    public void setMaxThumbValue_ByMotionEvent(int value) {

        // Accepts 1 to valueSteps, and does nothing if the thumb already shows the value.
        if (value <= 0 || value > this.valueSteps) {
            return;
        }

        if (this.getMaxThumbValue() == value) {
            return;
        }

        Rect imageRect = getScreenRect(this.maxThumb);

        int xImageLocation = (imageRect.left + imageRect.right) / 2;
        int yImageLocation = (imageRect.top + imageRect.bottom) / 2;

        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis() + 100;

        int metaState = 0;
        float xPosition = xImageLocation;
        float yPosition = yImageLocation;
        MotionEvent motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_DOWN,
                xPosition,
                yPosition,
                metaState
        );
        this.maxThumb.dispatchTouchEvent(motionEvent);

        float pixelDiff = (this.getMaxThumbValue() < value) ? this.pixelsPerValue : -this.pixelsPerValue;

        // One step per move, ending when the value matches or the moves run out.
        for(int i = 0; i < this.valueSteps; i++ ){
            if(this.getMaxThumbValue() == value) {
                break;
            }
            downTime = SystemClock.uptimeMillis();
            eventTime = SystemClock.uptimeMillis() + 100;

            xPosition = xPosition + pixelDiff;
            yPosition = yImageLocation;
            motionEvent = MotionEvent.obtain(
                    downTime,
                    eventTime,
                    MotionEvent.ACTION_MOVE,
                    xPosition,
                    yPosition,
                    metaState
            );
            this.maxThumb.dispatchTouchEvent(motionEvent);
        }

        downTime = SystemClock.uptimeMillis();
        eventTime = SystemClock.uptimeMillis() + 100;

        yPosition = yImageLocation;
        motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_UP,
                xPosition,
                yPosition,
                metaState
        );
        this.maxThumb.dispatchTouchEvent(motionEvent);
    }

    /**
     * Compares screen coordinates against the view's screen rectangle; points on its edges count
     * as inside.
     */
    private static boolean isPointInView(View view, float x, float y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        // point is inside view bounds
        if ((x < viewX) || (x > viewX + view.getWidth()) ||
                (y < viewY) || (y > viewY + view.getHeight())) {
            return false;
        } else {
            return true;
        }
    }

    private static Point getScreenLocation(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Point point = new Point(location[0], location[1]);
        return point;
    }

    private static Rect getScreenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1],
                location[0] + view.getWidth(), location[1] + view.getHeight());
        return rect;
    }
}
