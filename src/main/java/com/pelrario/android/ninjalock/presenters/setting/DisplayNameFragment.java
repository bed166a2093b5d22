/*
 * Edits the lock's display name. The field is filled from dataSource.displayName once the activity
 * exists, and the confirm button added to the shared bar in onResume writes the text back and pops
 * the fragment. onPause hides the button and removes its listener.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.views.ClearableEditText;

public final class DisplayNameFragment extends PermissionFragment {
    ClearableEditText nameInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_basic_display_name, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameInput = (ClearableEditText) view.findViewById(R.id.edittext_display_name);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so nameInput is already bound when the current name is copied
        // in.
        nameInput.setText(dataSource.displayName);
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.setActionBarVisible(true);
        activity.setButtonText(R.id.bar_right_button, getString(R.string.id_lang_common_confirm));
        activity.setRightButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString();

                // 名前は空文字禁止
                if (name.length() == 0) {
                    activity.showMessageDialogRes(
                            R.string.id_lang_common_error,
                            R.string.id_lang_error_empty_name);
                } else {
                    // The name is written only on the valid path; the error path leaves dataSource
                    // unchanged and keeps the screen open.
                    dataSource.displayName = name;
                    activity.popFragment();
                }
            }
        });
        activity.setViewEnabled(R.id.bar_right_button, true);
        activity.setBarRightVisibility(true, R.anim.slide_in_right);
    }

    @Override
    public void onPause() {
        super.onPause();
        activity.setBarRightVisibility(false, android.R.anim.slide_out_right);
        // Removing the listener stops a later tap on the shared bar button from reading this
        // fragment's input.
        activity.setRightButtonListener(null);
    }
}
