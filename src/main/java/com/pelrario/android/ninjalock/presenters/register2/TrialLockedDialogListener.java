/*
 * Listener for the trial-locked dialog. A button press reopens the soft keyboard on the passcode
 * field.
 */
package com.pelrario.android.ninjalock.presenters.register2;

import android.content.DialogInterface;

import com.pelrario.android.ninjalock.util.AppUtils;

final class TrialLockedDialogListener implements DialogInterface.OnClickListener {

    final PasscodeFragment fragment;

    TrialLockedDialogListener(PasscodeFragment fragment){
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppUtils.showKeyboard(this.fragment.activity, this.fragment.passcodeEditText);
    }

}
