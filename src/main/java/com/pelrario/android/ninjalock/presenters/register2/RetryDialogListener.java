/*
 * Listener for the trial-limit-exceeded dialog. A button press reopens the soft keyboard on the
 * passcode field.
 */
package com.pelrario.android.ninjalock.presenters.register2;

import android.content.DialogInterface;

import com.pelrario.android.ninjalock.util.AppUtils;

final class RetryDialogListener implements DialogInterface.OnClickListener {
    final PasscodeFragment fragment;

    RetryDialogListener(PasscodeFragment fragment){
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppUtils.showKeyboard(this.fragment.activity, this.fragment.passcodeEditText);
    }
}
