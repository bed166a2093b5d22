/*
 * Shows the display settings screen and saves each change to stored preferences as soon as the
 * user makes it. onViewCreated binds the switches and the two sort cells and attaches a listener
 * to each. onResume loads the stored values back into the controls and redraws the sort check
 * marks. Sorting is a choice between name and date, and refreshSortIndicator marks it after every
 * tap. The entrance options block is shown only when BleLockScanner holds at least one saved lock.
 */
package com.pelrario.android.ninjalock.presenters.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.util.AppPreferences;

public final class DisplaySettingFragment extends PermissionFragment {

    /**
     * These views are bound in onViewCreated and read in onResume, so onViewCreated must run
     * before onResume.
     */
    Switch useSimpleOperationSwitch;
	Switch displayLastKeySwitch;
	Switch showEntranceSwitch;

	/**
	 * Tapping either cell selects its sort mode, and checkName or checkDate marks the current
	 * mode.
	 */
	RelativeLayout orderByNameCell;
	RelativeLayout orderByDateCell;
	ImageView checkName;
	ImageView checkDate;

	/**
	 * These two switches live inside entranceSettingLayout, which onResume hides when no locks are
	 * saved.
	 */
	Switch entranceAutoOpenSwitch;
	Switch entranceSoundEnableSwitch;
	LinearLayout entranceSettingLayout;

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup parent, Bundle savedInstanceState) {
		return inflator.inflate(R.layout.fragment_user_appsetting_display, parent, false);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        useSimpleOperationSwitch = (Switch) view.findViewById(R.id.switch_use_simple_operation_button);
        displayLastKeySwitch = (Switch) view.findViewById(R.id.switch_display_lastkey);
        showEntranceSwitch = (Switch) view.findViewById(R.id.switch_show_entrance);
        orderByNameCell = (RelativeLayout) view.findViewById(R.id.order_by_name_cell);
        orderByDateCell = (RelativeLayout) view.findViewById(R.id.order_by_date_cell);
        checkName = (ImageView) view.findViewById(R.id.check_name);
        checkDate = (ImageView) view.findViewById(R.id.check_date);
        entranceAutoOpenSwitch = (Switch) view.findViewById(R.id.switch_entrance_auto_open);
        entranceSoundEnableSwitch = (Switch) view.findViewById(R.id.switch_entrance_sound_enable);
        entranceSettingLayout = (LinearLayout) view.findViewById(R.id.layout_entrance_setting);

        // Each listener writes its value immediately, so the screen needs no save step.
        useSimpleOperationSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                AppPreferences.setUseSimpleOperationButton(on);
            }
        });

        displayLastKeySwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                NinjaLockApp.getInstance().setBoolPref("LastKey_DisplayEnabled", on);
            }
        });

        showEntranceSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                // The stored key holds the inverse of the switch: on writes false to
                // HideNinjaEntrance, and off writes true.
                NinjaLockApp.getInstance().setBoolPref("HideNinjaEntrance", on ? false : true);
            }
        });

        orderByNameCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppPreferences.setListSortMode(AppPreferences.SortMode.ByName);
                // Re-reads the mode just saved, so the check mark moves at once instead of waiting
                // for the next onResume.
                refreshSortIndicator();
            }
        });

        orderByDateCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppPreferences.setListSortMode(AppPreferences.SortMode.ByDate);
                refreshSortIndicator();
            }
        });

        entranceAutoOpenSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                // Like the entrance switch, this key is inverted: auto-open on stores
                // NinjaEntranceAutoOpenDisabled as false. The sound switch below follows the same
                // rule.
                NinjaLockApp.getInstance().setBoolPref("NinjaEntranceAutoOpenDisabled", on ? false : true);
            }
        });

        entranceSoundEnableSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                NinjaLockApp.getInstance().setBoolPref("NinjaEntranceSoundDisabled", on ? false : true);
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

        // Set on every resume rather than once, so the bar comes back even if another screen hid
        // it while this one was paused.
        activity.setActionBarVisible(true);

        // The listeners are already attached, so setChecked with a value that differs from the
        // switch's current state fires its listener and writes that value back.
        useSimpleOperationSwitch.setChecked(AppPreferences.isUseSimpleOperationButtonEnabled());
		displayLastKeySwitch.setChecked(AppPreferences.isLastKeyDisplayEnabled());
		showEntranceSwitch.setChecked(AppPreferences.isNinjaEntranceShown());
		entranceAutoOpenSwitch.setChecked(AppPreferences.isNinjaEntranceAutoOpen());
		entranceSoundEnableSwitch.setChecked(AppPreferences.isNinjaEntranceSoundEnabled());
		refreshSortIndicator();

		// With no saved locks the whole entrance block is GONE and takes no space. It reappears on
		// a later resume once the list is non-empty.
		if (BleLockScanner.getInstance().savedLocks.size() == 0) {
			entranceSettingLayout.setVisibility(View.GONE);
		} else {
			entranceSettingLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Uses INVISIBLE rather than GONE, so both rows keep their size. A mode other than ByName or
	 * ByDate leaves both images as they were.
	 */
	void refreshSortIndicator() {
	    switch(AppPreferences.getListSortMode()) {
	        case ByName:
	            checkName.setVisibility(View.VISIBLE);
	            checkDate.setVisibility(View.INVISIBLE);
	            break;
            case ByDate:
                checkName.setVisibility(View.INVISIBLE);
                checkDate.setVisibility(View.VISIBLE);
                break;
        }
    }
}
