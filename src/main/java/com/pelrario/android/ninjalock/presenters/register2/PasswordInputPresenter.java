/*
 * Collects a password twice and, depending on resetMode, either registers a temporary user or
 * resets an existing user's password. Both text fields share one watcher that only enables or
 * disables the next button by whether both fields are non-empty. The full checks, with their error
 * dialogs, run only on click. The shared Contact in userData arrives from the previous page, gets
 * the password written into its note field, and in the registration path is handed to
 * PasscodeFragment. In reset mode, onActivityCreated relabels the page after onViewCreated has
 * bound the views.
 */
package com.pelrario.android.ninjalock.presenters.register2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.Contact;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.views.ClearableEditText;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

/**
 * パスワード入力ページ
 */
public final class PasswordInputPresenter extends PermissionFragment {
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_user_register_input_password, viewGroup, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        userIdText = (TextView) view.findViewById(R.id.text_input_userid);
        passwordInput = (ClearableEditText) view.findViewById(R.id.edittext_user_password);
        passwordConfirmInput = (ClearableEditText) view.findViewById(R.id.edittext_user_password_confirm);
        nextButton = (Button) view.findViewById(R.id.button_next);
        anchorView =  nextButton;
        spacer = (Space) view.findViewById(R.id.topspace);

        // One watcher serves both fields, so typing in either field re-evaluates the button
        // against the pair.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateNextButton();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };
        passwordInput.addTextChangedListener(textWatcher);
        passwordConfirmInput.addTextChangedListener(textWatcher);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String retval;

                // validateInput shows its own error dialog on a mismatch or a weak password, so
                // the click simply stops here.
                if (!validateInput()) return;

                if (!resetMode) {
                    // The password reaches the API in the note field of the shared Contact.
                    userData.note = passwordInput.getText().toString();

                    retval = NinjaLockApi.registerTempUser(userData);

                    // Anything other than the exact string "success" counts as failure and shows
                    // the temporary-registration error.
                    if (retval.equals("success")) {
                        PasscodeFragment passCodeFragment = new PasscodeFragment();
                        // PasscodeFragment receives the same Contact reference, so it sees the ID,
                        // name and password set on earlier pages.
                        passCodeFragment.userData = userData;
                        activity.pushFragmentTitled(passCodeFragment);
                    } else {
                        activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_temp_registration_failed);
                    }
                } else {
                    // Forget password flow.
                    userData.note = passwordInput.getText().toString();

                    // Unlike registration, this path also sends resetCode, which must be assigned
                    // to this fragment before the click.
                    retval = NinjaLockApi.resetPassword(userData, resetCode);

                    if (retval.equals("success")) {
                        // Confirming the dialog asks the activity to pop back to the root if
                        // needed; the false flag is passed through to showDialogRes unchanged.
                        activity.showDialogRes(R.string.id_lang_password_reset_complete,
                                R.string.id_lang_password_reset_complete_description,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.popToRootIfNeeded();
                                    }
                                },
                                false);
                    } else {
                        activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_common_error);
                    }
                }
            }
        });
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onViewCreated, so userIdText and nextButton are already bound; in
        // registration mode the layout's own texts stay.
        if (resetMode) {
            userIdText.setText(R.string.id_lang_input_new_password);
            nextButton.setText(R.string.id_lang_send);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        activity.setBarLeftImageVisibility(true, 0);

        // Refreshes the button when the page comes back into view, since the fields may already
        // hold text.
        updateNextButton();
    }

    //ユーザーの入力チェック
    private boolean isInputFilled() {
        // Checks only emptiness: "a" and "b" pass here and enable the button, and the mismatch is
        // caught later by validateInput.
        return !(passwordInput.length() == 0 || passwordConfirmInput.length() == 0);
    }

    void updateNextButton() {
        nextButton.setEnabled(isInputFilled());
    }

    boolean validateInput() {
        if (!isInputFilled()) {
            return false;
        }

        // Equality is checked before strength, so mismatched inputs report the confirmation error
        // even when the first password is also weak.
        if (!passwordInput.getText().toString().equals(passwordConfirmInput.getText().toString())) {
            activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_password_confirm_failed);
            return false;
        }
        if (!AppUtils.isStrongPassword(passwordInput.getText().toString())) {
            activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_invalid_password_format);
            return false;
        }
        return true;
    }

    /**
     * 登録データ
     */
    public Contact userData;

    /**
     * Selects the forgot-password flow; it is read in onActivityCreated and in the click handler.
     */
    boolean resetMode;

    /**
     * Sent with NinjaLockApi.resetPassword and used only when resetMode is true.
     */
    String resetCode;

    ClearableEditText passwordInput;
    private ClearableEditText passwordConfirmInput;
    private Button nextButton;
    private TextView userIdText;
}
