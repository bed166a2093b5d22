/*
 * Shows an explanation screen for the fake-password feature whose only action, the OK button, pops
 * the activity's navigation stack back to an earlier screen.
 */
package com.pelrario.android.ninjalock.presenters.keypad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;

public final class FakePasswordFragment extends PermissionFragment {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_keypad_fake_password, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        okButton = (Button) view.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first name is the same string that KeypadOtherSettingsFragment.getTitle
                // returns. If that screen is on the stack, OK returns to it; otherwise it pops to
                // the second name.
                if (activity.findFragmentByName("e5e334d819940d5b") != null) {
                    activity.popToNameIfPresent("e5e334d819940d5b");
                } else {
                    activity.popToNameIfPresent("0a790319b36c4f30");
                }
            }
        });
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The action bar is shown again on every resume, whatever the previous screen left it as.
        activity.setActionBarVisible(true);
    }

    private Button okButton;
}
