/*
 * Submits the typed passcode for the flow selected by the fragment's inputMode. Mode 0 verifies a
 * temporary user and logs in, mode 1 checks a password-reset code and opens password entry, mode 2
 * confirms an identifier change, and mode 3 reissues authentication and logs in. Each API error
 * leads to one of three dialogs: trial limit exceeded (which also sets trialLimitReached), trial
 * locked, or invalid code. While trialLimitReached is set, clicks make no API call until a
 * successful resend clears it.
 */
package com.pelrario.android.ninjalock.presenters.register2;

import android.content.Intent;
import android.view.View;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.util.AppPreferences;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;
import com.pelrario.android.ninjalock.presenters.activities.MainActivity;

import java.util.Locale;

final class PasscodeSubmitClickListener implements View.OnClickListener {

    final PasscodeFragment fragment;

    PasscodeSubmitClickListener(PasscodeFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // With the flag set, no request is sent. The dialog is picked by testing matchesCode
        // against the limit-exceeded code itself, not against a server reply.
        if (this.fragment.trialLimitReached) {
            final int MIN_ERROR_CODE = NinjaLockApi.ApiErrorCode.PASSCODE_TRIAL_LIMIT_EXCEEDED.code;
            if (NinjaLockApi.ApiErrorCode.PASSCODE_TRIAL_LIMIT_EXCEEDED.matchesCode(MIN_ERROR_CODE)) {
                this.fragment.trialLimitReached = true;
                String heading = this.fragment.getString(R.string.id_lang_common_error);
                String errFmt = this.fragment.getString(R.string.id_lang_error_passcode_trial_limit_exceeded_fmt);
                String resendPinText = this.fragment.getString(R.string.id_lang_resend_passcode);
                // Locale.ENGLISH keeps the formatting independent of the device locale. The resend
                // button's label is filled into errFmt so the message can name that button.
                String msg = String.format(Locale.ENGLISH, errFmt, resendPinText);

                this.fragment.activity.showOkCancelDialog(heading, msg, new RetryDialogListener(this.fragment), false, null);
            } else {
                if (NinjaLockApi.ApiErrorCode.PASSCODE_TRIAL_LOCKED.matchesCode(MIN_ERROR_CODE)) {
                    // return ends the click here. The trailing return below covers the other two
                    // dialogs.
                    this.fragment.activity.showDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_passcode_trial_locked, new TrialLockedDialogListener(this.fragment), false);
                    return;
                }
                this.fragment.activity.showDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_registration_code_invalid, new InvalidCodeDialogListener(this.fragment), false);
            }

            return;
        }
        // The keyboard is hidden before any dialog can appear. Each dialog listener shows it
        // again.
        AppUtils.hideKeyboard(this.fragment.activity, v);
        String passcode = this.fragment.passcodeEditText.getText().toString();
        // Empty text does nothing here. updateSubmitButton keeps the OK button disabled in that
        // case anyway.
        if (passcode.length() > 0) {
            int errCode;
            switch (this.fragment.inputMode) {
                case 0:
                    // A result of 0 means the temporary user's passcode was accepted. Any other
                    // value is an error code tested below.
                    errCode = NinjaLockApi.verifyTempUser(this.fragment.userData, passcode);
                    if (errCode != 0) {
                        int MIN_ERROR_CODE = errCode;
                        // The tests run in a fixed order: limit exceeded, then locked, then
                        // everything else. A code matching neither of the first two shows the
                        // invalid registration code dialog.
                        if (NinjaLockApi.ApiErrorCode.PASSCODE_TRIAL_LIMIT_EXCEEDED.matchesCode(MIN_ERROR_CODE)) {
                            this.fragment.trialLimitReached = true;
                            String heading = this.fragment.getString(R.string.id_lang_common_error);
                            String errFmt = this.fragment.getString(R.string.id_lang_error_passcode_trial_limit_exceeded_fmt);
                            String resendPinText = this.fragment.getString(R.string.id_lang_resend_passcode);
                            String msg = String.format(Locale.ENGLISH, errFmt, resendPinText);
                            this.fragment.activity.showOkCancelDialog(heading, msg, new RetryDialogListener(this.fragment), false, null);
                            return;
                        }
                        if (NinjaLockApi.ApiErrorCode.PASSCODE_TRIAL_LOCKED.matchesCode(MIN_ERROR_CODE)) {
                            this.fragment.activity.showDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_passcode_trial_locked, new TrialLockedDialogListener(this.fragment), false);
                            return;
                        }
                        this.fragment.activity.showDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_registration_code_invalid, new InvalidCodeDialogListener(this.fragment), false);
                        return;
                    }
                    // The login ID is the phone number when it is non-null and non-empty,
                    // otherwise the mail address. For example, telNumber "" falls back to
                    // mailAddress. The password is taken from userData.note.
                    String loginId = (this.fragment.userData.telNumber != null && this.fragment.userData.telNumber.length() > 0) ? this.fragment.userData.telNumber : this.fragment.userData.mailAddress;
                    String password = this.fragment.userData.note;
                    errCode = NinjaLockApi.login(loginId, password);
                    // Credentials are saved only after a successful login, then MainActivity
                    // starts and finish() removes this activity from the back stack. A non-zero
                    // login result returns without any dialog.
                    if (errCode == 0) {
                        AppPreferences.setUserLoginId(loginId);
                        AppPreferences.setUserPassword(password);
                        Intent toMain = new Intent(this.fragment.getActivity(), MainActivity.class);
                        this.fragment.startActivity(toMain);
                        this.fragment.activity.finish();
                    }
                    return;
                case 1:
                    // Mode 1 sends the typed code for the user's password reset. The error
                    // handling is the same as in mode 0.
                    errCode = NinjaLockApi.verifyPasswordResetCode(this.fragment.userData, passcode);
                    if (errCode != 0) {
                        int MIN_ERROR_CODE = errCode;
                        if (NinjaLockApi.ApiErrorCode.PASSCODE_TRIAL_LIMIT_EXCEEDED.matchesCode(MIN_ERROR_CODE)) {
                            this.fragment.trialLimitReached = true;
                            String heading = this.fragment.getString(R.string.id_lang_common_error);
                            String errFmt = this.fragment.getString(R.string.id_lang_error_passcode_trial_limit_exceeded_fmt);
                            String resendPinText = this.fragment.getString(R.string.id_lang_resend_passcode);
                            String msg = String.format(Locale.ENGLISH, errFmt, resendPinText);

                            this.fragment.activity.showOkCancelDialog(heading, msg, new RetryDialogListener(this.fragment), false, null);
                            return;
                        }
                        if (NinjaLockApi.ApiErrorCode.PASSCODE_TRIAL_LOCKED.matchesCode(MIN_ERROR_CODE)) {
                            this.fragment.activity.showDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_passcode_trial_locked, new TrialLockedDialogListener(this.fragment), false);
                            return;
                        }
                        this.fragment.activity.showDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_registration_code_invalid, new InvalidCodeDialogListener(this.fragment), false);
                        return;
                    }
                    // The verified passcode is passed on as resetCode, with resetMode set, to the
                    // password input screen, which shares the same userData.
                    PasswordInputPresenter frag = new PasswordInputPresenter();
                    frag.userData = this.fragment.userData;
                    frag.resetMode = true;
                    frag.resetCode = passcode;
                    this.fragment.activity.pushFragmentTitled(frag);
                    return;
                case 2:
                    // Mode 2 pairs the stored registrationCode with the typed passcode.
                    errCode = NinjaLockApi.changeIdentifier(this.fragment.registrationCode, passcode);
                    if (errCode != 0) {
                        int MIN_ERROR_CODE = errCode;
                        if (NinjaLockApi.ApiErrorCode.PASSCODE_TRIAL_LIMIT_EXCEEDED.matchesCode(MIN_ERROR_CODE)) {
                            this.fragment.trialLimitReached = true;
                            String heading = this.fragment.getString(R.string.id_lang_common_error);
                            String errFmt = this.fragment.getString(R.string.id_lang_error_passcode_trial_limit_exceeded_fmt);
                            String resendPinText = this.fragment.getString(R.string.id_lang_resend_passcode);
                            String msg = String.format(Locale.ENGLISH, errFmt, resendPinText);

                            this.fragment.activity.showOkCancelDialog(heading, msg, new RetryDialogListener(this.fragment), false, null);
                            return;
                        }
                        if (NinjaLockApi.ApiErrorCode.PASSCODE_TRIAL_LOCKED.matchesCode(MIN_ERROR_CODE)) {
                            this.fragment.activity.showDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_passcode_trial_locked, new TrialLockedDialogListener(this.fragment), false);
                            return;
                        }
                        this.fragment.activity.showDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_registration_code_invalid, new InvalidCodeDialogListener(this.fragment), false);
                        return;
                    }
                    // On success, registrationCode is written into userData.telNumber before
                    // popping back to the screen with that fixed name.
                    this.fragment.userData.telNumber = this.fragment.registrationCode;
                    this.fragment.activity.popToName("RootFragmentName");
                    return;
                case 3:
                    // Mode 3 uses the same login ID and password rule as mode 0.
                    loginId = (this.fragment.userData.telNumber != null && this.fragment.userData.telNumber.length() > 0) ? this.fragment.userData.telNumber : this.fragment.userData.mailAddress;
                    password = this.fragment.userData.note;
                    // attemptCount is forwarded as it stands. Nothing in this class changes it.
                    errCode = NinjaLockApi.reissueAuthWithPassCode(loginId, password, passcode, this.fragment.attemptCount);
                    if (errCode != 0) {
                        int MIN_ERROR_CODE = errCode;
                        if (NinjaLockApi.ApiErrorCode.PASSCODE_TRIAL_LIMIT_EXCEEDED.matchesCode(MIN_ERROR_CODE)) {
                            this.fragment.trialLimitReached = true;
                            String heading = this.fragment.getString(R.string.id_lang_common_error);
                            String errFmt = this.fragment.getString(R.string.id_lang_error_passcode_trial_limit_exceeded_fmt);
                            String resendPinText = this.fragment.getString(R.string.id_lang_resend_passcode);
                            String msg = String.format(Locale.ENGLISH, errFmt, resendPinText);

                            this.fragment.activity.showOkCancelDialog(heading, msg, new RetryDialogListener(this.fragment), false, null);
                            return;
                        }
                        if (NinjaLockApi.ApiErrorCode.PASSCODE_TRIAL_LOCKED.matchesCode(MIN_ERROR_CODE)) {
                            this.fragment.activity.showDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_passcode_trial_locked, new TrialLockedDialogListener(this.fragment), false);
                            return;
                        }
                        this.fragment.activity.showDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_registration_code_invalid, new InvalidCodeDialogListener(this.fragment), false);
                        return;
                    }
                    // After a successful reissue, the same credentials are used to log in. The
                    // outcome matches mode 0: saved credentials and MainActivity on success,
                    // nothing on failure.
                    errCode = NinjaLockApi.login(loginId, password);
                    if (errCode == 0) {
                        AppPreferences.setUserLoginId(loginId);
                        AppPreferences.setUserPassword(password);

                        Intent toMain = new Intent(this.fragment.getActivity(), MainActivity.class);
                        this.fragment.startActivity(toMain);
                        this.fragment.activity.finish();
                    }
                    break;

                // Any other inputMode ignores the click.
                default:
                    return;
            }
        }
    }
}
