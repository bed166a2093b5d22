/*
 * Shows a confirmation notice about receiving the passcode by phone. Its listener opens the dialer
 * only if the user confirms.
 */
package com.pelrario.android.ninjalock.presenters.register2;

import android.view.View;

import com.pelrario.android.ninjalock.R;

final class TelPasscodeClickListener implements View.OnClickListener {

    final PasscodeFragment fragment;

    TelPasscodeClickListener(PasscodeFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // This listener is passed as the parent so TelDialConfirmListener can reach the fragment
        // through it.
        this.fragment.activity.showDialogRes(R.string.id_lang_common_confirmation, R.string.id_lang_tel_passcode_notice, new TelDialConfirmListener(this), true);
    }
}
