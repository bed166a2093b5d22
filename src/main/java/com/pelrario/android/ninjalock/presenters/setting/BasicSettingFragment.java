/*
 * Shows and edits the basic settings of one lock held in the inherited dataSource: picture, name,
 * turn orientation, thumbturn angle, auto-lock, keybox, double lock, firmware and a direct-command
 * entry. onViewCreated finds the views and attaches listeners. These write straight into
 * dataSource.settings and then ask the parent controller to recompute its save state. Detail
 * editing is pushed to child fragments that mostly share the same dataSource. onActivityCreated
 * chooses which cells apply to the lock type and works out firmwareUpToDate. onResume then copies
 * the current settings back into the widgets, so values edited in a child screen appear when that
 * screen is popped.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.DeviceInfo;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.data.network.device.LockConfig;
import com.pelrario.android.ninjalock.data.network.device.LockSettings;
import com.pelrario.android.ninjalock.data.network.device.TimerConfig;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.direct.CommandTestFragment;
import com.pelrario.android.ninjalock.presenters.dfu.FirmwareUpdatePresenter;
import com.pelrario.android.ninjalock.presenters.base.setting.nl2install.StartPositionFragment;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class BasicSettingFragment extends PermissionFragment {

    private TextView doubleLockTargetText;

    private RelativeLayout firmwareCell;

    private TextView firmwareVersionText;

    private ImageView firmwareDisclosure;

    private Button directCommandButton;
    /**
     * Parent settings screen that supplies refreshSaveState, hasUnsavedChanges, editedLock and its
     * own dataSource. It must be assigned before onResume, which calls it without any null check.
     */
    public SettingTopFragment controller;
    /**
     * When true, the firmware disclosure arrow is hidden and a tap on the firmware cell shows an
     * already-latest message instead of opening the update screen. It is set only in
     * onActivityCreated, and only for type 2 locks.
     */
    boolean firmwareUpToDate;
    private ImageView lockImageView;
    private ImageButton selectImageButton;
    private LinearLayout nameCell;
    private TextView nameText;
    private RelativeLayout orientationCell;
    private Spinner orientationSpinner;
    private RelativeLayout thumbturnDegreeCell;
    /**
     * Package-private because the discard-confirmation handler clicks it again programmatically.
     */
    RelativeLayout nl2DegreeCell;
    private Spinner thumbturnDegreeSpinner;
    private Switch autolockSwitch;
    private TextView autolockScheduleText;
    private RelativeLayout autolockIntervalCell;
    private TextView autolockIntervalText;
    private Switch keyboxSwitch;
    private RelativeLayout keyboxPasswordCell;
    private TextView keyboxPasswordText;
    private Switch doubleLockSwitch;
    private RelativeLayout doubleLockTargetCell;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_basic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lockImageView = view.findViewById(R.id.ninjalock_image_view);
        selectImageButton = view.findViewById(R.id.button_select_ninjalock_image);
        nameCell = view.findViewById(R.id.edit_ninjalock_name_cell);
        nameText = view.findViewById(R.id.edit_ninjalock_name_textview);
        orientationCell = view.findViewById(R.id.edit_orientation_cell);
        orientationSpinner = view.findViewById(R.id.edit_orientation_spinner);
        thumbturnDegreeCell = view.findViewById(R.id.edit_thumbturn_degree_cell);
        thumbturnDegreeSpinner = view.findViewById(R.id.edit_thumbturn_degree_spinner);
        nl2DegreeCell =  view.findViewById(R.id.edit_nl2_degree_setting_cell);
        autolockSwitch = view.findViewById(R.id.edit_autolock_enable_switch);
        autolockScheduleText = view.findViewById(R.id.edit_autolock_schedule_textview);
        autolockIntervalCell = view.findViewById(R.id.edit_autolock_interval_cell);
        autolockIntervalText = view.findViewById(R.id.edit_autolock_interval_textview);
        keyboxSwitch = view.findViewById(R.id.edit_keybox_enable_switch);
        keyboxPasswordCell = view.findViewById(R.id.edit_keybox_password_cell);
        keyboxPasswordText = view.findViewById(R.id.edit_keybox_password_textview);
        doubleLockSwitch = view.findViewById(R.id.edit_double_lock_enable_switch);
        doubleLockTargetCell = view.findViewById(R.id.edit_double_lock_targetkey_cell);
        doubleLockTargetText = view.findViewById(R.id.edit_double_lock_targetkey_textview);

        firmwareCell = view.findViewById(R.id.dfu_cell);
        firmwareVersionText = view.findViewById(R.id.dfu_version_textview);
        firmwareDisclosure = view.findViewById(R.id.dfu_disclosure_image_view);
        directCommandButton = view.findViewById(R.id.ninjalock_direct_command_button);

        selectImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchImageCapture();
            }
        });

        nameCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Child screens get this fragment's dataSource, so their edits land in the same
                // settings object that onResume reads back after they are popped.
                DisplayNameFragment child = new DisplayNameFragment();
                child.dataSource = dataSource;
                activity.pushFragmentTitled(child);
            }
        });

        // Labels are added in TurnMode.values() order, and a mode other than RIGHT or LEFT gets an
        // empty label.
        ArrayAdapter<String> orientationAdapter = new ArrayAdapter<String>(activity, R.layout.support_simple_spinner_dropdown_item);
        for (LockSettings.TurnMode mode : LockSettings.TurnMode.values()) {
            String modeString = "";
            Resources res = NinjaLockApp.getInstance().getResources();
            switch (mode) {
                case RIGHT:
                    modeString = res.getString(R.string.id_lang_common_right_handed);
                    break;
                case LEFT:
                    modeString = res.getString(R.string.id_lang_common_left_handed);
                    break;
            }
            orientationAdapter.add(modeString);
        }
        orientationSpinner.setAdapter(orientationAdapter);
        orientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is stored as LEFT and position 1 as RIGHT, and onResume reverses this
                // by selecting 1 only for RIGHT. Any other position leaves turnMode unchanged but
                // still refreshes the save state.
                if (i == 0) {
                    dataSource.settings.turnMode = LockSettings.TurnMode.LEFT;
                } else if (i == 1) {
                    dataSource.settings.turnMode = LockSettings.TurnMode.RIGHT;
                }
                controller.refreshSaveState();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<String> maxDegreeAdapter = new ArrayAdapter<String>(activity, R.layout.support_simple_spinner_dropdown_item);

        // Type 1 fills the angle spinner from the TurnAngle labels and type 2 leaves it empty. Any
        // other type returns here, so none of the listeners below are attached and the
        // direct-command button keeps its layout visibility.
        int type = this.dataSource.getType();

        if (type == 1) {
            for (LockConfig.TurnAngle angleValue : LockConfig.TurnAngle.values()) {
                String angleName = angleValue.getLabel();
                maxDegreeAdapter.add(angleName);
            }
        } else if (type == 2) {

        } else {
            return;
        }

        thumbturnDegreeSpinner.setAdapter(maxDegreeAdapter);
        thumbturnDegreeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                int type = dataSource.getType();
                if (type == 1) {
                    // The spinner position becomes degrees by adding one, e.g. position 2 gives
                    // fromDegrees(3), and onResume reverses this with degrees - 1. The cast relies
                    // on type 1 settings being a LockConfig.
                    LockConfig.TurnAngle angle = LockConfig.TurnAngle.fromDegrees(i + 1);
                    LockConfig config = (LockConfig) dataSource.settings;
                    config.turnAngle = angle;
                } else if (type == 2) {

                } else {
                    return;
                }

                controller.refreshSaveState();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        nl2DegreeCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With pending edits the user must first confirm discarding them. On confirm,
                // editedLock is reset from the controller's dataSource and the click is replayed,
                // so this check runs again before the start-position screen opens.
                if (controller.hasUnsavedChanges()) {
                    final String message = getString(R.string.id_lang_confirm_discard_changes);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.alertDialog_destructive)
                            .setTitle(R.string.id_lang_common_confirmation).setMessage(message).setPositiveButton(R.string.id_lang_discard, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    controller.editedLock.copyFrom(controller.dataSource);
                                    nl2DegreeCell.performClick();
                                }
                            }).setNegativeButton(R.string.id_lang_common_cancel, null);
                    activity.showDialog(dialog, message);
                    return;
                }

                StartPositionFragment child = new StartPositionFragment();
                // Uses the controller's dataSource rather than this fragment's.
                child.dataSource = controller.dataSource;
                activity.pushFragmentTitled(child);
            }
        });

        autolockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                dataSource.settings.autoLock = isChecked;
                // On every toggle, an interval under 10 seconds is raised to 10 (e.g. 0 becomes
                // 10), so a freshly enabled auto-lock starts with at least 10 seconds.
                if (dataSource.settings.autoLockTime < 10) {
                    dataSource.settings.autoLockTime = 10;
                }
                // The UI is refreshed before the save state, so the interval cell's visibility
                // already follows the new switch value.
                updateAutolockUi();
                controller.refreshSaveState();
            }
        });

        autolockIntervalCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AutolockIntervalFragment child = new AutolockIntervalFragment();
                child.dataSource = dataSource;
                activity.pushFragmentTitled(child);
            }
        });

        keyboxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                dataSource.settings.keyboxEnable = isChecked;
                updateKeyboxUi();
                controller.refreshSaveState();
            }
        });

        keyboxPasswordCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboxPasswordFragment child = new KeyboxPasswordFragment();
                child.dataSource = dataSource;
                activity.pushFragmentTitled(child);
            }
        });

        doubleLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                dataSource.settings.doubleKeyEnabled = isChecked;
                updateDoubleLockUi();
                controller.refreshSaveState();
            }
        });

        doubleLockTargetCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DoubleLockTargetKeyFragment child = new DoubleLockTargetKeyFragment();
                child.dataSource = dataSource;
                activity.pushFragmentTitled(child);
            }
        });

        firmwareCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: first the already-latest message, then a Toast when the
                // controller's dataSource has no status, and only after both the update screen.
                if (BasicSettingFragment.this.firmwareUpToDate) {
                    activity.showMessageDialogRes(R.string.id_lang_common_confirmation, R.string.id_lang_error_firmware_latest);
                    return;
                }

                if (controller.dataSource.status == null) {
                    Toast.makeText(getContext(), getString(R.string.id_lang_ninjalock_not_found), Toast.LENGTH_LONG).show();
                    return;
                }

                FirmwareUpdatePresenter updatePresenter = new FirmwareUpdatePresenter();
                updatePresenter.dataSource = controller.dataSource;
                activity.pushFragmentTitled(updatePresenter);
            }
        });

        // The command button gets a listener and becomes visible only when raw commands are
        // enabled and the lock is type 2. If raw commands are enabled on another type, its
        // visibility stays as laid out. Any exception here calls Guard.reset and hides the button.
        try {
            if (dataSource.info.rawCommandEnabled) {
                if (dataSource.getType() == 2) {
                    directCommandButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommandTestFragment presenter = new CommandTestFragment();
                            presenter.dataSource = controller.dataSource;
                            activity.pushFragmentTitled(presenter);
                        }
                    });
                    directCommandButton.setVisibility(View.VISIBLE);
                }
            } else {
                directCommandButton.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Guard.reset();
            directCommandButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Type 2 shows the start-position and firmware cells in place of the orientation and angle
        // cells, and every other type does the reverse.
        int lockType = dataSource.getType();
        if (lockType == 2) {
            //For NL2, show only meaningful fields
            orientationCell.setVisibility(View.GONE);
            thumbturnDegreeCell.setVisibility(View.GONE);
            nl2DegreeCell.setVisibility(View.VISIBLE);
            firmwareCell.setVisibility(View.VISIBLE);
            // Starts true, so any failure below leaves the disclosure hidden; for example, a
            // missing NINJALOCK2 entry makes the dereference throw into the empty catch. It turns
            // false only when the latest version differs from the lock's firmwareVersion, compared
            // ignoring case. Because this runs before onResume, the arrow visibility there sees
            // the result.
            this.firmwareUpToDate = true;    //First assume it is updated

            try {
                Map versionMap = NinjaLockApi.getLatestFirmwares();
                DeviceInfo extend = (DeviceInfo) versionMap.get(DeviceInfo.DeviceType.NINJALOCK2);
                if (!extend.version.equalsIgnoreCase(dataSource.settings.firmwareVersion)) {
                    this.firmwareUpToDate = false;
                }
            } catch (Exception ex) {
            }
        } else {
            orientationCell.setVisibility(View.VISIBLE);
            thumbturnDegreeCell.setVisibility(View.VISIBLE);
            nl2DegreeCell.setVisibility(View.GONE);
            firmwareCell.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a stored thumbnail, a built-in default icon is shown.
        if (dataSource.thumbnail == null) {
            lockImageView.setImageResource(R.drawable.shuriken_small_icon_light_2x);
        } else {
            lockImageView.setImageBitmap(dataSource.thumbnail);
        }

        nameText.setText(dataSource.displayName);

        // Only RIGHT maps to position 1, and every other mode selects position 0, matching the
        // index mapping in the orientation listener.
        int i = 0;
        switch (dataSource.settings.turnMode) {
            case RIGHT:
                i = 1;
                break;
        }

        orientationSpinner.setSelection(i);

        // Only type 1 settings carry a turn angle, e.g. a turnAngle with degrees 2 selects
        // position 1.
        if (dataSource.getType() == 1) {

            LockConfig config = (LockConfig) dataSource.settings;
            int maxDegreeIndex = config.turnAngle.degrees - 1;
            thumbturnDegreeSpinner.setSelection(maxDegreeIndex);
        }

        // These helpers call setChecked, which fires the switch listeners only if the checked
        // state actually changes. When it does, those listeners write the same value back; the
        // auto-lock one also raises autoLockTime to at least 10 and refreshes the save state.
        updateAutolockUi();
        updateDoubleLockUi();
        firmwareVersionText.setText(dataSource.settings.firmwareVersion);
        // INVISIBLE rather than GONE keeps the arrow's layout space.
        int id = firmwareUpToDate? View.INVISIBLE: View.VISIBLE;
        firmwareDisclosure.setVisibility(id);
        updateKeyboxUi();
        // Called last, after every widget holds the current settings.
        controller.refreshSaveState();
    }

    void updateAutolockUi() {
        int deviceType = dataSource.getType();

        // The && short-circuit keeps the TimerConfig cast to type 2 locks. There, an enabled timer
        // schedule replaces the switch and interval cell with the schedule text.
        if (deviceType == 2 && ((TimerConfig) dataSource.settings).autolockTimerEnabled) {

            autolockScheduleText.setVisibility(View.VISIBLE);
            autolockSwitch.setVisibility(View.GONE);
            autolockIntervalCell.setVisibility(View.GONE);

        } else {

            autolockScheduleText.setVisibility(View.GONE);
            autolockSwitch.setVisibility(View.VISIBLE);
            autolockSwitch.setChecked(dataSource.settings.autoLock);

            // The interval cell shows only while auto-lock is on, but its text is formatted either
            // way.
            if (dataSource.settings.autoLock) {
                autolockIntervalCell.setVisibility(View.VISIBLE);
            } else {
                autolockIntervalCell.setVisibility(View.GONE);
            }

            String secondString = getString(R.string.id_lang_common_seconds_fmt);
            // Locale.US fixes the number formatting regardless of the device locale, e.g. an
            // autoLockTime of 10 is substituted into the localized seconds format as 10.
            String message = String.format(Locale.US, secondString, dataSource.settings.autoLockTime);
            autolockIntervalText.setText(message);
        }
    }

    void updateKeyboxUi() {
        keyboxSwitch.setChecked(dataSource.settings.keyboxEnable);
        // The password cell shows only while the keybox is enabled, yet the password text is
        // refreshed either way.
        if (dataSource.settings.keyboxEnable) {
            keyboxPasswordCell.setVisibility(View.VISIBLE);
        } else {
            keyboxPasswordCell.setVisibility(View.GONE);
        }
        keyboxPasswordText.setText(dataSource.settings.fixedPassword);
    }

    void updateDoubleLockUi() {
        doubleLockSwitch.setChecked(dataSource.settings.doubleKeyEnabled);
        if (dataSource.settings.doubleKeyEnabled) {
            doubleLockTargetCell.setVisibility(View.VISIBLE);
        } else {
            doubleLockTargetCell.setVisibility(View.GONE);
        }

        String ninjalockName = "";
        // A null or empty id list shows the not-set string. Otherwise each id is looked up among
        // the app's nearby locks, and the first match's display name is appended with no
        // separator. For example, ids [5, 7] with only 7 nearby show just that lock's name; ids
        // not nearby add nothing, so the text can end up empty.
        if (dataSource.settings.doubleKeyIds == null || dataSource.settings.doubleKeyIds.size() == 0) {
            ninjalockName += getString(R.string.id_lang_common_not_set);
        } else {
            for (int id : (List<Integer>) dataSource.settings.doubleKeyIds) {
                List<Device> lockList = NinjaLockApp.getInstance().lockManager.nearbyLocks;
                for (Device lock : lockList) {
                    if (id == lock.deviceId) {
                        ninjalockName += lock.displayName;
                        break;
                    }
                }
            }
        }

        doubleLockTargetText.setText(ninjalockName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request and result codes are not checked: whenever the inherited imageUri is set, a
        // sampled bitmap is loaded from it and shown. Any exception is swallowed before the
        // assignment, so the previous thumbnail stays.
        try {
            if (imageUri != null) {
                dataSource.thumbnail = AppUtils.loadSampledBitmap(imageUri);
                lockImageView.setImageBitmap(dataSource.thumbnail);
            }
        } catch (Exception ex) {
        }
    }
}
