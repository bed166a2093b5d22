/*
 * Button that, on each click, sets clicked, scales the clicked view briefly about its center and
 * starts two fading ring animations, the second 100 ms after the first. Each animation frame
 * invalidates, and onDraw strokes one circle per animator in the inherited color, its radius
 * growing from half to the full view width.
 */
package com.pelrario.customcontrols.Button;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.ScaleAnimation;

import java.util.ArrayList;

public class RippleButton extends ColorButton {

    public RippleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean clicked;
    @Override
    public void onClick(View v) {
        super.onClick(v);
        this.clicked = true;
        onButtonClick(v);
    }

    @Override
    protected final void setup() {
        super.setup();

        animators = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Called with no target, this resolves to the inherited ValueAnimator factory, so
            // ratio and alpha are only values read back by name in onDraw.
            ValueAnimator ani = ObjectAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofFloat("ratio", 1f, 2f),
                    PropertyValuesHolder.ofInt("alpha", 255, 0));
            ani.setDuration(400);
            ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                    RippleButton.this.invalidate();
                }
            });
            ani.setStartDelay(i * 100);
            animators.add(ani);
        }
    }

    ArrayList<ValueAnimator> animators;

    @Override
    protected final void onButtonClick(View view) {
        super.onButtonClick(view);
        //ボタンレベルのアニメーション
        ScaleAnimation sca;
        sca = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, view.getWidth()/2,  view.getHeight()/2);
        sca.setDuration(200);
        sca.setFillAfter(false);
        sca.setRepeatMode(android.view.animation.Animation.REVERSE);
        view.startAnimation(sca);

        for (ValueAnimator ani : animators)
            ani.start();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (ValueAnimator ani : animators) {
            // Before a ring starts it has no animated value yet, so an idle ring is drawn at ratio
            // 1.
            Object ratioValue = ani.getAnimatedValue("ratio");
            float ratio = ratioValue != null ? (float)ratioValue : 1f;
            // With width 100, the radius runs from 50 at ratio 1 to 100 at ratio 2.
            float radius = ratio * getWidth() / 2;
            Paint paint = new Paint();
            paint.setColor(this.color);
            Object alpha = ani.getAnimatedValue("alpha");
            // While animating, this alpha replaces the alpha bits of color.
            if(alpha != null)
                paint.setAlpha((int)alpha);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
        }
    }
}
