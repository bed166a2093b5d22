/*
 * Shows a spinner of lock turn angles during lock setup and sends the chosen angle to the
 * connected lock, while an operation view mirrors the connection state. The app-wide active flag
 * picks one of two layouts and also decides where the next button leads. With the flag unset, the
 * connection is dropped and the stack pops to a named entry; with it set, the last recorded step
 * either pops to root or pushes the auto-lock screen with the same data source. Views are bound in
 * onViewCreated, and onActivityCreated then wires the operation view to the lock's connection, so
 * that order matters. The action bar's left button and back handling are replaced on resume and
 * restored on pause.
 */
package com.pelrario.android.ninjalock.presenters.base.setting.nl2install;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLock2Connection;
import com.pelrario.android.ninjalock.data.network.device.TimerConfig;
import com.pelrario.android.ninjalock.presenters.activities.NavigationActivity;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.autolock.AutoLockFragment;
import com.pelrario.android.ninjalock.presenters.views.NinjaLockOperationView;

import java.util.Arrays;

public final class AdditionalDegreeFragment extends PermissionFragment {

    Spinner degreeSpinner;
    private NinjaLockOperationView operationView;
    private Button nextButton;

    // region PermissionFragment Methods

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        if (!NinjaLockApp.getInstance().active) {
            return inflater.inflate(R.layout.fragment_ninjalocksetting_nl2install_additional_degree, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_ns_ninjalocksetting_nl2install_additional_degree, container, false);
        }
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.degreeSpinner = (Spinner) view.findViewById(R.id.spinner_additional_degree);
        this.operationView = (NinjaLockOperationView) view.findViewById(R.id.view_ninjalock_operation);
        this.nextButton = (Button) view.findViewById(R.id.button_next);

        // Init spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.activity, R.layout.support_simple_spinner_dropdown_item);
        // Only type-2 locks get a filled spinner and a next-button handler; for any other type the
        // spinner stays empty and the next button has no click listener.
        if (this.dataSource.getType() == 2) {
            for (final TimerConfig.AngleOption option : TimerConfig.AngleOption.values()) {
                // Each label is the option's degrees value times five, put through a localized
                // format string, so an option with degrees 6 is shown as 30 in that format.
                adapter.add(String.format(NinjaLockApp.getInstance().getResources().getString(R.string.id_lang_degree_fmt), option.degrees * 5));
            }
            this.degreeSpinner.setAdapter(adapter);
            this.degreeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // On every selection the displayed item view is restyled with centred text in
                    // the button text colour.
                    TextView ctrl1 = (TextView) adapterView.getChildAt(0);
                    ctrl1.setTextColor(ContextCompat.getColor(activity, R.color.button_text_color));
                    ctrl1.setGravity(Gravity.CENTER);
                    // The sent value is the list position times five, not the label's value, so
                    // picking the fourth entry (position 3) sends 15 to setDegree.
                    if (dataSource.getType() == 2) {
                        ((NinjaLock2Connection) dataSource.status).setDegree(degreeSpinner.getSelectedItemPosition() * 5);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // Starts the spinner on the first entry.
            this.degreeSpinner.setSelection(0);

            // Next button
            if (NinjaLockApp.getInstance().active) {
                nextButton.setText(R.string.id_lang_common_next);
            }
            this.nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without the active flag, the lock's listener is cleared and the link closed
                    // before popping, so the connection sends no callbacks to a screen that is
                    // gone.
                    if (!NinjaLockApp.getInstance().active) {
                        if (dataSource.status != null) {
                            dataSource.status.setConnectionListener(null);
                            dataSource.status.disconnect();
                        }
                        activity.popToNameIfPresent("64770cb996c2227c");
                    } else {
                        // With the flag set, step TWO ends the flow at the root and step ONE
                        // continues to the auto-lock screen with the same lock data; any other
                        // step leaves the tap doing nothing.
                        if (NinjaLockApp.getInstance().lastResult == NinjaLockApp.Step.TWO) {
                            activity.popToRootIfNeeded();
                        } else if (NinjaLockApp.getInstance().lastResult == NinjaLockApp.Step.ONE) {
                            final AutoLockFragment fragment = new AutoLockFragment();
                            fragment.dataSource = AdditionalDegreeFragment.this.dataSource;
                            activity.pushFragmentTitled(fragment);
                        }
                    }
                }
            });
        }
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // operationView is assigned in onViewCreated, which runs before this.
        this.operationView.autoConnect = false;
        this.operationView.reset();
        // The operation view becomes the connection listener, and its lock list holds just this
        // one data source.
        this.dataSource.status.setConnectionListener(this.operationView);
        this.operationView.locks = Arrays.asList(this.dataSource);

        // Posting defers the check to a later main-thread turn, after the current lifecycle
        // callback has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // An already open link is bound to the view and reported as connected, and a
                // status update is pushed one second later; otherwise a new connection is started
                // and the listener set above receives its events.
                if (dataSource.status.isConnected()) {
                    dataSource.status.bindListener(operationView);
                    operationView.onConnectSucceeded(dataSource.status);
                    operationView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            operationView.onStatusChanged(dataSource.status, dataSource.status.statusData);
                        }
                    }, 1000);
                } else {
                    dataSource.status.connect();
                }
            }
        });
    }

    @Override
    public final void onResume() {
        super.onResume();

        this.activity.setActionBarVisible(true);
        this.activity.setBarLeftImageVisibility(false, android.R.anim.fade_out);
        // Cancel clears the listener, closes the lock link and pops back to a named stack entry.
        this.activity.setButtonText(R.id.bar_left_button, getString(R.string.id_lang_common_cancel));
        this.activity.setLeftButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dataSource.status != null) {
                    dataSource.status.setConnectionListener(null);
                    dataSource.status.disconnect();
                }
                activity.popToNameIfPresent("0a790319b36c4f30");
            }
        });
        // In the active flow at step ONE, the left button instead finishes the whole activity with
        // RESULT_OK, under a fixed label.
        if (NinjaLockApp.getInstance().active && (NinjaLockApp.getInstance().lastResult == NinjaLockApp.Step.ONE)) {
            this.activity.setButtonText(R.id.bar_left_button, "NinjaStationに戻る");
            this.activity.setLeftButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            });
        }
        this.activity.setBarLeftVisibility(true, android.R.anim.fade_in);
        this.activity.backInterceptor = new NavigationActivity.BackInterceptor() {
            @Override
            public boolean shouldPopOnBack() {
                // Back never pops this screen.
                return false;
            }
        };
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Undoes each bar change made in onResume and removes the back interceptor, so the next
        // screen starts from the default bar and back handling.
        this.activity.setBarLeftVisibility(false, android.R.anim.fade_out);
        this.activity.setLeftButtonListener(null);
        this.activity.setBarLeftImageVisibility(true, android.R.anim.fade_in);
        this.activity.backInterceptor = null;
    }

    // endregion PermissionFragment Methods
}
