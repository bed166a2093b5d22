/*
 * Lets the user turn Wi-Fi use on or off for a lock, open SSID editing, and run a connection
 * check. The toggle and SSID editing work only when dataSource.version equals 1.0; for other
 * versions the switch snaps back and SSID taps are ignored. Changes are written straight into the
 * LockConfig taken from dataSource.settings. Every refresh asks parentPresenter to update its save
 * state, so parentPresenter must be set before the view refreshes. The check runs on a private
 * HandlerThread created in onCreate and stopped in onDestroy.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.LockConfig;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

public final class WifiSettingFragment extends PermissionFragment {
    public SettingTopFragment parentPresenter;

    /**
     * A single background looper for the blocking Wi-Fi status reads keeps them off the UI thread
     * and runs them one after another when the button is tapped repeatedly.
     */
    HandlerThread workerThread;
    Handler workerHandler;

    private Switch enableSwitch;
    private RelativeLayout ssidCell;
    private TextView ssidText;
    private Button checkButton;

    LockConfig lockConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockConfig = (LockConfig)dataSource.settings;
        workerThread = new HandlerThread("NinjaLockSettingWifiFragmentThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        // Pending checks are dropped before the looper quits; quitSafely still lets a check that
        // is already running finish.
        workerHandler.removeCallbacksAndMessages(null);
        workerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_wifi, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        enableSwitch = (Switch) view.findViewById(R.id.edit_wifi_enable_switch);
        ssidCell = (RelativeLayout) view.findViewById(R.id.edit_wifi_ssid_cell);
        ssidText = (TextView) view.findViewById(R.id.edit_wifi_ssid_textview);
        checkButton = (Button) view.findViewById(R.id.button_wifi_check);


        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isEnabled) {
                // Only an actual change is gated. When the callback fires with the value already
                // in lockConfig, for instance after refreshViews calls setChecked, it falls
                // through and stores the same value again.
                if (isEnabled != lockConfig.wifiUse) {
                    // only the owner level (1.0) may change the setting
                    if (!(dataSource.version == 1.0)) {
                        // Reverting the switch fires this listener again with the stored value,
                        // which takes the no-change path. setChecked does not notify once the
                        // state already matches, so the calls stop there.
                        compoundButton.setChecked(lockConfig.wifiUse);
                        refreshViews();
                        return;
                    }
                }
                lockConfig.wifiUse = isEnabled;
                refreshViews();
            }
        });

        ssidCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!(dataSource.version == 1.0)) {
                    return;
                }
                WifiSsidFragment fragment = new WifiSsidFragment();
                fragment.dataSource = dataSource;
                // The SSID screen gets the result of settings.copy() rather than lockConfig
                // itself.
                fragment.network = (LockConfig)dataSource.settings.copy();
                activity.pushFragmentTitled(fragment);
            }
        });

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final boolean[] rs = {false};
                            activity.showProgress(getString(R.string.id_lang_progress_doing));
                            // At most six reads are made, stopping at the first true. For example,
                            // a success on the third read makes three calls, and six false reads
                            // leave the result false.
                            for (int i = 0; i < 6; i++) {
                                rs[0] = NinjaLockApi.readWifiStatus(dataSource);
                                if (rs[0]) break;
                            }
                            // The fragment may have been detached during the blocking reads; in
                            // that case only the progress indicator is dismissed.
                            if (activity == null) return;
                            if (getView() == null) {
                                activity.dismissProgress();
                                return;
                            }

                            activity.dismissProgress();
                            if (rs[0]) {
                                activity.showMessageDialogRes(R.string.id_lang_common_confirmation, R.string.id_lang_wifi_connection_check_success);
                            } else {
                                activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_wifi_connection_check_fail);
                            }
                        }
                        catch (Exception ex) {
                            // The check failed; the progress indicator is dismissed and the failure shown.
                            if (activity != null) {
                                activity.dismissProgress();
                                if (getView() != null) {
                                    activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_wifi_connection_check_fail);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshViews();
    }


    void refreshViews() {
        // Copies lockConfig into the widgets; the SSID cell and check button are shown only while
        // Wi-Fi use is on.
        enableSwitch.setChecked(lockConfig.wifiUse);
        if (lockConfig.wifiUse) {
            ssidCell.setVisibility(View.VISIBLE);
            checkButton.setVisibility(View.VISIBLE);
            boolean enableWifi = isWifiEnabled();
            checkButton.setEnabled(enableWifi);
        }
        else {
            ssidCell.setVisibility(View.GONE);
            checkButton.setVisibility(View.GONE);
        }
        // A null or empty SSID shows the not-set text.
        if (lockConfig.wifiSsid != null && lockConfig.wifiSsid.length() > 0) {
            ssidText.setText(lockConfig.wifiSsid);
        }
        else {
            ssidText.setText(R.string.id_lang_common_not_set);
        }

        // Every refresh ends here, so parentPresenter must be set before onResume or any switch
        // change.
        parentPresenter.refreshSaveState();
    }

    /**
     * For callers off the main thread: refreshViews touches widgets, so it is posted to the UI
     * thread.
     */
    public void refreshOnUiThread() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshViews();
            }
        });
    }

    /**
     * Reads wifiUse from the parent's dataSource settings instead of lockConfig. Returns false if
     * that lookup throws, for example when settings is not a LockConfig or parentPresenter is
     * null.
     */
    private boolean isWifiEnabled() {
        try {
            final boolean[] enableWifi = {false};
            LockConfig info = (LockConfig) parentPresenter.dataSource.settings;
            enableWifi[0] = info.wifiUse;
            return enableWifi[0];
        }
        catch (Exception ex) {
            return false;
        }
    }
}
