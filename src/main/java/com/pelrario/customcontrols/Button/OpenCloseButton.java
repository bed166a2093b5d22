/*
 * Draws an animated padlock over an inflated key image. The shackle outline is rebuilt as a Path
 * from the key image's on-screen bounds, and a tap swings it open or shut while the key slides
 * sideways and an arc runs once around a circle. The unlocked flag picks the resting pose that
 * rebuildPaths draws after each layout, and animateLock and animateUnlock flip it as soon as their
 * animation starts. ObjectAnimators drive the private setters through the static Property objects,
 * and each setter updates what onDraw paints and calls invalidate. While runningAnimator is
 * started, clicks, new animations and layout rebuilds are ignored.
 */
package com.pelrario.customcontrols.Button;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelrario.customcontrols.ControlIds;

import java.util.ArrayList;
import java.util.List;

public class OpenCloseButton extends FrameLayout implements
        View.OnClickListener, View.OnLayoutChangeListener {

    View areaView;
    ImageView keyImage;
    OnToggleListener listener;
    /**
     * Set at the start of animateLock and animateUnlock, not at their end, and read by
     * rebuildPaths to choose the resting pose.
     */
    boolean unlocked;

    /**
     * Returns the inverse of the unlocked field. animateUnlock sets unlocked to true and
     * animateLock sets it to false, so a true result here means the lock-closing animation ran
     * last.
     */
    public boolean getIsLocked() {
        return !unlocked;
    }

    /**
     * Picks the arc direction. For the same value, unlocking turns the arc one way and locking
     * turns it the other way.
     */
    boolean leftLock;

    public void setIsLeftLock(boolean isLeftLock) {
        leftLock = isLeftLock;
    }

    final float liftHeight = 15f; // 锁身的上浮高度

    /**
     * Runs from -1 to 1. At 1 the shackle's free end lies right of its fixed end (locked pose),
     * and at -1 it lies left (unlocked pose).
     */
    float progressValue;
    /**
     * Lift of the shackle in pixels, with positive meaning up. Negative values during the dip push
     * it below its resting line.
     */
    float arcHeight;
    int startAngle; // 弧度起始角度
    int endAngle; // 弧度结束角度

    AnimatorSet runningAnimator;

    public interface OnToggleListener {
        void onToggle();
    }

    final float keyScale = 0.55f;
    final float dropDepth = 10f; // 锁身下落到底端后的凹陷深度
    /**
     * Extra shortening applied only to the shackle path, and only once the lift exceeds this
     * value.
     */
    final float capInset = 6f;
    final float outerStrokeWidth = 35;

    /**
     * Both paths follow nearly the same curve. This 35 px gray stroke is drawn first, and the 23
     * px dark stroke goes on top, leaving a 6 px gray rim on each side.
     */
    Paint bodyPaint = new Paint() {
        {
            setStyle(Paint.Style.STROKE);
            setStrokeWidth(outerStrokeWidth);
            setAntiAlias(true);
            setColor(0xFF999999);
        }
    }; // 锁身笔刷
    Paint shacklePaint = new Paint() {
        {
            setStyle(Paint.Style.STROKE);
            setStrokeWidth(outerStrokeWidth - 12);
            setAntiAlias(true);
            setColor(0xFF222222);
        }
    }; // 锁梁笔刷
    Paint outlinePaint = new Paint() {
        {
            setStyle(Paint.Style.STROKE);
            setStrokeWidth(6);
            setAntiAlias(true);
            setColor(0xFF1E1E1E);
        }
    }; // 锁身描边笔刷
    Paint fadePaint = new Paint() {
        {
            setStyle(Paint.Style.STROKE);
            setStrokeWidth(6);
            setAntiAlias(true);
            setColor(0xFF478C59);
            // Starts fully transparent. setUnlocked's fade sets it to 255 and fades it back to 0,
            // which briefly shows the circle it strokes.
            setAlpha(0);
        }
    }; // 外圈描边笔刷
    Paint arcPaint = new Paint() {
        {
            setStyle(Paint.Style.STROKE);
            setStrokeWidth(6);
            setAntiAlias(true);
            setColor(0xFF478C59);
        }
    }; // 弧形笔刷

    Path bodyPath; // 锁身路径
    Path shacklePath; // 锁梁路径
    Path borderPath; // 锁身轮廓路径
    Path clipPath;

    /**
     * Multiplies the lift and dip distances in rebuildPaths and the animations. buildLockPath's
     * own dropDepth offset is not scaled.
     */
    float scale = 1f;

    public OpenCloseButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFocusable(true);
        setClickable(true);

        // Inflates the control's layout into this FrameLayout. The findViewById calls below depend
        // on the ids in that layout.
        LayoutInflater.from(context).inflate(
                ControlIds.LayoutIds.view_ninjalock_operate_button, this);

        areaView = findViewById(ControlIds.ViewIds.view_area);
        keyImage = (ImageView) findViewById(ControlIds.ViewIds.image_key_base);
        View backgroundView = findViewById(ControlIds.ViewIds.background_view);

        this.setClickable(true);
        this.setOnClickListener(this);
        // Taps on the key image and on the background go to the same onClick, so they toggle too.
        keyImage.setOnClickListener(this);
        backgroundView.setOnClickListener(this);

        // The paths are built from child bounds, so they are rebuilt whenever this view's layout
        // changes.
        addOnLayoutChangeListener(this);
    }

    public void setListner(OnToggleListener listner) {
        this.listener = listner;
    }

    @Override
    public synchronized void onLayoutChange(View v, int left, int top,
                                            int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                            int oldBottom) {
        if (left == 0 && top == 0 && right == 0 && bottom == 0) {
            return; // Not laid out yet
        }
        rebuildPaths();
        invalidate();
    }

    private void rebuildPaths() {
        // Mid-animation the animators own the paths. Rebuilding here would snap them to the
        // resting pose.
        if (isAnimating()) {
            return;
        }
        if (unlocked) {
            int[] bounds = getKeyBounds(keyImage);
            // Unlocked pose: the key shifts right by 0.45 × 0.7 of its drawn width (for example,
            // 100 px gives 31.5 px), the same end point animateUnlock slides it to.
            keyImage.setTranslationX(bounds[2] * 0.45f * 0.7f);
            bodyPath = buildLockPath(-1, scale * liftHeight, false);
            shacklePath = buildLockPath(-1, scale * liftHeight, true);
        } else {
            keyImage.setTranslationX(0);
            bodyPath = buildLockPath(1f, 0, false);
            shacklePath = buildLockPath(1f, 0, true);
        }
        borderPath = new Path();
        // The radius is half the smaller side, using integer division. For example, a 301×200 view
        // gets radius 100 centered at (150, 100).
        float size = Math.min(getWidth() / 2, getHeight() / 2);
        borderPath.addCircle(getWidth() / 2, getHeight() / 2, size,
                Path.Direction.CCW);
        clipPath = new Path();
        clipPath.addCircle(getWidth() / 2, getHeight() / 2,
                size, Path.Direction.CCW);
    }

    @Override
    public void onClick(View v) {
        // Ignored while disabled or while the main animation runs, including its start delay, so a
        // double tap can't start overlapping animations.
        if (!isEnabled() || isAnimating()) {
            return;
        }
        // The listener hears of the tap before the animation starts. In this class it is called
        // only from taps, never from setUnlocked.
        if (listener != null) {
            listener.onToggle();
        }
        if (unlocked) {
            // Tap animations use a 1000 ms swing after a 500 ms start delay.
            animateLock(1000, 500);
        } else {
            animateUnlock(1000, 500);
        }
    }

    public final void setUnlocked(boolean val, boolean animate) {
        if (animate) {
            if (unlocked != val) {
                // The fade runs only when nothing is animating. Mid-animation, the animateLock or
                // animateUnlock call below also returns early, so the request has no effect.
                if (!isAnimating()) {
                    // The ObjectAnimator reaches the private setCircleAlpha through the
                    // CIRCLE_ALPHA property.
                    Animator clipAnim = ObjectAnimator.ofInt(this, CIRCLE_ALPHA,
                            255, 0);
                    clipAnim.setDuration(1500);
                    clipAnim.start();
                }
                if (val) {
                    animateUnlock(300, 0);
                } else {
                    animateLock(300, 0);
                }
            }
        } else {
            // Without animation the flag changes at once. If an animation is running, rebuildPaths
            // returns early, so only the flag changes.
            unlocked = val;
            rebuildPaths();
            this.invalidate();
        }
    }

    private void setProgress(float val) {
        progressValue = val;
        // Every frame rebuilds both paths from the current progress and the current lift.
        bodyPath = buildLockPath(progressValue, arcHeight, false);
        shacklePath = buildLockPath(progressValue, arcHeight, true);
        invalidate();
    }

    /**
     * The "uheight" animations reach this setter through UHEIGHT. It redraws with the current
     * progressValue.
     */
    private void setUheight(float val) {
        arcHeight = val;
        bodyPath = buildLockPath(progressValue, arcHeight, false);
        shacklePath = buildLockPath(progressValue, arcHeight, true);
        invalidate();
    }

    private void setStartAngle(int val) {
        startAngle = val;
        invalidate();
    }

    private void setEndAngle(int val) {
        endAngle = val;
        invalidate();
    }

    private void setCircleAlpha(int val) {
        fadePaint.setAlpha(val);
        invalidate();
    }

    /**
     * A Property lets ObjectAnimator call the private setters directly instead of looking up a
     * setter by name.
     */
    private static final Property<OpenCloseButton, Float> PROGRESS =
            new Property<OpenCloseButton, Float>(Float.class, "progress") {
                @Override
                public Float get(OpenCloseButton b) {
                    return b.progressValue;
                }

                @Override
                public void set(OpenCloseButton b, Float v) {
                    b.setProgress(v);
                }
            };

    private static final Property<OpenCloseButton, Float> UHEIGHT =
            new Property<OpenCloseButton, Float>(Float.class, "uheight") {
                @Override
                public Float get(OpenCloseButton b) {
                    return b.arcHeight;
                }

                @Override
                public void set(OpenCloseButton b, Float v) {
                    b.setUheight(v);
                }
            };

    private static final Property<OpenCloseButton, Integer> START_ANGLE =
            new Property<OpenCloseButton, Integer>(Integer.class, "startAngle") {
                @Override
                public Integer get(OpenCloseButton b) {
                    return b.startAngle;
                }

                @Override
                public void set(OpenCloseButton b, Integer v) {
                    b.setStartAngle(v);
                }
            };

    private static final Property<OpenCloseButton, Integer> END_ANGLE =
            new Property<OpenCloseButton, Integer>(Integer.class, "endAngle") {
                @Override
                public Integer get(OpenCloseButton b) {
                    return b.endAngle;
                }

                @Override
                public void set(OpenCloseButton b, Integer v) {
                    b.setEndAngle(v);
                }
            };

    private static final Property<OpenCloseButton, Integer> CIRCLE_ALPHA =
            new Property<OpenCloseButton, Integer>(Integer.class, "circleAlpha") {
                @Override
                public Integer get(OpenCloseButton b) {
                    return b.fadePaint.getAlpha();
                }

                @Override
                public void set(OpenCloseButton b, Integer v) {
                    b.setCircleAlpha(v);
                }
            };

    /**
     * Only the main AnimatorSet is tracked; the arc and fade animators run on their own. isStarted
     * stays true through the start delay.
     */
    public final boolean isAnimating() {
        return runningAnimator != null && runningAnimator.isStarted();
    }

    private synchronized void animateLock(int progressAni, int delay) {
        if (isAnimating()) {
            return;
        }
        // Opposite arc direction to animateUnlock for the same leftLock.
        buildArcAnimator(!leftLock).start();
        AnimatorSet animSet = new AnimatorSet();
        // Set before starting so the swing frames, which reuse arcHeight, draw the shackle lifted
        // while it swings back.
        arcHeight = liftHeight;
        Animator liftAnim = ObjectAnimator.ofFloat(this, UHEIGHT,
                scale * liftHeight, scale * -dropDepth); // 上移后下落
        liftAnim.setDuration(100);
        Animator dropAnim = ObjectAnimator.ofFloat(this, UHEIGHT, scale
                * -dropDepth, 0); // 上移后下落
        dropAnim.setDuration(50);

        AnimatorSet set = new AnimatorSet();
        progressValue = -1f;
        Animator progAnim = ObjectAnimator.ofFloat(this, PROGRESS, -1f, 1f);
        progAnim.setDuration(progressAni);
        Animator keyAnim = ObjectAnimator.ofFloat(keyImage, "translationX",
                keyImage.getTranslationX(), 0f); // 钥匙左移
        keyAnim.setDuration(progressAni);
        set.playTogether(progAnim, keyAnim);
        List<Animator> list = new ArrayList<Animator>();
        list.add(set);
        list.add(liftAnim);
        list.add(dropAnim);
        // Lock order: first the swing from -1 to 1 while the key slides back to 0 (progressAni
        // ms), then the lift falls from +15·scale to -10·scale (100 ms) and springs back to 0 (50
        // ms). That is 1000 + 100 + 50 = 1150 ms after the delay for a tap.
        animSet.playSequentially(list);
        animSet.setStartDelay(delay);
        runningAnimator = animSet;
        animSet.start();
        // The flag flips as soon as the animation starts, so getIsLocked reports the target state
        // for the whole animation.
        unlocked = false;
    }

    private synchronized void animateUnlock(int progressAni, int delay) {
        if (isAnimating()) {
            return;
        }
        buildArcAnimator(leftLock).start();
        AnimatorSet animSet = new AnimatorSet();
        // Starts from the resting line so the dip begins at 0.
        arcHeight = 0;
        Animator liftAnim = ObjectAnimator.ofFloat(this, UHEIGHT, 0,
                scale * -dropDepth);
        liftAnim.setDuration(50);
        Animator dropAnim = ObjectAnimator.ofFloat(this, UHEIGHT, scale
                * -dropDepth, scale * liftHeight);
        dropAnim.setDuration(100);

        AnimatorSet set = new AnimatorSet();
        int[] bounds = getKeyBounds(keyImage);
        progressValue = 1f;
        Animator progAnim = ObjectAnimator.ofFloat(this, PROGRESS, 1f, -1f);
        progAnim.setDuration(progressAni);
        Animator keyAnim = ObjectAnimator.ofFloat(keyImage, "translationX", 0,
                bounds[2] * 0.45f * 0.7f); // 钥匙右移
        keyAnim.setDuration(progressAni);
        set.playTogether(progAnim, keyAnim);
        List<Animator> list = new ArrayList<Animator>();
        list.add(liftAnim);
        list.add(dropAnim);
        list.add(set);
        // Unlock runs the reverse order: a dip to -10·scale (50 ms), a rise to +15·scale (100 ms),
        // then the swing from 1 to -1 while the key slides right by 0.315 of its width.
        animSet.playSequentially(list);
        animSet.setStartDelay(delay);
        runningAnimator = animSet;
        animSet.start();
        unlocked = true;
    }

    private AnimatorSet buildArcAnimator(boolean right) {
        AnimatorSet animSet = new AnimatorSet();
        // Both angles restart at -90 degrees, the top of the circle, since canvas angles grow
        // clockwise from the positive x axis.
        startAngle = -90;
        endAngle = -90;
        // Both angles turn one full circle, the end angle starting later
        Animator startAnim = ObjectAnimator.ofInt(this, START_ANGLE,
                startAngle, right ? (startAngle + 360) : (startAngle - 360));
        startAnim.setDuration(2000);
        Animator endAnim = ObjectAnimator.ofInt(this, END_ANGLE, startAngle,
                (right ? (startAngle + 360) : (startAngle - 360)));
        endAnim.setDuration(1500);
        // The end angle starts 500 ms later and runs for 1500 ms, so both angles finish the full
        // turn at 2000 ms, where onDraw's sweep returns to 0.
        endAnim.setStartDelay(500);
        animSet.playTogether(startAnim, endAnim);
        return animSet;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (bodyPath != null) {
            canvas.drawPath(bodyPath, bodyPaint); // 画锁身
        }
        if (shacklePath != null) {
            canvas.drawPath(shacklePath, shacklePaint); // 画锁梁
        }
        if (borderPath != null) {
            canvas.drawPath(borderPath, outlinePaint); // 画锁宫内边框
        }
        if (clipPath != null) {
            canvas.drawPath(clipPath, fadePaint);
        }
        // Same circle as borderPath and clipPath, recomputed on each draw because the arc has no
        // Path of its own.
        float size = Math.min(getWidth() / 2, getHeight() / 2);
        RectF rF = new RectF(getWidth() / 2 - size, getHeight() / 2 - size,
                getWidth() / 2 + size, getHeight() / 2 + size);
        // The sweep is startAngle - endAngle. For example, start 0 and end -90 draw a 90-degree
        // arc clockwise from 0. Equal angles draw nothing, and negative sweeps draw
        // counterclockwise.
        canvas.drawArc(rF, startAngle, startAngle - endAngle, false, arcPaint);
    }

    /**
     * Builds one open shackle outline from the key image bounds: a leg up from shackleStart, a
     * cubic bow whose control points sit bodyHeight higher, and a leg down at shackleEnd. With a
     * key width of 100, shacklePadding is 22.5, and shackleEnd lies 55 px right of shackleStart at
     * progress 1 and 55 px left at -1.
     */
    private Path buildLockPath(float progressPosition, float uHeight,
                               boolean shackle) {
        int[] bounds = getKeyBounds(keyImage);
        float shacklePadding = bounds[2] * 0.45f / 2;
        float shackleTop = bounds[1];
        float bodyHeight = bounds[3] * 0.7f;
        float shackleStart = 0 + bounds[0] + shacklePadding
                + keyImage.getTranslationX();
        float shackleEnd = (bounds[2] - shacklePadding * 2)
                * progressPosition + shackleStart;
        Path shackle1 = new Path();
        shackle1.moveTo(shackleStart, shackleTop);
        // The leg rises dropDepth plus the lift, so a negative uHeight during the dip shortens it.
        shackle1.lineTo(shackleStart, shackleTop - dropDepth - uHeight); // 锁身左侧边线向上延伸10
        shackle1.cubicTo(shackleStart, shackleTop - bodyHeight - dropDepth
                - uHeight, shackleEnd, shackleTop - bodyHeight - dropDepth
                - uHeight, shackleEnd, shackleTop - dropDepth - uHeight);
        // The free leg ends uHeight above shackleTop when lifted, otherwise at shackleTop. The
        // shackle path alone stops capInset shorter once uHeight exceeds capInset: uHeight 15 ends
        // the body at shackleTop-15 and the shackle at shackleTop-21.
        shackle1.lineTo(shackleEnd, uHeight > 0 ? shackleTop - uHeight
                - (shackle && uHeight > capInset ? capInset : 0) : shackleTop
                - (shackle && uHeight > capInset ? capInset : 0));
        return shackle1;
    }

    /**
     * Returns {left, top, width, height} of the drawn key image. The size is the intrinsic size
     * times the image-matrix scale (indexes 0 and 4 hold the X and Y scale), centered in the view,
     * and the result is all zeros without a view or drawable. For example, a 200×100 drawable at
     * scale 0.5 in a 300×150 view gives 100×50, left 100 plus the root offset, and top 50 plus
     * getTop().
     */
    private int[] getKeyBounds(ImageView imageView) {
        int[] first = new int[4];
        if (imageView == null) {
            return first;
        }
        if (imageView.getDrawable() == null) {
            return first;
        }
        float[] values = new float[9];
        imageView.getImageMatrix().getValues(values);
        float scaleX = values[0];
        float scaleY = values[4];
        Drawable d = imageView.getDrawable();
        int orginW = d.getIntrinsicWidth(); // 原始图片的大小
        int orginH = d.getIntrinsicHeight();
        int subDrawableW = Math.round(orginW * scaleX); // 缩放后的钥匙图片大小
        int subDrawableH = Math.round(orginH * scaleY);
        first[2] = subDrawableW;
        first[3] = subDrawableH;
        int viewW = imageView.getWidth();
        int viewH = imageView.getHeight();
        float space = (viewH - subDrawableH) / 2;
        // Left is measured in root_view coordinates, but top is relative only to the image's
        // direct parent.
        first[0] = (viewW - subDrawableW) / 2 + getLeftInRoot(imageView);
        first[1] = (int) space + imageView.getTop();
        return first;
    }

    /**
     * Sums getLeft up the parent chain until the parent is root_view, so the view must sit inside
     * root_view.
     */
    private int getLeftInRoot(View view) {
        View root = findViewById(ControlIds.ViewIds.root_view);
        if (view.getParent() == root) {
            return view.getLeft();
        } else {
            return view.getLeft() + getLeftInRoot((View) view.getParent());
        }
    }
}
