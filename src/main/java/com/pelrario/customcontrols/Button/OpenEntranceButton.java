/*
 * Frame that inflates an area view and an image, and on a click of either the frame or the image
 * notifies the listener, then animates an outlined box around the image opening from the middle.
 * ObjectAnimator drives setLeftWidthRatio and setRightWidthRatio from 1 to 0 by property name
 * while fading the shared paint. Each setter rebuilds its half as a fresh Path and invalidates so
 * onDraw strokes it. Both paths stay null until the first click, so nothing is stroked before
 * then.
 */
package com.pelrario.customcontrols.Button;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelrario.customcontrols.R;

public class OpenEntranceButton extends FrameLayout implements View.OnClickListener {

    Path leftPath;
    Path rightPath;
    View areaView;
    ImageView entranceImage;
    public interface EntranceListener{
        void onEntranceOpened();
    }
    EntranceListener listener;

    public void setListner(EntranceListener listener) {
        this.listener = listener;
    }

    public OpenEntranceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setFocusable(true);
        this.setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.view_ninjaentrance_button, this);
        areaView = findViewById(R.id.view_area);
        entranceImage = (ImageView) findViewById(R.id.image_open_entrance_button);
        this.setOnClickListener(this);
        this.entranceImage.setOnClickListener(this);
    }

    /**
     * The paint's alpha is left at 0 after an animation ends; the next click's animator starts it
     * again from 255.
     */
    final float strokeWidth = 8;
    Paint paint = new Paint() {
        {
            setStyle(Style.STROKE);
            setStrokeWidth(strokeWidth);
            setAntiAlias(true);
            setColor(0xFF478C59);
        }
    };

    @Override
    public void onDraw(Canvas canvas) {
        if (leftPath != null)
            canvas.drawPath(leftPath, paint);
        if (rightPath != null)
            canvas.drawPath(rightPath, paint);
    }

    @Override
    public void onClick(View view) {
        if(listener!=null){
            listener.onEntranceOpened();
        }

        AnimatorSet set = new AnimatorSet();

        // The name is resolved to setLeftWidthRatio by reflection, so renaming either one breaks
        // the animation.
        ObjectAnimator leftAni = ObjectAnimator.ofFloat(this, "leftWidthRatio",1,0);
        leftAni.setDuration(1000);

        ObjectAnimator rightAni = ObjectAnimator.ofFloat(this, "rightWidthRatio",1,0);
        rightAni.setDuration(1000);

        // Changing the paint alpha alone does not invalidate; the view redraws because the two
        // width setters, animated over the same duration, call invalidate.
        ObjectAnimator alphaAni = ObjectAnimator.ofInt(paint, "alpha",255,0);
        alphaAni.setDuration(1000);

        set.playTogether(leftAni, rightAni, alphaAni);
        set.start();
    }

    public void setLeftWidthRatio(float value) {

        int[] imageBounds = getImageBounds(entranceImage);

        // The box is the image rectangle padded by 100 px left and right and 50 px above and
        // below, recomputed each frame; an image at x 50, y 40, 200 by 100 gives -50, -10 to 350,
        // 190, and at value 0.5 the left half spans -50 to 50.
        float left = imageBounds[0] - 100;
        float top = imageBounds[1] - 50;
        float right = imageBounds[0] + imageBounds[2] + 100;
        float bottom = imageBounds[1] + imageBounds[3] + 50;

        leftPath = new Path();
        leftPath.addRect(left, top, left + (right - left) / 2 * value, bottom, Path.Direction.CCW);

        invalidate();
    }

    public void setRightWidthRatio(float value) {

        int[] imageBounds = getImageBounds(entranceImage);

        float left = imageBounds[0] - 100;
        float top = imageBounds[1] - 50;
        float right = imageBounds[0] + imageBounds[2] + 100;
        float bottom = imageBounds[1] + imageBounds[3] + 50;

        rightPath = new Path();
        // The right half stays anchored to the outer right edge and narrows toward it; with the
        // box above and value 0.5 it spans 250 to 350.
        rightPath.addRect(right - (right - left) / 2 * value, top, right, bottom, Path.Direction.CCW);

        invalidate();
    }

    /**
     * Sums getLeft up the parent chain until the parent is this button, whose canvas the halves
     * are drawn on.
     */
    private int getAbsoluteLeft(View myView) {
        return myView.getParent() == this ? myView.getLeft() : myView.getLeft() + getAbsoluteLeft((View) myView.getParent());
    }

    //x,y,w,hで返ってくる
    private int[] getImageBounds(ImageView iv) {
        int[] bounds = new int[4];
        // With no view or drawable, all four entries stay zero.
        if (iv == null || iv.getDrawable() == null)
            return bounds;

        float[] values = new float[9];
        // Only the matrix scale is read; the offset inside the view comes from the centering
        // below. A 100 by 50 drawable at scale 2 in a 300 by 200 view gives 200 by 100 at left 50,
        // top 50 relative to the view.
        iv.getImageMatrix().getValues(values);

        // Calculate the actual dimensions
        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];
        Drawable drawable = iv.getDrawable();
        int origW = drawable.getIntrinsicWidth();
        int origH = drawable.getIntrinsicHeight();
        int actW = Math.round(origW * scaleX);
        int actH = Math.round(origH * scaleY);

        bounds[2] = actW;
        bounds[3] = actH;
        // Get image position
        // We assume that the image is centered into ImageView
        int imgViewW = iv.getWidth();
        int imgViewH = iv.getHeight();
        int top = (imgViewH - actH) / 2;
        int left = (imgViewW - actW) / 2;
        bounds[0] = getAbsoluteLeft(iv) + left;
        // Only the view's own top is used here, as the image is a direct child of this button.
        bounds[1] = iv.getTop() + top;
        return bounds;
    }
}
