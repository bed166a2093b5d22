/*
 * Button that installs itself as its own click listener from each constructor via setup() and
 * holds a drawing color for subclasses; setColor stores the value and invalidates so the next draw
 * uses it.
 */
package com.pelrario.customcontrols.Button;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class ColorButton extends Button implements View.OnClickListener {

    /**
     * Taken as given; this default has no alpha bits set.
     */
    protected int color = 0x888888;

    public ColorButton(Context context) {
        super(context);
        this.setup();
    }

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setup();
    }

    public ColorButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setup();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    protected void setup() {

        this.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    }

    protected void onButtonClick(View view) {

    }
}
