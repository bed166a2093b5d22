package com.pelrario.android.ninjalock.presenters.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.pelrario.android.ninjalock.R;

/**
 * Text field that shows a clear (X) drawable at its right edge only while it has focus and holds
 * text; tapping that area on release empties the field.
 */
public class ClearableEditText extends EditText {

    private Drawable clearIcon;
    /**
     * Divisor for the icon's intrinsic size, so a 96 px wide asset is drawn 48 px wide.
     */
    private final int iconScale = 2; // using x2 drawables, scale down into x1 sizes

    public ClearableEditText(Context context) {
        super(context);
        clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.cross_button_2x);
        initListeners();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.cross_button_2x);
        initListeners();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.cross_button_2x);
        initListeners();
    }

    private void initListeners() {

        // Set bounds of our X button.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth() / iconScale, clearIcon.getIntrinsicHeight() / iconScale);
        // There may be initial text in the field, so update button visibility.
        updateClearButton();
        // Initialize our touch listener.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // The listener is only installed on this view, so the cast always holds.
                EditText et = (EditText) v;

                // Is there an X button to click?
                if (et.getCompoundDrawables()[2] == null)
                    return false;

                // Only check for actions being performed on the ACTION_UP event.
                if (event.getAction() != MotionEvent.ACTION_UP)
                    return false;

                // The ACTION_UP event has been triggered. Now lets see if the event point falls within the X button bounds.
                if (event.getX() > et.getWidth() - et.getPaddingRight() - clearIcon.getIntrinsicWidth()) {

                    // Clear the text and update the X button visibility.
                    et.setText("");
                    ClearableEditText.this.updateClearButton();
                }
                // Returning false even after clearing lets the normal EditText touch handling
                // still run.
                return false;
            }
        });

        // Setup our focus change listener.
        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                ClearableEditText.this.updateClearButton();
            }
        });

        // Setup the text changed listener for this instance of ClearableEditText.
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                ClearableEditText.this.updateClearButton();
            }
        });
    }

    // Update the visibility of the X button.
    final void updateClearButton() {
        // Comparing against "" rather than checking null relies on getText never being null for an
        // EditText.
        this.setClearButtonVisible(this.hasFocus() && !this.getText().toString().equals(""));
    }

    // Set visbility of the X button.
    void setClearButtonVisible(boolean visible) {
        // Rebuilds the compound drawables keeping left, top and bottom as they are; only the right
        // slot is toggled.
        if(visible)
            this.setCompoundDrawables(this.getCompoundDrawables()[0], this.getCompoundDrawables()[1], clearIcon, this.getCompoundDrawables()[3]);
        else
            this.setCompoundDrawables(this.getCompoundDrawables()[0], this.getCompoundDrawables()[1], null, this.getCompoundDrawables()[3]);
    }
}
