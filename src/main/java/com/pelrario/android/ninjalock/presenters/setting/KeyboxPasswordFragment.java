/*
 * Edits the keybox password of the lock in the inherited dataSource. onResume fills the field from
 * settings.fixedPassword and puts a confirm button into the activity's top bar. Confirming
 * validates the text with AppUtils.isValidUsername: on failure it shows an error dialog and stays,
 * and on success it stores the text and pops back. onPause hides that bar button and removes its
 * listener.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.views.ClearableEditText;
import com.pelrario.android.ninjalock.util.AppUtils;

public final class KeyboxPasswordFragment extends PermissionFragment {
    ClearableEditText passwordField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_basic_keybox_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        passwordField = (ClearableEditText) view.findViewById(R.id.edittext_keybox_password);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        this.activity.setBarLeftImageVisibility(true, 0);
        this.activity.setButtonText(R.id.bar_right_button, this.getString(R.string.id_lang_common_confirm));
        // The listener is installed again on every resume because onPause clears it.
        this.activity.setRightButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String password = passwordField.getText().toString();
                if (!AppUtils.isValidUsername(password)) {
                    activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_invalid_keybox_password_format);
                    return;
                }

                dataSource.settings.fixedPassword = password;
                activity.popFragment();
            }
        });
        this.activity.setViewEnabled(R.id.bar_right_button, true);
        this.activity.setBarRightVisibility(true, R.anim.slide_in_right);

        // The field is refilled from settings on every resume, so unconfirmed typing is replaced
        // by the stored password after a pause.
        passwordField.setText(this.dataSource.settings.fixedPassword);
    }

    @Override
    public void onPause() {
        super.onPause();

        this.activity.setBarRightVisibility(false, android.R.anim.slide_out_right);
        this.activity.setRightButtonListener(null);
    }
}
