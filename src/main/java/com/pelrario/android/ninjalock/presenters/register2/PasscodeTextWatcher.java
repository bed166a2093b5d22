/*
 * Keeps the passcode screen's OK button in step with the text field by rechecking it after every
 * edit.
 */
package com.pelrario.android.ninjalock.presenters.register2;

import android.text.Editable;
import android.text.TextWatcher;

final class PasscodeTextWatcher implements TextWatcher {
    final PasscodeFragment fragment;

    PasscodeTextWatcher(PasscodeFragment fragment){
        super();
        this.fragment = fragment;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Only afterTextChanged acts. The recheck reads the field's current length, so pastes and
        // deletions are handled the same way as typing.
        this.fragment.updateSubmitButton();
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
