package com.pelrario.android.ninjalock.presenters.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Content layer that follows horizontal drags between swipeLeftMin and swipeRightMax, then snaps
 * out or back on release.
 */
public class SwipeableView extends FrameLayout implements View.OnTouchListener {

    /**
     * A view that can be dragged horizontally or swiped left or right to
     * reveal whatever is below it.
     */
    public SwipeableView(Context context) {
        super(context);
        init(context);
    }

    public SwipeableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setSwipeable(boolean swipe) {
        swipeable = swipe;
    }

    public void setSwipeRightMax(int max) {
        this.swipeRightMax = max;
        // A release must pass half the limit to swipe out, e.g. max 200 gives threshold 100.
        this.swipeRightThreshold = max / 2;
    }

    public void setSwipeLeftMin(int min) {
        this.swipeLeftMin = min;
        // The left limit is expected to be negative, e.g. min -200 gives threshold -100; a release
        // below it swipes out left.
        this.swipeLeftThreshold = min / 2;
    }

    private void init(Context context) {
        // Small movements under the system touch slop do not start a drag, so a tap stays a tap.
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.animDuration = context.getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        setOnTouchListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        StringBuilder msg;
        msg = new StringBuilder();
        msg.append("motionEvent=").append(motionEvent.getActionMasked());
        msg.append(", motionEvent.getRawX=").append(motionEvent.getRawX());
        msg.append(", motionEvent.getRawY").append(motionEvent.getRawY());

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // When swipeable is off, touches fall through (returns false) to other handlers.
                if (swipeable) {
                    // Save the X pixel location of the pointer when it was pressed.
                    downX = motionEvent.getRawX();
                    // Drags are relative to the translation at press time, so a swiped-out view
                    // can be dragged back from where it rests.
                    startTranslationX = getTranslationX();
                    if (swipeListener != null) swipeListener.onPress(this);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Drag was cancelled, so we set the view back to its original position.
                dragging = false;
                animateBack(true);
                if (swipeListener != null) swipeListener.onRelease(this, false);
                break;
            case MotionEvent.ACTION_UP:
                if (swipeable) {
                    if (dragging) {
                        // The drag event has been completed, so we decide where to leave the
                        // view: swiped out if it passed the threshold of its direction,
                        // otherwise back at its original position.
                        dragging = false;
                        float currentX = getTranslationX();
                        // The direction is decided by the sign of the final translation, not by
                        // the last movement; exactly 0 goes through the left branch and animates
                        // back.
                        if (currentX > 0) {
                            if (currentX > swipeRightThreshold) {
                                swipeOut(true);
                            } else {
                                animateBack(true);
                            }
                        } else {
                            if (currentX < swipeLeftThreshold) {
                                swipeOut(false);
                            } else {
                                animateBack(true);
                            }
                        }
                        if (swipeListener != null) swipeListener.onRelease(this, false);
                    } else {
                        // No drag happened, so the release is reported as a single tap.
                        if (swipeListener != null) swipeListener.onRelease(this, true);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (swipeable) {

                    float deltaX = motionEvent.getRawX() - downX;
                    if (!dragging && Math.abs(deltaX) > touchSlop) {
                        dragging = true;
                        if (swipeListener != null) swipeListener.onDragStart();
                    }

                    if (dragging) {

                        // Left or right swipe offsets are reduced by the touch slop.
                        int intDeltaX = (int) deltaX;
                        int effectiveDeltaX = 0;
                        if (intDeltaX > 0) {
                            // Subtracting the slop removes the jump when dragging starts: with
                            // slop 8, a 20 px move shifts the view 12 px.
                            effectiveDeltaX = Math.max(Math.abs(intDeltaX) - touchSlop, 0);
                        } else if (intDeltaX < 0) {
                            effectiveDeltaX = Math.min(-(Math.abs(intDeltaX) - touchSlop), 0);
                        }
                        // Updating the translation should be clamped between left and right limits.
                        float newTranslationX = startTranslationX + effectiveDeltaX;
                        // Clamping right first then left assumes swipeLeftMin ≤ swipeRightMax;
                        // both default to 0, which keeps the view fixed until the limits are set.
                        newTranslationX = Math.min(newTranslationX, swipeRightMax);
                        newTranslationX = Math.max(newTranslationX, swipeLeftMin);
                        // Move the view to the new location.
                        setTranslationX(newTranslationX);
                    }

                    // Terminate event processing on this view.
                    return true;
                }
                break;

            }

        return false;
    }


    /**
     * Animates the view out to the right limit or to the left limit.
     */
    private void swipeOut(boolean rightalignment) {
        // Swipe out stops at the configured limit, not off screen, leaving the revealed area
        // exposed.
        float translateTo = rightalignment ? swipeRightMax : swipeLeftMin;
        long duration = animDuration;
        animate().translationX(translateTo).setDuration(duration);
    }


    /**
     * Animates the view back to its starting position.
     *
     * @param animate Set to true to animate resetting the view back to the
     *                starting position, or set to false to just move there
     *                instantly.
     */
    public final void animateBack(boolean animate) {
        // A zero duration still goes through the animator, so the reset finishes on the next
        // frame, not synchronously.
        long duration = animate ? animDuration : 0;
        animate().translationX(0).setDuration(duration);
    }


    /**
     * Sets the listener for press, drag and release events of this view.
     *
     * @param listener
     */
    public void setSwipeChangeListener(SwipeListener listener) {
        this.swipeListener = listener;
    }


    public interface SwipeListener {
        /**
         * Called when the user starts dragging the view.
         */
        void onDragStart();

        /**
         * Called when the view is first pressed, before a drag event has been detected.
         * A pointer up event after this means the view was clicked without being dragged.
         */
        void onPress(SwipeableView view);

        // Called when the pointer is released; singleTap is true if the view was not dragged.
        void onRelease(SwipeableView view, boolean singleTap);
    }

    /**
     * Fields are at the end of the class; limits and thresholds are zero until the setters are
     * called.
     */
    private boolean swipeable = true;
    private boolean dragging = false;
    private long animDuration;
    private int touchSlop;
    private float downX;
    private float startTranslationX;
    private int swipeRightMax;
    private int swipeRightThreshold;
    private int swipeLeftMin;
    private int swipeLeftThreshold;
    private SwipeListener swipeListener;
}
