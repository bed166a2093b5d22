/*
 * Edits the additional time limits of an AuthRelation by switching between two child editors: a
 * one-time range (TimeRangeFragment) and a per-day one (AdditionalPerDayFragment). onCreate makes
 * two copies of limit, so each editor works on its own object and switching back and forth keeps
 * both drafts. onActivityCreated clicks the radio button that matches limit's current period type,
 * which loads that editor. onPause copies additionalAuthPeriods from the checked copy back into
 * limit. limit must be set before onCreate runs.
 */
package com.pelrario.android.ninjalock.presenters.limitation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.AuthPeriod;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;

public final class AuthLimitFragment extends PermissionFragment {

    // region Properties

    public AuthRelation limit;

    // Limitation backups.
    public AuthRelation onceLimit;
    public AuthRelation perdayLimit;
    private RadioButton radioLimitOnce;
    private RadioButton radioLimitPerday;

    // endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The copies are taken once per fragment instance, before any editor opens, so the edits
        // made in each child survive switching between the radio buttons.
        this.onceLimit = limit.copy();
        this.perdayLimit = limit.copy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_userauth_edit_limitation_additional, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        radioLimitOnce = (RadioButton) view.findViewById(R.id.radiobutton_limit_once);
        radioLimitPerday = (RadioButton) view.findViewById(R.id.radiobutton_limit_perday);

        radioLimitOnce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeRangeFragment fragment = new TimeRangeFragment();
                fragment.dataSource = dataSource;
                // The child edits the copy, not limit itself; changes reach limit only in onPause.
                fragment.limit = onceLimit;
                showSubFragment(fragment);
            }
        });
        radioLimitPerday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdditionalPerDayFragment fragment = new AdditionalPerDayFragment();
                fragment.dataSource = dataSource;
                fragment.settings = perdayLimit;
                showSubFragment(fragment);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Show current limit.
        AuthPeriod.PeriodType type = limit.getPeriodType();
        switch (type) {
            case ONCE:
                // performClick runs the same listener as a user tap, which checks the button and
                // shows its editor. A type other than these two leaves both buttons unchecked and
                // no editor shown.
                radioLimitOnce.performClick();
                break;
            case PERDAY:
                radioLimitPerday.performClick();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Set current selected limit.
        AuthRelation limit = null;
        // With neither button checked, limit stays null and the original periods are kept.
        if (radioLimitOnce.isChecked()) {
            limit = onceLimit;
        } else if (radioLimitPerday.isChecked()) {
            limit = perdayLimit;
        }
        if (limit != null) {
            // Only the periods list reference is carried over; any other fields changed on the
            // copy are dropped.
            this.limit.additionalAuthPeriods = limit.additionalAuthPeriods;
        }
    }

    // region Public Methods

    public void showSubFragment(Fragment fragment) {
        // Dynamically create fragment
        if (getView().findViewById(R.id.limit_setting_container) != null) {
            // Put the fragment into the limit setting container.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // replace removes whichever editor was in the container, so only one child is attached
            // at a time.
            transaction.replace(R.id.limit_setting_container, fragment);
            transaction.commit();
        }
    }

    // endregion
}
