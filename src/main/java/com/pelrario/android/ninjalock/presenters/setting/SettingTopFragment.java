/*
 * Shows the settings screen for one lock as a row of tabs, with a child fragment per tab placed in
 * setting_container. The stored lock (dataSource) is kept apart from editedLock, the copy the tabs
 * edit, and Save is enabled only while the two differ. Save runs on a background HandlerThread:
 * onSaveClicked checks firmware and the autolock schedule, then saveSettings either updates the
 * server alone or connects to the lock through SaveTask. Both routes end in handleSaveResult,
 * which uploads logs and the thumbnail, folds the edits into dataSource and takes a fresh copy.
 * onCreate must start the thread before onResume wires Save, and onDestroy stops it.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.StatusCode;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Flag;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.AppFlags;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.data.network.device.DeviceInfo;
import com.pelrario.android.ninjalock.data.network.device.OperationLog;
import com.pelrario.android.ninjalock.data.network.device.TimerConfig;
import com.pelrario.android.ninjalock.presenters.NinjaLockConnectPresenter;
import com.pelrario.android.ninjalock.presenters.activities.NavigationActivity;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.dfu.FirmwareUpdatePresenter;
import com.pelrario.android.ninjalock.presenters.keypad.KeypadSettingFragment;
import com.pelrario.android.ninjalock.presenters.base.setting.nl2install.StartPositionFragment;
import com.pelrario.android.ninjalock.util.AppPreferences;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Every tab except initialize is handed editedLock. The initialize tab is handed dataSource
 * itself.
 */
public final class SettingTopFragment extends PermissionFragment {

    /**
     * Hosts the selected tab's fragment. SaveTask also posts its progress-dot runnable on this
     * view, and that runnable stops once the field is null.
     */
    private RelativeLayout settingContainer;

    /**
     * Each tab cell is the view selectTab receives and tells apart by its id. Its icon and label
     * are restyled on every selection.
     */
    LinearLayout basicTab;
    private ImageView basicTabIcon;
    private TextView basicTabLabel;

    LinearLayout wifiTab;
    private ImageView wifiTabIcon;
    private TextView wifiTabLabel;

    LinearLayout scheduleTab;
    private ImageView scheduleTabIcon;
    private TextView scheduleTabLabel;

    LinearLayout optionTab;
    private ImageView optionTabIcon;
    private TextView optionTabLabel;

    LinearLayout initializeTab;
    private ImageView initializeTabIcon;
    private TextView initializeTabLabel;

    /**
     * Working copy that the tab fragments edit. After a successful save it is replaced by a new
     * dataSource.copy(), so any fragment still holding the old object must be re-pointed.
     */
    public Device editedLock;

    /**
     * The tab cell shown now. selectTab compares against it by identity, so tapping the same cell
     * again does not rebuild the child fragment.
     */
    private ViewGroup selectedTab;
    /**
     * The last child fragment installed. handleSaveResult checks its type to decide between
     * refreshing the screen and leaving it.
     */
    private Fragment currentFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_ninjalocksetting_top, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        basicTab = view.findViewById(R.id.cell_setting_tab_basic);
        basicTabIcon = view.findViewById(R.id.image_view_setting_tab_basic);
        basicTabLabel = view.findViewById(R.id.text_view_setting_tab_basic);

        wifiTab = view.findViewById(R.id.cell_setting_tab_wifi);
        wifiTabIcon = view.findViewById(R.id.image_view_setting_tab_wifi);
        wifiTabLabel = view.findViewById(R.id.text_view_setting_tab_wifi);

        scheduleTab = view.findViewById(R.id.cell_setting_tab_schedule);
        scheduleTabIcon = view.findViewById(R.id.image_view_setting_tab_schedule);
        scheduleTabLabel = view.findViewById(R.id.text_view_setting_tab_schedule);

        optionTab = view.findViewById(R.id.cell_setting_tab_option);
        optionTabIcon = view.findViewById(R.id.image_view_setting_tab_option);
        optionTabLabel = view.findViewById(R.id.text_view_setting_tab_option);

        initializeTab = view.findViewById(R.id.cell_setting_tab_initialize);
        initializeTabIcon = view.findViewById(R.id.image_view_setting_tab_initialize);
        initializeTabLabel = view.findViewById(R.id.text_view_setting_tab_initialize);

        settingContainer = view.findViewById(R.id.setting_container);

        // Every tab passes its own cell to selectTab, which picks the child fragment from the
        // cell's id.
        basicTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab((ViewGroup) view);
            }
        });

        wifiTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab((ViewGroup) view);
            }
        });

        scheduleTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab((ViewGroup) view);
            }
        });

        optionTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab((ViewGroup) view);
            }
        });

        initializeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab((ViewGroup) view);
            }
        });

        // The app-wide mode picks the first tab, and any unknown value falls back to basic. The
        // mode is then reset to Phase.ONE, so a later opening starts on basic unless the mode is
        // set again. For example, mode FOUR opens the option tab and leaves the mode at ONE.
        int mode = NinjaLockApp.getInstance().mode;
        switch (mode) {
            case NinjaLockApp.Phase.ONE: selectTab(basicTab); break;
            case NinjaLockApp.Phase.TWO: selectTab(wifiTab); break;
            case NinjaLockApp.Phase.THREE: selectTab(scheduleTab); break;
            case NinjaLockApp.Phase.FOUR: selectTab(optionTab); break;
            case NinjaLockApp.Phase.FIVE: selectTab(initializeTab); break;
            default: selectTab(basicTab); break;
        }
        NinjaLockApp.getInstance().mode = NinjaLockApp.Phase.ONE;

        // Type 1 shows wifi and hides schedule and option. Type 2 hides wifi, shows schedule, and
        // shows option only when AppFlags.optionTabEnabled is set. Any other type keeps the
        // layout's own visibility.
        int series = dataSource.getType();
        if (series == 1) {
            wifiTab.setVisibility(View.VISIBLE);
            scheduleTab.setVisibility(View.GONE);
            optionTab.setVisibility(View.GONE);
        }
        else if (series == 2) {
            wifiTab.setVisibility(View.GONE);
            scheduleTab.setVisibility(View.VISIBLE);
            if (AppFlags.optionTabEnabled) {
                optionTab.setVisibility(View.VISIBLE);
            }
            else {
                optionTab.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateSaveButton();

        // The right bar button becomes Save. Its click posts onSaveClicked to saveHandler, so that
        // method and its schedule work run off the UI thread, one save request after another.
        this.activity.setActionBarVisible(true);
        this.activity.setButtonText(R.id.bar_right_button, getString(R.string.id_lang_common_save));
        this.activity.setRightButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The firmware check asks the server, so the save starts on saveThread.
                saveHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSaveClicked();
                    }
                });
            }
        });
        updateSaveButton();
        this.activity.setBarRightVisibility(true, android.R.anim.fade_in);

        // Returning false stops the pop while diffAgainst reports edits, and the discard dialog's
        // positive button pops instead. Returning true lets back proceed.
        this.activity.backInterceptor = new NavigationActivity.BackInterceptor() {
            @Override
            public boolean shouldPopOnBack() {
                Flag flag = new Flag();
                if (dataSource.diffAgainst(editedLock, flag)) {
                    activity.showConfirmDialogRes(R.string.id_lang_common_confirmation, R.string.id_lang_confirm_discard_changes, R.string.id_lang_discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.popFragment();
                        }
                    }, true, R.string.id_lang_common_cancel, null);
                    return false;
                }

                return true;
            }
        };

        // When the app is active and lastResult is Step.TWO, the left button finishes the activity
        // with RESULT_OK and location and storage permissions are checked.
        NinjaLockApp app = NinjaLockApp.getInstance();
        if (app.active && app.lastResult == NinjaLockApp.Step.TWO) {
            activity.setButtonText(R.id.bar_left_button, "NinjaStationに戻る");
            activity.setBarLeftVisibility(true, 0);
            activity.setLeftButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            });
            activity.setBarLeftImageVisibility(false, 0);

            checkLocationPermission();
            hasStoragePermission();

            if (dataSource.getType() == 2) {
                TimerConfig config = (TimerConfig) dataSource.settings;
                // For example, a stored turnAngle of 10 pushes StartPositionFragment on the stored
                // lock. A stored angle of 30 with an edited angle of 10 copies the stored values
                // into editedLock instead.
                if (config.turnAngle < 15) {
                    StartPositionFragment fragment = new StartPositionFragment();
                    fragment.dataSource = dataSource;
                    activity.pushFragmentTitled(fragment);
                } else if (((TimerConfig) editedLock.settings).turnAngle < 15) {
                    // The positions went into the stored lock, which holds the connection: the
                    // edit copy that Save sends takes them.
                    editedLock.copyFrom(dataSource);
                }
            }
        }

        // Lock scanning resumes each time this screen becomes visible.
        BleLockScanner scanner = BleLockScanner.getInstance();
        scanner.resumeScan();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The listener is cleared first so this screen is detached before the disconnect is
        // requested. The bar button and back interceptor are cleared so a later screen does not
        // run this fragment's handlers.
        if (dataSource.status != null) {
            dataSource.status.setConnectionListener(null);
            dataSource.status.disconnect();
        }

        this.activity.setBarRightVisibility(false, android.R.anim.fade_out);
        this.activity.setRightButtonListener(null);
        this.activity.backInterceptor = null;
    }

    /**
     * Public entry that lets other classes recompute the Save state after they change editedLock.
     */
    public final void refreshSaveState() {
        updateSaveButton();
    }

    /**
     * Save is enabled only while hasUnsavedChanges returns true, and disabled otherwise.
     */
    private void updateSaveButton() {
        if (hasUnsavedChanges()) {
            activity.setViewEnabled(R.id.bar_right_button, true);
        }
        else {
            activity.setViewEnabled(R.id.bar_right_button, false);
        }
    }

    /**
     * A thumbnail change alone is enough to enable Save.
     */
    public boolean hasUnsavedChanges() {
        // The Flag that diffAgainst fills is not read here. Only whether the settings or the
        // thumbnail differ counts.
        Flag flag = new Flag();
        return dataSource.diffAgainst(editedLock, flag) || !AppUtils.areEqual(dataSource.thumbnail, editedLock.thumbnail);
    }

    /**
     * All five icons and labels are reset to unselected, then the chosen tab is highlighted and a
     * new child fragment is built for it. A cell with an unknown id leaves fragment null, so
     * nothing is replaced and currentFragment stays as it was.
     */
    final void selectTab(ViewGroup view) {
        if (selectedTab == view) {
            return;
        }

        selectedTab = view;

        int unselectedColor = ContextCompat.getColor(getContext(), R.color.textWhiteUnselected);
        int selectedColor = ContextCompat.getColor(getContext(), R.color.textWhite);

        basicTabIcon.setImageResource(R.drawable.setting_basic_icon_unselected_2x);
        wifiTabIcon.setImageResource(R.drawable.setting_wifi_icon_unselected_2x);
        scheduleTabIcon.setImageResource(R.drawable.setting_schedule_icon_unselected_2x);
        optionTabIcon.setImageResource(R.drawable.setting_keypad_icon_unselected_2x);
        initializeTabIcon.setImageResource(R.drawable.setting_delete_icon_unselected_2x);

        basicTabLabel.setTextColor(unselectedColor);
        wifiTabLabel.setTextColor(unselectedColor);
        scheduleTabLabel.setTextColor(unselectedColor);
        optionTabLabel.setTextColor(unselectedColor);
        initializeTabLabel.setTextColor(unselectedColor);

        PermissionFragment fragment = null;
        if (view.getId() == R.id.cell_setting_tab_basic) {
            basicTabIcon.setImageResource(R.drawable.setting_basic_icon_selected_2x);
            basicTabLabel.setTextColor(selectedColor);

            BasicSettingFragment basicSettingFragment = new BasicSettingFragment();
            fragment = basicSettingFragment;
            basicSettingFragment.dataSource = editedLock;
            basicSettingFragment.controller = this;
        }
        else if (view.getId() == R.id.cell_setting_tab_wifi) {
            wifiTabIcon.setImageResource(R.drawable.setting_wifi_icon_selected_2x);
            wifiTabLabel.setTextColor(selectedColor);

            WifiSettingFragment wifiSettingFragment = new WifiSettingFragment();
            fragment = wifiSettingFragment;
            wifiSettingFragment.dataSource = editedLock;
            wifiSettingFragment.parentPresenter = this;
        }
        else if (view.getId() == R.id.cell_setting_tab_schedule) {
            scheduleTabIcon.setImageResource(R.drawable.setting_schedule_icon_selected_2x);
            scheduleTabLabel.setTextColor(selectedColor);
            ScheduleSettingFragment assetSettingFragment = new ScheduleSettingFragment();
            fragment = assetSettingFragment;
            assetSettingFragment.dataSource = editedLock;
            assetSettingFragment.callback = this;
        }
        else if (view.getId() == R.id.cell_setting_tab_option) {
            optionTabIcon.setImageResource(R.drawable.setting_keypad_icon_selected_2x);
            optionTabLabel.setTextColor(selectedColor);
            KeypadSettingFragment keypadList = new KeypadSettingFragment();
            fragment = keypadList;
            keypadList.dataSource = editedLock;
            // keypadList.dataSource is editedLock, so this makes editedLock refer to the same
            // keypad list object as dataSource.
            keypadList.dataSource.keypads = dataSource.keypads;
            keypadList.keypadPresenter = this;
        }
        else if (view.getId() == R.id.cell_setting_tab_initialize) {
            initializeTabIcon.setImageResource(R.drawable.setting_delete_icon_selected_2x);
            initializeTabLabel.setTextColor(selectedColor);
            UnregisterFragment unregisterFragment = new UnregisterFragment();
            fragment = unregisterFragment;
            unregisterFragment.dataSource = dataSource;
            unregisterFragment.parentPresenter = this;
        }

        if (fragment != null) {
            // The transaction runs only if the container is in the view. currentFragment is
            // updated either way, and commit schedules the replace instead of running it at once.
            if (getView().findViewById(R.id.setting_container) != null) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.setting_container, fragment);
                transaction.commit();
            }

            currentFragment = fragment;
        }
    }

    /**
     * Set by saveSettings and cleared by handleSaveResult. It blocks a second save while one is
     * running.
     */
    boolean saveInProgress = false;
    SaveTask saveTask = new SaveTask(this);

    /**
     * When set and canLeave returns false, a successful save keeps this screen open. A null guard
     * counts as allowed.
     */
    private ExitGuard exitGuard;

    /**
     * One background looper, so posted save work runs in posting order, one task at a time.
     */
    HandlerThread saveThread;
    Handler saveHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The thread is started here, so saveHandler exists before onResume gives the Save button
        // its listener.
        saveThread = new HandlerThread("NinjaLockSettingModifyThread");
        saveThread.start();
        saveHandler = new Handler(saveThread.getLooper());
    }

    @Override
    public void onDestroy() {
        // Pending posts are removed first, so quitSafely only lets a task already running finish
        // before the looper ends.
        saveHandler.removeCallbacksAndMessages(null);
        saveThread.quitSafely();

        super.onDestroy();
    }

    /**
     * Runs on saveThread. It stops if checkFirmwareUpdate returns true. For a type 2 lock with the
     * autolock timer on, it finds the earliest coming autolock time: it reports an error when
     * there is none and may ask whether to turn autolock on before saving.
     */
    public final void onSaveClicked() {
        if (checkFirmwareUpdate()) {
            return;
        }

        // オートロックのスケジュールから次回の予定日時を求める
        if (editedLock.getType() == 2) {
            TimerConfig config = (TimerConfig) editedLock.settings;
            if (config.autolockTimerEnabled) {
                // editedLock.timeZone is passed as an ID, and TimeZone.getTimeZone returns GMT for
                // an ID it does not know.
                TimeZone timeZone = TimeZone.getTimeZone(editedLock.timeZone);
                boolean autoLockValidFound = false;
                Date earliestSpecifiedWeekday = null;
                Date earliestOffSpecifiedWeekday = null;
                Date earliestOnEveryDay = null;
                Date earliestOffEveryDay = null;
                if (config.autolockTimerEnabled) {
                    AppUtils.Weekday[] weekdays = AppUtils.Weekday.values();
                    // Each weekday whose on or off entry is enabled gives one candidate date. Null
                    // results are skipped, and the earlier of two dates is kept by comparing with
                    // after().
                    for (AppUtils.Weekday weekday : weekdays) {
                        if (config.autolockOnSchedules.isEnabled(weekday)) {
                            Date theDate = AppUtils.nextDayOfWeek(config.autolockOnSchedules.getTime(weekday), timeZone, weekday.getCalendarDay());
                            if (theDate != null && (earliestSpecifiedWeekday == null || earliestSpecifiedWeekday.after(theDate))) {
                                earliestSpecifiedWeekday = theDate;
                            }
                        }
                        if (config.autolockOffSchedules.isEnabled(weekday)) {
                            Date theDate = AppUtils.nextDayOfWeek(config.autolockOffSchedules.getTime(weekday), timeZone, weekday.getCalendarDay());
                            if (theDate != null && (earliestOffSpecifiedWeekday == null || earliestOffSpecifiedWeekday.after(theDate))) {
                                earliestOffSpecifiedWeekday = theDate;
                            }
                        }
                    }

                    // Only one-off dates strictly after now qualify. An empty list leaves its
                    // candidate null.
                    Date now = new Date();
                    for (Date theDate : config.autolockOnSchedules.getDates()) {
                        if (theDate.after(now) && (earliestOnEveryDay == null || earliestOnEveryDay.after(theDate))) {
                            earliestOnEveryDay = AppUtils.toTimeZoneTime(theDate, timeZone);
                        }
                    }

                    for (Date theDate : config.autolockOffSchedules.getDates()) {
                        if (theDate.after(now) && (earliestOffEveryDay == null || earliestOffEveryDay.after(theDate))) {
                            earliestOffEveryDay = AppUtils.toTimeZoneTime(theDate, timeZone);
                        }
                    }

                    // Takes the earliest of the four candidates and skips nulls. For example, a
                    // weekday on time tomorrow at 09:00 with all one-off dates past gives min as
                    // tomorrow 09:00.
                    Date min = null;
                    for (Date theDate : Arrays.asList(earliestSpecifiedWeekday, earliestOffSpecifiedWeekday, earliestOnEveryDay, earliestOffEveryDay)) {
                        if (theDate != null && (min == null || min.after(theDate))) {
                            min = theDate;
                        }
                    }

                    // The dialog appears only when diffAgainst reports edits and sets
                    // flag.enabled. Both buttons set autoLock and then call saveSettings, and the
                    // return keeps saveSettings from running now as well.
                    if (min != null) {
                        autoLockValidFound = true;

                        Flag flag = new Flag();
                        if (dataSource.diffAgainst(editedLock, flag) && flag.enabled) {
                            String title = getString(R.string.id_lang_common_autolock);
                            String message = String.format(getString(R.string.id_lang_confirm_autolock_enable_now), AppUtils.formatDateTimeUtc(min));
                            activity.showConfirmDialog(title, message, getString(R.string.id_lang_common_on), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    editedLock.settings.autoLock = true;
                                    saveSettings();
                                }
                            }, true, getString(R.string.id_lang_common_off), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    editedLock.settings.autoLock = false;
                                    saveSettings();
                                }
                            });
                            return;
                        }
                    }
                }

                // No future autolock time was found, so the save is refused with an error.
                if (!autoLockValidFound) {
                    activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_schedule_autolock_data_none);
                    return;
                }
            }
        }

        saveSettings();
    }

    /**
     * Proceeds only when no save is running and diffAgainst finds differences. flag.enabled,
     * filled in by that call, then chooses the route.
     */
    final void saveSettings() {
        if (saveInProgress) {
            return;
        }

        saveInProgress = true;

        Flag flag = new Flag();
        if (dataSource.diffAgainst(editedLock, flag)) {
            // Double key counts as enabled only when the setting is on and the ID list is
            // non-empty. For example, the setting on with an empty list stores false and leaves
            // the stored list unchanged. Both values are keyed by dataSource.deviceId.
            boolean enabled = editedLock.settings.doubleKeyEnabled && editedLock.settings.doubleKeyIds != null && editedLock.settings.doubleKeyIds.size() > 0;
            AppPreferences.setDoubleKeyEnabled(dataSource.deviceId, enabled);
            if (enabled) {
                AppPreferences.setDoubleKeyList(dataSource.deviceId, editedLock.settings.doubleKeyIds);
            }

            // flag.enabled, filled in by diffAgainst, chooses the path. When it is false, the
            // change goes to the server only, on the background thread. When it is true, the lock
            // has to be reached through SaveTask.connect first.
            if (!flag.enabled) {
                // The progress dialog is shown on the calling thread before the network work is
                // posted.
                activity.showProgress(getString(R.string.id_lang_progress_doing));
                saveHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result starts as SUCCESS and becomes SERVER_FAIL if the lock update
                        // fails, or if the later group-options update fails. Group options are
                        // sent only after a successful lock update and only when keypads exist,
                        // with groupId set to the device ID first.
                        int result = StatusCode.SUCCESS.code;

                        boolean retStatus = NinjaLockApi.updateNinjaLockAndSync(editedLock);
                        if (editedLock.getType() == 2) {
                            TimerConfig config = (TimerConfig) editedLock.settings;
                            if (retStatus && dataSource.keypads != null && dataSource.keypads.size() > 0) {
                                config.optionDevice.groupId = dataSource.deviceId;
                                retStatus = NinjaLockApi.updateGroupOptions(config.optionDevice);
                            }
                        }

                        // The operation logs and the thumbnail go up in handleSaveResult, as on
                        // the lock path.
                        if (!retStatus) {
                            result = StatusCode.SERVER_FAIL.code;
                        }

                        // Both calls run on saveThread, and handleSaveResult then finishes the
                        // save as it does on the lock route.
                        saveTask.showError(result);
                        handleSaveResult(result);
                    }
                });
            }
            else {
                // The outcome arrives through SaveTask.stopConnection, which passes it to
                // handleSaveResult.
                saveTask.connect();
            }
        }
    }

    /**
     * Returns true to stop the save. It checks only type 2 locks that have keypads: it fetches the
     * latest firmware map and shows the update dialog when dataSource.matchesName rejects the
     * entry for NINJALOCK2. Any exception calls Guard.reset and also stops the save. Every other
     * case returns false.
     */
    private boolean checkFirmwareUpdate() {
        try {
            if (dataSource.getType() == 2 && dataSource.keypads != null && dataSource.keypads.size() > 0) {
                Map<DeviceInfo.DeviceType, DeviceInfo> deviceInfos = NinjaLockApi.getLatestFirmwares();
                DeviceInfo brInfo = deviceInfos.get(DeviceInfo.DeviceType.NINJALOCK2);
                if (!dataSource.matchesName(brInfo)) {
                    showFirmwareDialog(true);
                    return true;
                }
            }
        } catch (Exception e) {
            Guard.reset();
            return true;
        }
        return false;
    }

    /**
     * The positive button opens FirmwareUpdatePresenter on the stored lock. The cancelable
     * argument is passed straight to the dialog.
     */
    public final void showFirmwareDialog(Boolean cancelable) {
        this.activity.showDialogRes(R.string.id_lang_dfu_title, R.string.id_lang_ninjalock_new_firmware_found, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FirmwareUpdatePresenter fragment = new FirmwareUpdatePresenter();
                fragment.dataSource = dataSource;
                activity.pushFragmentTitled(fragment);
            }
        }, cancelable);
    }

    /**
     * Operation logs and the thumbnail are taken from the differences before dataSource.copyFrom,
     * because after the copy nothing would differ. A failed image upload changes the code to
     * SERVER_SETTING_SUCCESS_IMAGE_FAIL, which skips the copy-back below, so the edits stay
     * pending and Save stays enabled.
     */
    void handleSaveResult(int resultCode) {
        if (resultCode == StatusCode.SUCCESS.code) {
            activity.updateProgressMessage(getString(R.string.id_lang_progress_doing));
            List<OperationLog> logs = dataSource.diffCommands(editedLock);
            NinjaLockApi.uploadOperationLogs(dataSource.deviceId, logs);

            if (!AppUtils.areEqual(dataSource.thumbnail, editedLock.thumbnail)) {
                boolean retStatus2 = NinjaLockApi.uploadNinjaLockImage(editedLock);
                if (!retStatus2) {
                    resultCode = StatusCode.SERVER_SETTING_SUCCESS_IMAGE_FAIL.code;
                    saveTask.showError(resultCode);
                }
            }
        }

        // Runs for every result code, so the progress dialog closes and a new save is allowed even
        // after a failure.
        activity.dismissProgress();
        saveInProgress = false;

        if (resultCode == StatusCode.SUCCESS.code) {
            // The option device's dirty mark is cleared before the copy, so dataSource receives it
            // clean.
            if (editedLock.getType() == 2) {
                TimerConfig config = (TimerConfig) editedLock.settings;
                config.optionDevice.dirty = false;
            }
            // dataSource takes the saved state and editedLock becomes a fresh copy, so the diff is
            // empty and Save ends up disabled.
            dataSource.copyFrom(editedLock);
            editedLock = dataSource.copy();

            // On the wifi and keypad tabs, the fragment is re-pointed at the new copy and
            // refreshed, and the screen stays open. It also stays when the app is active at
            // Step.TWO. Otherwise the screen is popped, and the return skips updateSaveButton.
            if (exitGuard == null || exitGuard.canLeave()) {
                boolean finished = false;

                if (currentFragment instanceof WifiSettingFragment) {
                    WifiSettingFragment fragment = (WifiSettingFragment) currentFragment;
                    fragment.dataSource = editedLock;
                    fragment.refreshOnUiThread();
                }
                else if (currentFragment instanceof KeypadSettingFragment) {
                    KeypadSettingFragment fragment = (KeypadSettingFragment) currentFragment;
                    fragment.dataSource = editedLock;
                    fragment.refreshOnUiThread();
                }
                else if (NinjaLockApp.getInstance().active && NinjaLockApp.getInstance().lastResult == NinjaLockApp.Step.TWO) {
                    finished = false;
                }
                else {
                    finished = true;
                }

                if (finished) {
                    activity.popFragment();
                    return;
                }
            }
        }

        // Reached on failure or when staying on the screen, and recomputes whether Save is
        // enabled.
        updateSaveButton();
    }

    /**
     * Connection presenter for the lock route. onConnected writes to the lock and then updates the
     * server with retries, and stopConnection passes the result code to handleSaveResult.
     */
    final class SaveTask extends NinjaLockConnectPresenter {

        SaveTask(PermissionFragment fragment) {
            super(fragment);
        }

        @Override
        protected int onConnected() {
            // The holder counts ticks, and each tick adds one dot up to ten. For example, after 15
            // seconds there are three ticks and three dots. The loop ends once the connecting flag
            // is false or the container is null, and the message is updated only while the
            // container is shown.
            final Holder holder = new Holder(0);
            // 接続中は5秒ごとに保存中表示を更新する
            settingContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!connecting || settingContainer == null) {
                        return;
                    }
                    holder.value++;
                    if (settingContainer.isShown()) {
                        StringBuilder dots = new StringBuilder();
                        dots.append(getString(R.string.id_lang_progress_saving));
                        for (int i = 0; i < Math.min(holder.value, 10); i++) {
                            dots.append(".");
                        }
                        activity.updateProgressMessage(dots.toString());
                    }
                    settingContainer.postDelayed(this, 5000);
                }
            }, 5000);

            // The lock is written first, with the previous settings passed alongside. If that
            // fails, BT_FAIL is returned and the server is not touched.
            boolean retStatus = dataSource.status.updateLockInfoWithPrevious(editedLock.settings, dataSource.settings);
            if (!retStatus) {
                return StatusCode.BT_FAIL.code;
            }

            boolean serverUpdateResult = false;

            // Up to three tries, with a 2000 ms sleep after each failure, including the third.
            // That adds at most 6000 ms of waiting.
            for (int count = 0; count < 3; count++) {
                serverUpdateResult = NinjaLockApi.updateNinjaLockAndSync(editedLock);
                if (serverUpdateResult) {
                    break;
                } else {
                    AppUtils.sleepQuietly(2000);
                }
            }

            // groupId is set whenever the server update succeeded on a type 2 lock, but group
            // options are sent only when keypads exist, with the same retry rule.
            if (serverUpdateResult && editedLock.getType() == 2) {
                TimerConfig config = (TimerConfig) editedLock.settings;
                config.optionDevice.groupId = dataSource.deviceId;
                if (dataSource.keypads != null && dataSource.keypads.size() > 0) {
                    for (int count = 0; count < 3; count++) {
                        serverUpdateResult = NinjaLockApi.updateGroupOptions(config.optionDevice);
                        if (serverUpdateResult) {
                            break;
                        } else {
                            AppUtils.sleepQuietly(2000);
                        }
                    }
                }
            }
            // Schedules are sent only if every earlier server step succeeded.
            if (serverUpdateResult && editedLock.getType() == 2) {
                TimerConfig config = (TimerConfig) editedLock.settings;
                for (int count = 0; count < 3; count++) {
                    serverUpdateResult = NinjaLockApi.updateSchedules(dataSource.deviceId, config.autoOperationTimerEnable, config.lockSchedules, config.unlockSchedules, config.autolockTimerEnabled, config.autolockOnSchedules, config.autolockOffSchedules);
                    if (serverUpdateResult) {
                        break;
                    }
                    else {
                        AppUtils.sleepQuietly(2000);
                    }
                }
            }
            // Any server failure after a successful lock write gives BT_SUCCESS_SERVER_FAIL, which
            // is kept separate from BT_FAIL.
            return serverUpdateResult ? StatusCode.SUCCESS.code : StatusCode.BT_SUCCESS_SERVER_FAIL.code;
        }

        /**
         * The superclass runs first, then the result goes to handleSaveResult.
         */
        @Override
        protected void stopConnection(int resultCode) {
            super.stopConnection(resultCode);
            handleSaveResult(resultCode);
        }

    }

    /**
     * Lets a caller keep this screen open after a successful save by returning false from
     * canLeave.
     */
    public interface ExitGuard {

        boolean canLeave();

    }

    @Override
    public String getTitle() {
        return "0a790319b36c4f30";
    }

}
