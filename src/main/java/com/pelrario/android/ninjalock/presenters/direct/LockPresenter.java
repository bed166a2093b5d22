/*
 * Drives the detail screen for the single lock or entrance device held in dataSource. It wires the
 * buttons to the listener classes in this package and shows or hides controls from the device's
 * permission flags. It also keeps the lock operation view connected to the matching locks found
 * nearby. Lock connects and the entrance existence check run on a private worker thread that is
 * created in onCreate and quit in onDestroy, while view updates are posted back to the UI thread.
 * The scanner listener is set in onResume and cleared in onPause, which also disconnects the
 * current locks. When canGoBack() is false, the activity is recreated, and onViewCreated,
 * onActivityCreated and onResume return early.
 */
package com.pelrario.android.ninjalock.presenters.direct;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaEntranceService;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockConnection;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.data.network.device.LockSettings;
import com.pelrario.android.ninjalock.presenters.activities.MainActivity;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.views.NinjaEntranceOperationView;
import com.pelrario.android.ninjalock.presenters.views.NinjaLockOperationView;
import com.pelrario.android.ninjalock.util.AppPreferences;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.customcontrols.Button.RippleButton;

import java.util.ArrayList;
import java.util.List;

public final class LockPresenter
extends PermissionFragment
implements BleLockScanner.ScanListener {

    /**
     * Also false when no data source was handed in; the lifecycle methods below treat that case as
     * a recreated screen that must not be built.
     */
    @Override
    public final boolean canGoBack() {
        return super.canGoBack() && dataSource != null;
    }

    @Override
    public final String getTitle() {
        return "64770cb996c2227c";
    }

    //region Variables
    public List<Device> devices;
    /**
     * Created in onCreate and quit in onDestroy. Lock connects and the entrance existence check run
     * here, off the UI thread.
     */
    private Handler workerHandler;
    private HandlerThread workerThread;
    /**
     * Its locks list, filled by refreshOperationView, is the list onPause walks to disconnect each
     * lock.
     */
    private NinjaLockOperationView lockOperationView;
    private NinjaEntranceOperationView entranceOperationView;
    private TextView lockNameText;
    private ImageView lockImageView;
    /**
     * These buttons are package-private so the click listener and delayed action classes can
     * forward taps to them, disable them and enable them again.
     */
    RippleButton userListButton;
    RippleButton historyButton;
    RippleButton settingButton;
    private TextView userListText;
    private TextView historyText;
    private TextView settingText;
    private Button weekdayLimitButton;
    /**
     * Package-private because FirmwareClickListener reads its text to choose which update screen
     * to open.
     */
    TextView firmwareFoundText;
    private TextView settingBadgeText;
    //endregion

    //region Lifecycle
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // HandlerThreadを生成して起動し、Handlerを生成
        workerThread = new HandlerThread("NinjaLockDetailFragment thread");
        // getLooper returns null for a thread that is not alive, so start must come before the
        // Handler is built.
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    @Override
    public final void onDestroy() {
        // Queued connect and existence-check tasks are dropped before the looper quits, so none of
        // them runs after the screen is destroyed.
        workerHandler.removeCallbacksAndMessages(null);
        workerThread.quit();
        super.onDestroy();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a data source the screen cannot be built, so the activity is recreated. The
        // layout is still inflated and returned, and the later callbacks skip setup through the
        // same check.
        if (!canGoBack()) {
            activity.recreate();
        }

        return inflater.inflate(R.layout.fragment_ninjalock_detail, container, false);
    }

    @Override
    public final void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // 呼び出し元がNullの場合はRecreateされているのでreturn
        if (!canGoBack()) {
            return;
        }

        // UI部品の取得
        lockOperationView = (NinjaLockOperationView) rootView.findViewById(R.id.view_ninjalock_operation);
        entranceOperationView = (NinjaEntranceOperationView) rootView.findViewById(R.id.view_entrance_operation);
        lockNameText = (TextView) rootView.findViewById(R.id.text_ninjalock_name);
        lockImageView = (ImageView) rootView.findViewById(R.id.ninjalock_image_view);
        userListButton = (RippleButton) rootView.findViewById(R.id.button_ninjalock_userlist);
        historyButton = (RippleButton) rootView.findViewById(R.id.button_ninjalock_history);
        settingButton = (RippleButton) rootView.findViewById(R.id.button_ninjalock_setting);
        userListText = (TextView) rootView.findViewById(R.id.textview_ninjalock_userlist);
        historyText = (TextView) rootView.findViewById(R.id.textview_ninjalock_history);
        settingText = (TextView) rootView.findViewById(R.id.textview_ninjalock_setting);
        weekdayLimitButton = (Button) rootView.findViewById(R.id.button_check_weekday_limit);
        firmwareFoundText = (TextView) rootView.findViewById(R.id.text_view_found_new_firmware);
        settingBadgeText = (TextView) rootView.findViewById(R.id.text_view_setting_badge);

        // RippleButtonの設定
        userListButton.setWillNotDraw(false);
        historyButton.setWillNotDraw(false);
        settingButton.setWillNotDraw(false);

        // ボタンのイベント設定
        userListButton.setOnClickListener(new UserListClickListener(this));
        historyButton.setOnClickListener(new HistoryClickListener(this));
        settingButton.setOnClickListener(new SettingClickListener(this));
        weekdayLimitButton.setOnClickListener(new ConfirmClickListener(this));
        firmwareFoundText.setOnClickListener(new FirmwareClickListener(this));

        // 画面の初期化
        if (dataSource.entrance) {
            // 接続状況表示部の非表示
            lockOperationView.setVisibility(View.GONE);
            lockOperationView.presenter = null;

            // NinjaEntranceの接続状況表示
            entranceOperationView.setVisibility(View.VISIBLE);
            entranceOperationView.entranceInfo = dataSource;

            // The existence check runs only for a non-owner whose remote use is inhibited. Until
            // the check reports back, the entrance view stays disabled behind a progress
            // indicator.
            if (!dataSource.info.ninjalockGroupOwner && dataSource.inhibitRemote) {
                entranceOperationView.setEnabled(false);
                activity.showProgress("");
                // Posted to the worker thread, so building the request and starting the service
                // happen off the UI thread.
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        NinjaLockApp app = NinjaLockApp.getInstance();
                        NinjaLockApp.BooleanListener listener = new NinjaLockApp.BooleanListener() {
                            @Override
                            public void onChanged(boolean isSucceeded) {
                                // Progress is dismissed on both outcomes. On failure, the dialog's
                                // listener pops this screen.
                                activity.dismissProgress();
                                if (!isSucceeded) {
                                    String title = getString(R.string.id_lang_common_error);
                                    String message = String.format(getString(R.string.id_lang_ninjaentrance_notfound), dataSource.displayName);
                                    activity.showOkCancelDialog(title, message, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.popFragment();
                                        }
                                    }, false, null);
                                }
                                else {
                                    // Enabling the view is moved onto the UI thread because the
                                    // callback's thread is not fixed here.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            entranceOperationView.setEnabled(true);
                                        }
                                    });
                                }
                            }
                        };

                        // NinjaEntranceの存在確認をサービスで実行
                        Intent intent = new Intent(app, NinjaEntranceService.class);
                        intent.putExtra("checkExistsMode", true);
                        intent.putExtra("checkExistsTargetID", dataSource.deviceId);
                        // The listener reaches the service through its static openCallback field,
                        // which is set before the service is started.
                        NinjaEntranceService.openCallback = listener;
                        app.startService(intent);
                    }
                });
            }
        } else {
            // 接続状況表示部の表示
            lockOperationView.setVisibility(View.VISIBLE);
            // On this path the lock view calls back into this presenter, and refreshOperationView
            // later fills its locks list.
            lockOperationView.presenter = this;

            // NinjaEntranceの接続状況表示の非表示
            entranceOperationView.setVisibility(View.GONE);
        }

        // The device id is recorded for both device kinds, after the view is built.
        AppPreferences.setLastKeyId(dataSource.deviceId);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 呼び出し元がNullの場合はRecreateされているのでreturn
        if (!canGoBack()) {
            return;
        }

        // エントランス以外の対応
        MainActivity mactivity = (MainActivity) activity;
        // The resume check flag is turned off on both paths. Only a lock screen asks for
        // Bluetooth, location service and location permission.
        if (!dataSource.entrance) {
            mactivity.resumeCheckEnabled = false;

            // BLE動作許可の確認
            requestBluetoothEnable();
            // 位置情報サービス動作許可の確認
            checkLocationEnabled();
            // 位置情報動作許可の確認
            checkLocationPermission();
        }
        else {
            mactivity.resumeCheckEnabled = false;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // 呼び出し元がNullの場合はRecreateされているのでreturn
        if (!canGoBack()) {
            return;
        }

        // Guards against a detached fragment, since the steps below use the activity and its
        // resources.
        if (getActivity() == null) return;

        // NavigationControllerの表示
        activity.setActionBarVisible(true);

        // 初期表示
        lockNameText.setText(dataSource.displayName);
        updateLockImage();

        // 設定ボタンの表示非表示
        if (!dataSource.info.settingEnabled) {
            // Controls in these checks are only ever made invisible, never visible again, so a
            // control hidden once stays hidden for the life of this view.
            settingButton.setVisibility(View.INVISIBLE);
            settingText.setVisibility(View.INVISIBLE);
        }

        // ユーザ設定ボタンの非表示設定
        if (!dataSource.info.authRelationObserver && !dataSource.info.authRelationMaster) {
            userListButton.setVisibility(View.INVISIBLE);
            userListText.setVisibility(View.INVISIBLE);
        }

        // 管理者以外は履歴ボタンを非表示にし、曜日制限があれば確認ボタンを表示
        if (!dataSource.info.ninjalockGroupOwner) {
            historyButton.setVisibility(View.INVISIBLE);
            historyText.setVisibility(View.INVISIBLE);
            // Example: a non-owner with additional periods enabled and two periods in the list
            // sees the confirm button. With the flag set but an empty list, the button is not
            // shown here.
            if (dataSource.info.additionalAuthPeriodEnabled && dataSource.info.additionalAuthPeriods.size() > 0) {
                weekdayLimitButton.setVisibility(View.VISIBLE);
            }
        }

        // ファームウェアの状況バーの表示非表示
        updateFirmwareStatus(false, false, false);

        // NinjaLockの動作設定
        if (!dataSource.entrance) {
            // Registered here and cleared in onPause. Entrance screens never receive scan
            // callbacks.
            BleLockScanner.getInstance().listener = this;
            // Refreshes right away from the scanner's current nearby list instead of waiting for
            // the next scan callback.
            refreshOperationView();
        }

        // 直接NinjaStationの起動の場合の設定
        NinjaLockApp app = NinjaLockApp.getInstance();
        // When launched from NinjaStation, the left bar button finishes the activity with
        // RESULT_OK instead of going back. onPause restores the normal bar.
        if (app.active) {
            // 戻るを「NinjaStationに戻る」に変更
            activity.setButtonText(R.id.bar_left_button, "NinjaStationに戻る");
            activity.setBarLeftVisibility(true, 0);
            activity.setLeftButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            });
            activity.setBarLeftImageVisibility(false, 0);

            // In this mode location permission is checked again, even for entrance screens, which
            // skipped the check in onActivityCreated.
            checkLocationPermission();
        }

        Guard.isEnabled();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked and the request code is ignored. An empty result array,
        // as on an interrupted request, changes nothing. Scanning is stopped and started again so
        // it restarts once permission is granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            BleLockScanner.getInstance().stopScanning();
            BleLockScanner.getInstance().startScanning();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // 接続の解除
        if (dataSource != null && dataSource.status != null) {
            // Each connection's listener is detached before disconnecting, so the operation view
            // is unhooked from it first.
            dataSource.status.setConnectionListener(null);
            dataSource.status.disconnect();
        }
        if (lockOperationView != null && lockOperationView.locks != null) {
            for (Device lock : lockOperationView.locks) {
                if (lock.status != null) {
                    lock.status.setConnectionListener(null);
                    lock.status.disconnect();
                }
            }
        }
        // Cleared so scan results no longer refresh a paused screen. onResume sets the listener
        // again for locks.
        BleLockScanner.getInstance().listener = null;

        // NinjaStationに帰る表示を元に戻す
        NinjaLockApp app = NinjaLockApp.getInstance();
        // Undoes the left bar changes that onResume made under the same app.active flag.
        if (app.active) {
            activity.setBarLeftVisibility(false, 0);
            activity.setLeftButtonListener(null);
            activity.setBarLeftImageVisibility(true, 0);
            activity.updateBarButtons();
        }
    }
    //endregion

    //region UI
    private void updateLockImage() {
        // A null thumbnail leaves the current image in place. Posting to the image view runs the
        // update on the UI thread, whichever thread calls this method.
        if (dataSource.thumbnail != null) {
            lockImageView.post(new Runnable() {
                @Override
                public void run() {
                    lockImageView.setImageBitmap(dataSource.thumbnail);
                }
            });
        }
    }

    /**
     * All three flags are unboxed, so none of them may be null. The work is posted to the text
     * view, so this method can be called from any thread. onResume calls it with all three false,
     * which hides the bar and badge on every resume until a call with available true.
     */
    public final void updateFirmwareStatus(final Boolean available, final Boolean newFound, final Boolean needUpdate) {
        firmwareFoundText.post(new Runnable() {
            @Override
            public void run() {
                if (available) {
                    firmwareFoundText.setVisibility(View.VISIBLE);
                    settingBadgeText.setVisibility(View.VISIBLE);
                    // The badge always reads 1 while the firmware bar is visible.
                    settingBadgeText.setText("1");
                    // FirmwareClickListener compares against this text to open the keypad update
                    // instead of the body update. When newFound is false, the existing text is
                    // left unchanged.
                    if (newFound) {
                        firmwareFoundText.setText(R.string.id_lang_keypad_new_firmware_found);
                    }
                    if (needUpdate) {
                        activity.showDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_need_update_firmware, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Tapping the dialog button calls the setting button's own
                                // onClick.
                                settingButton.onClick(settingButton);
                            }
                        }, false);
                    }
                } else {
                    firmwareFoundText.setVisibility(View.INVISIBLE);
                    settingBadgeText.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
    //endregion

    //region NinjaLockOperationViewの操作
    private void refreshOperationView() {
        // 操作対象ロックの抽出と接続
        try {
            boolean isViewCompleted = true;
            boolean needsConnection = false;
            List<Device> searchLocks = new ArrayList<>();

            // Unless dataSource.selected is set, the candidates are the scanner's nearby locks
            // whose BLE name matches a known device or the data source. Example: with nearby [A,
            // B], devices holding B and the data source named A, A is inserted at the front and B
            // is appended, giving [A, B].
            if (!dataSource.selected) {
                List<Device> nearbyLocks = BleLockScanner.getInstance().nearbyLocks;
                if (nearbyLocks != null) {

                    for (Device nearbyLock : nearbyLocks) {

                        if (devices != null) {
                            for (Device device : devices) {

                                if (device.bleName != null) {

                                    // The inner loop stops at the first name match, so this loop
                                    // adds a nearby lock at most once. A lock that matches both a
                                    // device and the data source is added here and again at the
                                    // front below.
                                    if (device.bleName.equals(nearbyLock.bleName)) {
                                        searchLocks.add(nearbyLock);
                                        break;
                                    }
                                }
                            }
                        }

                        if (dataSource.bleName != null && dataSource.bleName.equals(nearbyLock.bleName)) {
                            // Index 0 puts the data source's own lock first, and that first entry
                            // alone decides the turn direction shown.
                            searchLocks.add(0, nearbyLock);
                        }
                    }
                }
            }
            else {
                searchLocks.add(dataSource);
            }

            lockOperationView.locks = searchLocks;
            if (searchLocks.size() != 0) {
                // The left-turn display follows only the first lock's settings. With an empty
                // list, the previous direction is kept.
                lockOperationView.setIsLeftLock(searchLocks.get(0).settings.turnMode == LockSettings.TurnMode.LEFT);
            }

            if (searchLocks.size() != 0) {
                // A single lock without a status object marks the view incomplete and stops the
                // loop. Listeners are then attached only to the locks before it, and no lock is
                // connected.
                for (Device device : searchLocks) {
                    if (device.status == null) {
                        isViewCompleted = false;
                        break;
                    } else {
                        device.status.setConnectionListener(lockOperationView);
                        if (!device.status.isConnected()) {
                            needsConnection = true;
                        }
                    }
                }
            } else {
                // An empty candidate list is also treated as incomplete, which leads to the
                // searching message.
                isViewCompleted = false;
            }

            if (isViewCompleted) {
                if (needsConnection) {
                    // The connecting message is set only when at least one lock is not yet
                    // connected; otherwise no message is set here.
                    lockOperationView.setConnectionString(getResources().getString(R.string.id_lang_connecting_ninjalock));
                }

                // ロックを接続
                List<NinjaLockConnection> status = new ArrayList<>();
                for (final Device device : searchLocks) {
                    status.add(device.status);
                    if (!device.status.isConnected()) {
                        // Each connect is queued on the worker thread. device.status is read again
                        // when the task runs, not when it is queued.
                        workerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (device.status != null) device.status.connect();
                            }
                        });

                    }
                }
            } else {
                lockOperationView.setConnectionString(getResources().getString(R.string.id_lang_searching_ninjalock));
            }

        } catch (Exception e) {
            // Any exception during extraction or connection ends here after Guard.reset(), and the
            // view keeps whatever state had been reached.
            Guard.reset();
        }
    }
    //endregion

    //region BLE
    @Override
    public final void onLocksChanged(List<Device> nearbyLocks, List<Device> invisibleLocks) {
        // A null nearby list is ignored. The refresh reads the scanner's own nearbyLocks field
        // rather than these arguments.
        if (nearbyLocks == null) {
            return;
        }

        refreshOperationView();
    }

    @Override
    public final void onLockUpdated(Device lock) {
        // Compared by reference, so only the Device object held as dataSource refreshes the image.
        if (lock == dataSource) {
            updateLockImage();
        }
    }
    //endregion

}
