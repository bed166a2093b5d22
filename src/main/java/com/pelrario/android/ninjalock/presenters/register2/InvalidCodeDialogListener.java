/*
 * Dialog listener for the invalid-code error. Any button reopens the soft keyboard on the passcode
 * field so the user can type again.
 */
package com.pelrario.android.ninjalock.presenters.register2;

import android.content.DialogInterface;

import com.pelrario.android.ninjalock.util.AppUtils;

final class InvalidCodeDialogListener implements DialogInterface.OnClickListener {

    final PasscodeFragment fragment;

    InvalidCodeDialogListener(PasscodeFragment fragment){
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppUtils.showKeyboard(this.fragment.activity, this.fragment.passcodeEditText);
    }
}
