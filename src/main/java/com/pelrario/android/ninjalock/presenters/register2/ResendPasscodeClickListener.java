/*
 * Asks the server to send the passcode again for the flow selected by inputMode, then shows a
 * success, locked or failure message.
 */
package com.pelrario.android.ninjalock.presenters.register2;

import android.view.View;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

final class ResendPasscodeClickListener implements View.OnClickListener {

    final PasscodeFragment fragment;

    ResendPasscodeClickListener(PasscodeFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // -1 is the default failure. An unknown inputMode keeps it and is treated like any other
        // failed request.
        int err = -1;
        switch (this.fragment.inputMode) {
            case 0:
                String result = NinjaLockApi.registerTempUser(this.fragment.userData);
                // Modes 0 and 1 count only the exact string "success" as success. Any other reply
                // becomes -1.
                err = result.equals("success") ? 0 : -1;
                break;
            case 1:
                String resetResult = NinjaLockApi.requestPasswordReset(this.fragment.userData);
                err = resetResult.equals("success") ? 0 : -1;
                break;
            case 2:
                // Mode 2 returns a boolean.
                boolean updated = NinjaLockApi.updateUserIdentifier(this.fragment.registrationCode);
                err = updated ? 0 : -1;
                break;
            case 3:
                // Only mode 3 passes the API's own error code through, so it is the mode whose
                // specific codes reach the trial-locked test below. The login ID is the phone
                // number if non-empty, otherwise the mail address.
                err = NinjaLockApi.reissueAuth(
                        (this.fragment.userData.telNumber != null
                                && this.fragment.userData.telNumber.length() > 0)
                                ? this.fragment.userData.telNumber : this.fragment.userData.mailAddress,
                        this.fragment.userData.note, this.fragment.attemptCount);
                break;
            default:
                break;
        }

        if (0 == err) {
            // 成功
            this.fragment.activity.showMessageDialogRes(
                    R.string.id_lang_common_confirmation,
                    R.string.id_lang_resend_passcode_success);
            // A successful resend clears the flag, so the next submit calls the API again instead
            // of only showing the limit dialog.
            this.fragment.trialLimitReached = false;
        }
        else if (NinjaLockApi.ApiErrorCode.PASSCODE_TRIAL_LOCKED.matchesCode(err)) {
            // 回数制限
            this.fragment.activity.showMessageDialogRes(
                    R.string.id_lang_common_error,
                    R.string.id_lang_error_passcode_trial_locked);
        }
        else {
            // その他のエラー
            this.fragment.activity.showMessageDialogRes(
                    R.string.id_lang_common_error,
                    R.string.id_lang_resend_passcode_failed);
        }
    }
}
