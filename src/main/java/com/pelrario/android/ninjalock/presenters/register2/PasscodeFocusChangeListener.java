/*
 * When the unfocus layout gains focus, hides the soft keyboard and asks the passcode fragment to
 * restore its spacer height.
 */
package com.pelrario.android.ninjalock.presenters.register2;

import android.view.View;

import com.pelrario.android.ninjalock.util.AppUtils;

final class PasscodeFocusChangeListener implements View.OnFocusChangeListener {
    final PasscodeFragment fragment;

    PasscodeFocusChangeListener(PasscodeFragment fragment){
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus matters. Losing focus does nothing.
        if (hasFocus) {
            AppUtils.hideKeyboard(this.fragment.activity, this.fragment.unfocusLayout);
            this.fragment.restoreSpacerHeight();
        }
    }
}
