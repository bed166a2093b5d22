/*
 * Edits the auto-lock interval. The confirm button that onResume puts in the shared bar parses the
 * field; a value from 10 to 999 is stored in dataSource.settings.autoLockTime and the fragment
 * pops back, while any other value shows an error dialog. onPause hides that button and clears its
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

public final class AutolockIntervalFragment extends PermissionFragment {
    ClearableEditText intervalInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_basic_autolock_interval, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        intervalInput = (ClearableEditText) view.findViewById(R.id.edittext_autolock_interval);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.setActionBarVisible(true);
        activity.setButtonText(R.id.bar_right_button, getString(R.string.id_lang_common_confirm));
        activity.setRightButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer interval = 0;
                // Text that is not an integer leaves interval at 0, which fails the range check
                // below, so empty or non-numeric input gets the same error as an out-of-range
                // number.
                try{interval = Integer.parseInt(intervalInput.getText().toString());}catch(Exception e){}

                // Both bounds are inclusive: 10 and 999 pass, while 9 and 1000 fail.
                if (interval < 10 || 999 < interval) {
                    activity.showMessageDialogRes(
                            R.string.id_lang_common_error,
                            R.string.id_lang_error_autolock_invalid_value);
                } else {
                    dataSource.settings.autoLockTime = interval;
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
        // Clearing the listener keeps this screen's confirm action off the bar once another screen
        // is shown.
        activity.setBarRightVisibility(false, android.R.anim.slide_out_right);
        activity.setRightButtonListener(null);
    }
}
