/*
 * Lets the user pick how often the keypad PIN cycles (hour, day, week or month) and toggle a reset
 * option. Both choices are written straight into the shared GroupOptions held in settings. Each
 * interval cell's click sets pinCycleIntervalType and calls updateSelection, which redraws the
 * check marks. onResume redraws the same state and restores the switch. The owner must assign
 * settings before the view is created, because every listener and onResume dereference it
 * directly.
 */
package com.pelrario.android.ninjalock.presenters.keypad;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.pass.GroupOptions;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;

public final class CycleIntervalFragment extends PermissionFragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_ninjalocksetting_keypad_cycle_interval, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hourCell = (RelativeLayout)view.findViewById(R.id.cell_keypad_pin_cycle_type_hour);
        hourCheck = (ImageView)view.findViewById(R.id.image_view_keypad_pin_cycle_type_hour_check);

        dayCell = (RelativeLayout)view.findViewById(R.id.cell_keypad_pin_cycle_type_day);
        dayCheck = (ImageView)view.findViewById(R.id.image_view_keypad_pin_cycle_type_day_check);

        weekCell = (RelativeLayout)view.findViewById(R.id.cell_keypad_pin_cycle_type_week);
        weekCheck = (ImageView)view.findViewById(R.id.image_view_keypad_pin_cycle_type_week_check);

        monthCell = (RelativeLayout)view.findViewById(R.id.cell_keypad_pin_cycle_type_month);
        monthCheck = (ImageView)view.findViewById(R.id.image_view_keypad_pin_cycle_type_month_check);

        resetCell = (RelativeLayout)view.findViewById(R.id.cell_keypad_pin_cycle_reset);
        resetSwitch = (Switch)view.findViewById(R.id.switch_pin_cycle_reset);

        descriptionText = (TextView)view.findViewById(R.id.text_view_keypad_cycle_password_description);
        moreInfoText = (TextView)view.findViewById(R.id.text_view_keypad_cycle_password_more_info);

        // The fragment keeps no copy of settings, so each click changes the shared object
        // immediately and nothing here can undo it.
        hourCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.pinCycleIntervalType = GroupOptions.IntervalType.HOUR;
                updateSelection();
            }
        });
        dayCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.pinCycleIntervalType = GroupOptions.IntervalType.DAY;
                updateSelection();
            }
        });
        weekCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.pinCycleIntervalType = GroupOptions.IntervalType.WEEK;
                updateSelection();
            }
        });
        monthCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.pinCycleIntervalType = GroupOptions.IntervalType.MONTH;
                updateSelection();
            }
        });
        resetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                // The reset switch is stored in the settings' dirty field, and onResume reads it
                // back from there.
                settings.dirty = isOn;
            }
        });
        // The link opens the resource URL in whatever app handles ACTION_VIEW for that URI.
        moreInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(getString(R.string.id_lang_url_keypad_cycle_password_more_info));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        // The link starts out hidden, so its click listener cannot fire unless something later
        // makes the view visible.
        moreInfoText.setVisibility(View.GONE);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // setChecked fires the switch listener only when the state actually changes, and that
        // listener writes back the same value, so restoring the switch here leaves settings
        // unchanged.
        updateSelection();
        resetSwitch.setChecked(settings.dirty);
    }

    /**
     * Redraws the four check marks from settings.pinCycleIntervalType without touching settings,
     * so it is safe to call after every click and on resume.
     */
    final void updateSelection() {
        // All marks are hidden first so that at most one stays visible. INVISIBLE keeps each
        // mark's layout space, so rows do not shift. A type that matches none of the four cases
        // leaves every mark hidden.
        hourCheck.setVisibility(View.INVISIBLE);
        dayCheck.setVisibility(View.INVISIBLE);
        weekCheck.setVisibility(View.INVISIBLE);
        monthCheck.setVisibility(View.INVISIBLE);

        switch(settings.pinCycleIntervalType) {
        case HOUR: hourCheck.setVisibility(View.VISIBLE); break;
        case DAY: dayCheck.setVisibility(View.VISIBLE); break;
        case WEEK: weekCheck.setVisibility(View.VISIBLE); break;
        case MONTH: monthCheck.setVisibility(View.VISIBLE); break;
        }
    }

    private RelativeLayout hourCell;
    private ImageView hourCheck;
    private RelativeLayout dayCell;
    private ImageView dayCheck;
    private RelativeLayout weekCell;
    private ImageView weekCheck;
    private RelativeLayout monthCell;
    private ImageView monthCheck;
    private RelativeLayout resetCell;
    private Switch resetSwitch;
    private TextView descriptionText;
    private TextView moreInfoText;
    /**
     * Public so the presenting screen can hand in the group options to edit before this fragment
     * is shown.
     */
    public GroupOptions settings;
}
