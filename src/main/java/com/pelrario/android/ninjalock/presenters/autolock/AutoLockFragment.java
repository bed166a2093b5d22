/*
 * Lets the user pick an auto-lock time for a lock device, writes it, then moves on to
 * RssiCheckFragment. Each time button opens a confirmation dialog, and confirming builds a
 * LockSaveTask with a duration in seconds and calls connect(). The presenter's onConnected then
 * writes the new settings to the device connection and to the server, and stopConnection uploads
 * operation logs and advances on success. The off button's confirmation goes straight to the next
 * screen. While the screen is resumed, refreshTask sends keep-alives every ten seconds; onResume
 * starts it and onPause cancels it.
 */
package com.pelrario.android.ninjalock.presenters.autolock;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.StatusCode;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockConnection;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.data.network.device.LockSettings;
import com.pelrario.android.ninjalock.data.network.device.OperationLog;
import com.pelrario.android.ninjalock.data.network.device.TimerConfig;
import com.pelrario.android.ninjalock.presenters.NinjaLockConnectPresenter;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.List;

public final class AutoLockFragment extends PermissionFragment {
    /**
     * Set in onViewCreated; besides showing the icon, its message queue runs the saving-progress
     * loop in onConnected, which stops once this is null.
     */
    ImageView iconView;
    /**
     * Written by onConnected and read by stopConnection, so it carries the new settings from the
     * save to the log upload and the final copyFrom.
     */
    LockSettings settingCopy;
    /**
     * Replaced by a new task on every confirmed time button.
     */
    public LockSaveTask saveTask;
    private final int refreshIntervalMs = 10000;
    // Keeps the lock connection alive while this screen is shown.
    private Runnable refreshTask = new Runnable() {
        @Override public final void run() {
            // The off button is used only as a handle on the view's message queue; onResume and
            // onPause use the same button, so removeCallbacks finds this runnable.
            Button offButton = (Button) AutoLockFragment.this.getView().findViewById(R.id.button_autolock_off);
            // The loop continues only while the off button is on screen and a data source exists;
            // once either fails it is not reposted and stops until onResume starts it again.
            if (offButton != null && offButton.isShown() && AutoLockFragment.this.dataSource != null) {
                NinjaLockConnection ninjaLockConnection = AutoLockFragment.this.dataSource.status;
                if (ninjaLockConnection != null && ninjaLockConnection.isConnected()) {
                    // While isBusy() is true the keep-alive is skipped, but the loop still reposts
                    // and tries again ten seconds later.
                    if (!ninjaLockConnection.isBusy()) {
                        ninjaLockConnection.keepAlive();
                    }
                }
                // Rescheduled every refreshIntervalMs, 10000 ms, on the off button's message
                // queue, which onPause clears.
                offButton.postDelayed(this, refreshIntervalMs);
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_ns_autolock_setting, viewGroup, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.iconView = (ImageView) view.findViewById(R.id.image_ninjalock_icon);
        ((Button) this.getView().findViewById(R.id.button_autolock_off)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Confirming does not start a LockSaveTask; it only calls navigateToNext. The
                // negative listener does nothing.
                AutoLockFragment.this.activity.showConfirmDialog("確認", "オートロックOFFで設定します。よろしいですか？", "はい", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        AutoLockFragment.this.navigateToNext();
                    }
                }, true, "いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
        });
        ((Button) this.getView().findViewById(R.id.button_autolock_1min)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AutoLockFragment.this.activity.showConfirmDialog("確認", "オートロックを1分で設定します。よろしいですか？", "はい", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The duration is in seconds: 60 here, and 300, 600 and 900 for the 5, 10
                        // and 15 minute buttons, minutes times 60. connect() hands off to
                        // NinjaLockConnectPresenter, which leads to onConnected and stopConnection
                        // below.
                        AutoLockFragment.this.saveTask = new LockSaveTask(AutoLockFragment.this, 60);
                        AutoLockFragment.this.saveTask.connect();
                    }
                }, true, "いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
        });
        ((Button) this.getView().findViewById(R.id.button_autolock_5min)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AutoLockFragment.this.activity.showConfirmDialog("確認", "オートロックを5分で設定します。よろしいですか？", "はい", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        AutoLockFragment.this.saveTask = new LockSaveTask(AutoLockFragment.this, 300);
                        AutoLockFragment.this.saveTask.connect();
                    }
                }, true, "いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
        });
        ((Button) this.getView().findViewById(R.id.button_autolock_10min)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AutoLockFragment.this.activity.showConfirmDialog("確認", "オートロックを10分で設定します。よろしいですか？", "はい", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        AutoLockFragment.this.saveTask = new LockSaveTask(AutoLockFragment.this, 600);
                        AutoLockFragment.this.saveTask.connect();
                    }
                }, true, "いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
        });
        ((Button) this.getView().findViewById(R.id.button_autolock_15min)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AutoLockFragment.this.activity.showConfirmDialog("確認", "オートロックを15分で設定します。よろしいですか？", "はい", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        AutoLockFragment.this.saveTask = new LockSaveTask(AutoLockFragment.this, 900);
                        AutoLockFragment.this.saveTask.connect();
                    }
                }, true, "いいえ", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
        });
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    /**
     * The next fragment gets the same dataSource reference, not a copy, so changes that
     * stopConnection makes through copyFrom are visible there.
     */
    final void navigateToNext() {
        RssiCheckFragment fragment = new RssiCheckFragment();
        fragment.dataSource = this.dataSource;
        this.activity.pushFragmentTitled(fragment);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The custom left button returns to NinjaStation only when the app is marked active;
        // onPause resets the bar under the same condition.
        if (NinjaLockApp.getInstance().active) {
            this.activity.setBarLeftImageVisibility(false, 0);
            this.activity.setButtonText(R.id.bar_left_button, "NinjaStationに戻る");
            this.activity.setBarLeftVisibility(true, 0);
            this.activity.setLeftButtonListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // RESULT_CANCELED is handed back to the launching activity before it finishes.
                    AutoLockFragment.this.activity.setResult(Activity.RESULT_CANCELED);
                    AutoLockFragment.this.activity.finish();
                }
            });
        }
        // The keep-alive loop is then first posted 10000 ms later on the off button, not run at
        // once.
        this.activity.setActionBarVisible(true);
        ((Button) this.getView().findViewById(R.id.button_autolock_off)).postDelayed(this.refreshTask, this.refreshIntervalMs);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Mirrors onResume: the bar is restored only under the same active flag, and then the
        // pending refreshTask is removed from the same off button it was posted on.
        if (NinjaLockApp.getInstance().active) {
            this.activity.updateBarButtons();
        }
        ((Button) this.getView().findViewById(R.id.button_autolock_off)).removeCallbacks(this.refreshTask);
    }

    /**
     * Save presenter for one chosen duration. enabled is always true from the constructor, so
     * every save turns auto-lock on with autoLockSeconds; previousSettings keeps the settings
     * object that onConnected replaces.
     */
    final class LockSaveTask extends NinjaLockConnectPresenter {
        int autoLockSeconds;
        boolean enabled;
        LockSettings previousSettings;

        protected LockSaveTask(PermissionFragment permissionFragment, int seconds) {
            super(permissionFragment);
            this.enabled = true;
            this.autoLockSeconds = seconds;
        }

        @Override
        public final void onLinkLost(NinjaLockConnection ninjaLockConnection, boolean byError) {
            super.onLinkLost(ninjaLockConnection, byError);
            AutoLockFragment.this.activity.showDialogRes(R.string.id_lang_common_error, R.string.id_lang_ninjalock_connect_failed_suggest_retry, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                }
            }, false);
        }

        @Override
        protected final int onConnected() {
            // A Holder is used because the anonymous Runnable cannot change a local int.
            final Holder dotCount = new Holder(0);
            // Adds one more dot to the saving message every five seconds, up to ten.
            AutoLockFragment.this.iconView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // The loop ends once connecting becomes false; while it lasts it reposts every
                    // 5000 ms even if the icon is hidden, and only redraws when shown. After 15 s
                    // the count is 3, so three dots follow the saving text; from 50 s on it stays
                    // at ten.
                    if (LockSaveTask.this.connecting && AutoLockFragment.this.iconView != null) {
                        dotCount.value++;
                        if (AutoLockFragment.this.iconView.isShown()) {
                            StringBuilder fullMsgBuilder = new StringBuilder();
                            fullMsgBuilder.append(AutoLockFragment.this.getString(R.string.id_lang_progress_saving));
                            int min = Math.min(dotCount.value, 10);
                            for (int i = 0; i < min; i++) {
                                fullMsgBuilder.append(".");
                            }
                            AutoLockFragment.this.activity.showProgress(fullMsgBuilder.toString());
                        }
                        AutoLockFragment.this.iconView.postDelayed(this, 5000);
                    }
                }
            }, 5000);
            Device device = this.host.dataSource;
            // The change is made on a copy so the current settings stay untouched and can be
            // passed as the previous state in the device write.
            AutoLockFragment.this.settingCopy = this.host.dataSource.settings.copy();
            AutoLockFragment.this.settingCopy.autoLock = this.enabled;
            AutoLockFragment.this.settingCopy.autoLockTime = this.autoLockSeconds;
            if (!AutoLockFragment.this.dataSource.status.updateLockInfoWithPrevious(AutoLockFragment.this.settingCopy, this.host.dataSource.settings)) {
                return StatusCode.BT_FAIL.code;
            }
            // When getType() returns 2 the settings are TimerConfig objects, and turnAngle is
            // taken from the current settings into the copy after the device write.
            if (this.host.dataSource.getType() == 2) {
                ((TimerConfig) AutoLockFragment.this.settingCopy).turnAngle = ((TimerConfig) this.host.dataSource.settings).turnAngle;
            }
            // The data source now holds the new settings before the server sync, since
            // updateNinjaLockAndSync takes the whole device.
            this.previousSettings = this.host.dataSource.settings;
            this.host.dataSource.settings = AutoLockFragment.this.settingCopy;
            if (!NinjaLockApi.updateNinjaLockAndSync(this.host.dataSource)) {
                return StatusCode.BT_SUCCESS_SERVER_FAIL.code;
            }
            // For the same device type, schedules are sent as a separate server call after the
            // sync; its failure gives the same code as a failed sync.
            if (this.host.dataSource.getType() == 2) {
                TimerConfig timerConfig = (TimerConfig) this.host.dataSource.settings;
                if (!NinjaLockApi.updateSchedules(AutoLockFragment.this.dataSource.deviceId, timerConfig.autoOperationTimerEnable, timerConfig.lockSchedules, timerConfig.unlockSchedules, timerConfig.autolockTimerEnabled, timerConfig.autolockOnSchedules, timerConfig.autolockOffSchedules)) {
                    return StatusCode.BT_SUCCESS_SERVER_FAIL.code;
                }
            }
            return StatusCode.SUCCESS.code;
        }

        @Override
        protected final void stopConnection(int statusCode) {
            // The presenter thread is stopped first, before any UI or network work here.
            stopThread();
            // Taken before the branch so that on success its settings can be swapped for
            // settingCopy and later copied back as a whole.
            Device ninjaLock = AutoLockFragment.this.dataSource.copy();
            if (statusCode == StatusCode.SUCCESS.code) {
                AutoLockFragment.this.activity.showProgress(AutoLockFragment.this.getString(R.string.id_lang_progress_doing));
                ninjaLock.settings = AutoLockFragment.this.settingCopy;
                // Logs are built against the settings held before onConnected() replaced them,
                // because the data source already equals the copy.
                Device previous = AutoLockFragment.this.dataSource.copy();
                previous.settings = this.previousSettings;
                // diffCommands compares the old-settings device with the new one, giving the
                // operation logs to upload for this change.
                List<OperationLog> operationLogs = previous.diffCommands(ninjaLock);
                NinjaLockApi.uploadOperationLogs(AutoLockFragment.this.dataSource.deviceId, operationLogs);
            }
            // Progress is dismissed for every status code, but only SUCCESS updates the data
            // source and leaves the screen; other codes leave the user here.
            AutoLockFragment.this.activity.dismissProgress();
            if (statusCode == StatusCode.SUCCESS.code) {
                // The data source takes the state of the copy, whose settings are settingCopy,
                // before moving on with the same reference.
                AutoLockFragment.this.dataSource.copyFrom(ninjaLock);
                AutoLockFragment.this.navigateToNext();
            }
        }
    }
}
