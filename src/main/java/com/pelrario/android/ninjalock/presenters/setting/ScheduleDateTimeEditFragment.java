/*
 * Edits or creates one dated schedule entry, with one of two schedule types and a date. It works
 * directly on the TimerConfig in dataSource.settings. On confirm it removes the original entry and
 * rejects a date that matches any entry of either type, or a target list that already holds 10
 * dates; only then does it add the date and pop the screen. Callers set firstType, secondType and,
 * for an edit, originalDate and originalType before onCreate. The select, date and delete
 * listeners write selectedType and selectedDate and call refreshViews.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.TimerSchedules;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.AppUtils;

import java.util.Date;
import java.util.List;

public final class ScheduleDateTimeEditFragment extends PermissionFragment {
    /**
     * The two types offered by the radios. The caller must set both, since refreshViews reads
     * their labels.
     */
    com.pelrario.android.ninjalock.data.network.device.TimerConfig.ScheduleType firstType;
    com.pelrario.android.ninjalock.data.network.device.TimerConfig.ScheduleType secondType;

    /**
     * Null for a new entry; otherwise the entry being edited, which is the key used to remove it
     * on save or delete.
     */
    Date originalDate;
    com.pelrario.android.ninjalock.data.network.device.TimerConfig.ScheduleType originalType;

    com.pelrario.android.ninjalock.data.network.device.TimerConfig lockSchedules;
    /**
     * The current choices on the screen, compared with the originals to decide whether confirm is
     * enabled.
     */
    Date selectedDate;
    com.pelrario.android.ninjalock.data.network.device.TimerConfig.ScheduleType selectedType;

    private TextView titleView;
    private RelativeLayout typeCell;
    private RadioButton firstTypeRadio;
    private RadioButton secondTypeRadio;
    private RelativeLayout dateTimeCell;
    private TextView dateTimeText;
    private RelativeLayout deleteCell;
    private Button deleteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lockSchedules = (com.pelrario.android.ninjalock.data.network.device.TimerConfig) dataSource.settings;

        // The clone keeps selectedDate a separate object from originalDate, which stays the
        // removal key. A new entry starts at the current time passed through
        // AppUtils.truncateSecondsUtc, with the first type.
        selectedDate = (originalDate != null) ? (Date) originalDate.clone()
                : AppUtils.truncateSecondsUtc(new Date());
        selectedType = (originalType != null) ? originalType : firstType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_schedule_datetime_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.navigation_bar_title);

        typeCell = (RelativeLayout) view.findViewById(R.id.schedule_type_cell);
        firstTypeRadio = (RadioButton) view.findViewById(R.id.schedule_type_1_radio_button);
        secondTypeRadio = (RadioButton) view.findViewById(R.id.schedule_type_2_radio_button);

        dateTimeCell = (RelativeLayout) view.findViewById(R.id.schedule_datetime_cell);
        dateTimeText = (TextView) view.findViewById(R.id.schedule_datetime_textview);
        deleteCell = (RelativeLayout) view.findViewById(R.id.schedule_datetime_delete_cell);
        deleteButton = (Button) view.findViewById(R.id.schedule_datetime_delete_button);

        // The radios are set later by refreshViews, so these listeners also fire then; each one
        // writes back the same type.
        firstTypeRadio.setOnCheckedChangeListener(new SelectFirstTypeListener(this));
        secondTypeRadio.setOnCheckedChangeListener(new SelectSecondTypeListener(this));

        dateTimeText.setOnClickListener(new DateCellClickListener(this));
        deleteButton.setOnClickListener(new DeleteCellClickListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.setBarLeftImageVisibility(true, 0);
        activity.setButtonText(R.id.bar_right_button, getString(R.string.id_lang_common_confirm));
        activity.setRightButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target list is fetched before the original is removed. When the type
                // changes, it is a different list from the one the original leaves.
                TimerSchedules schedule = lockSchedules.getSchedules(selectedType);

                // 元の日付を削除
                if (originalDate != null) {
                    // The old entry must come out first, or an unchanged date would be reported as
                    // a duplicate of itself. If a later check fails, the entry is put back into
                    // the shared settings object.
                    lockSchedules.getSchedules(originalType).remove(originalDate);
                }

                // 重複の有無をチェック
                {
                    // Any date for which AppUtils.compareMinutesUtc returns 0 counts as a
                    // duplicate in either list, e.g. an existing LOCK entry blocks an UNLOCK entry
                    // at the same time.
                    List<Date> firstDates = lockSchedules.getSchedules(firstType).getDates();
                    List<Date> secondDates = lockSchedules.getSchedules(secondType).getDates();

                    for (Date date : firstDates) {
                        if (AppUtils.compareMinutesUtc(selectedDate, date) == 0) {
                            // The screen stays open after an error, so the user can change the
                            // date and confirm again, with the original back in its list.
                            restoreOriginal();
                            activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_schedule_data_duplicate);
                            return;
                        }
                    }

                    for (Date date : secondDates) {
                        if (AppUtils.compareMinutesUtc(selectedDate, date) == 0) {
                            restoreOriginal();
                            activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_schedule_data_duplicate);
                            return;
                        }
                    }
                }

                // The cap is per type. A list holding 10 dates rejects an entry that is only
                // moving into it from the other type. An edit within the same list passes, because
                // the original was removed above and the list dropped from 10 to 9.
                if (schedule != null) {
                    if (schedule.getDates().size() >= 10) {
                        restoreOriginal();
                        activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_schedule_data_full);
                        return;
                    }

                    // The result depends on what TimerSchedules.add reports. On false, the
                    // original is restored and a generic error is shown.
                    if (schedule.add(selectedDate)) {
                        activity.popFragment();
                    } else {
                        restoreOriginal();
                        activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_common_error);
                    }
                }
            }
        });
        activity.setViewEnabled(R.id.bar_right_button, true);
        activity.setBarRightVisibility(true, R.anim.slide_in_right);

        refreshViews();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the listener stops a confirm tap from reaching this screen once it is paused.
        activity.setBarRightVisibility(false, android.R.anim.slide_out_right);
        activity.setRightButtonListener(null);
    }

    /**
     * Puts the removed original back into its own type's list; for a new entry there is nothing to
     * restore.
     */
    private void restoreOriginal() {
        if (originalDate != null) {
            lockSchedules.getSchedules(originalType).add(originalDate);
        }
    }

    void refreshViews() {
        // setChecked notifies the select listener only on a change, so the nested refreshViews
        // call it triggers ends after one round.
        if (selectedType == firstType) {
            firstTypeRadio.setChecked(true);
        } else if (selectedType == secondType) {
            secondTypeRadio.setChecked(true);
        }

        String typeLabel = "";
        if (firstType == com.pelrario.android.ninjalock.data.network.device.TimerConfig.ScheduleType.UNLOCK) {
            typeLabel = getString(R.string.id_lang_scheduled_lock_unlock);
        } else if (firstType == com.pelrario.android.ninjalock.data.network.device.TimerConfig.ScheduleType.AUTOLOCK_OFF) {
            typeLabel = getString(R.string.id_lang_scheduled_autolock);
        }

        // For example, editing a lock/unlock entry gives the edit label followed by the
        // lock/unlock label in parentheses; the second part is empty for any other firstType.
        String title = String.format("%s (%s)", ((originalDate == null) ?
                getString(R.string.id_lang_common_register_new) : getString(R.string.id_lang_common_edit)), typeLabel);
        titleView.setText(title);
        firstTypeRadio.setText(firstType.getLabel());
        secondTypeRadio.setText(secondType.getLabel());
        dateTimeText.setText(AppUtils.formatDateTimeMinuteUtc(AppUtils.toDeviceLocalTime(selectedDate)));

        // Delete is offered only for an existing entry.
        deleteCell.setVisibility((originalDate == null) ? View.GONE : View.VISIBLE);

        // Confirm is enabled for any new entry, or when the minute or the type differs from the
        // original. Editing an 08:00 LOCK entry and picking 08:00 LOCK again leaves it disabled.
        boolean changed = false;
        changed |= ((originalDate == null) || (AppUtils.compareMinutesUtc(originalDate, selectedDate) != 0));
        changed |= ((originalType == null) || (originalType != selectedType));

        activity.setViewEnabled(R.id.bar_right_button, changed);
    }
}
