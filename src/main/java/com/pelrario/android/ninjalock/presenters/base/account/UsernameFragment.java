/*
 * Lets the user change their display name, with the save action on the activity's navigation bar.
 * onResume fills the field from the shared connection's displayName and installs the save
 * listener, and onPause removes it. Saving checks the length and sends the name with
 * NinjaLockApi.updateDisplayName. Only on success does it copy the name into the connection and
 * pop the page.
 */
package com.pelrario.android.ninjalock.presenters.base.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.views.ClearableEditText;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

public final class UsernameFragment extends PermissionFragment {

    // region Properties

    private ClearableEditText editUsername;

    // endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_accountsetting_username, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 取得介面元件
        editUsername = (ClearableEditText) view.findViewById(R.id.edit_username);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setup navigation bar.
        this.activity.setViewEnabled(R.id.bar_left_image_button, true);
        this.activity.setButtonText(R.id.bar_right_button, this.getString(R.string.id_lang_common_save));
        this.activity.setRightButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String displayName = editUsername.getText().toString();
                // Two rejection causes get their own message: an empty name, and one longer than
                // 30 characters, e.g. 31 characters shows the too-long error.
                if (!AppUtils.isValidNameLength(displayName)) {
                    if (displayName.length() == 0) {
                        activity.showMessageDialogRes(R.string.id_lang_common_error,
                                R.string.id_lang_error_invalid_displayname);
                        return;
                    }
                    if (displayName.length() > 30) {
                        activity.showMessageDialogRes(R.string.id_lang_common_error,
                                R.string.id_lang_error_displayname_toolong);
                        return;
                    }
                }
                // A false result shows a generic failure, and both the connection and the page
                // stay as they were.
                boolean completed = NinjaLockApi.updateDisplayName(displayName);
                if (!completed) {
                    activity.showMessageDialogRes(R.string.id_lang_common_error,
                            R.string.id_lang_error_modify_userinfo_failed);
                    return;
                }
                // The local copy is written only after the server accepts the name, so later
                // screens reading connection.displayName see what was saved.
                NinjaLockApp.getInstance().connection.displayName = displayName;
                activity.popFragment();
            }
        });
        this.activity.setBarRightVisibility(true, 0);

        // Set page enter transition.
        this.activity.setBarRightVisibility(true, R.anim.slide_in_right);

        // Fill in the current user name.
        this.editUsername.setText(NinjaLockApp.getInstance().connection.displayName);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Restore navigation bar.
        this.activity.setBarRightVisibility(false, android.R.anim.slide_out_right);
        // Removing the listener keeps the bar button from saving a name once this page is no
        // longer shown.
        this.activity.setRightButtonListener(null);
    }

}
