/*
 * Chooses between two ways of limiting an invitation by weekday, one shared time window ("once")
 * or per-day settings, and hosts the chosen editor as a child fragment. onCreate splits the
 * caller's permissionLimit into two copies, onceLimit and perdayLimit, so each mode edits its own
 * copy. Each radio click builds a new child fragment, gives it the shared dataSource and its copy,
 * and swaps it into the container through showFragment. onActivityCreated clicks the button that
 * matches the stored period type, so the editor for the current setting appears first.
 */
package com.pelrario.android.ninjalock.presenters.invite;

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
import com.pelrario.android.ninjalock.data.network.device.Contact;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;

public final class LimitWeekdayFragment extends PermissionFragment
{
    RadioButton onceRadioButton;
    RadioButton perdayRadioButton;

    public AuthRelation permissionLimit;
    public Contact invite;

    /**
     * Working copies for the two modes; a radio switch creates a new child but keeps passing the
     * same copy, so edits survive switching back and forth.
     */
    public AuthRelation onceLimit;
    public AuthRelation perdayLimit;

    Fragment onceFragment;
    Fragment currentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // permissionLimit must be assigned before onCreate runs, or this throws a
        // NullPointerException.
        this.onceLimit = this.permissionLimit.copy();
        this.perdayLimit = this.permissionLimit.copy();

        this.onceLimit.additionalAuthPeriods = AuthPeriod.fillDefaults(this.onceLimit.additionalAuthPeriods);
        this.perdayLimit.additionalAuthPeriods = AuthPeriod.fillDefaults(this.perdayLimit.additionalAuthPeriods);

        // With no stored periods, every default period gets overridden = false.
        // LimitWeekdayOnceFragment treats that as checked, so all weekday toggles start on.
        if (this.permissionLimit.additionalAuthPeriods == null ||
                this.permissionLimit.additionalAuthPeriods.size() == 0)
        {
            for (AuthPeriod ap : this.onceLimit.additionalAuthPeriods) { ap.overridden = false; }
            for (AuthPeriod ap : this.perdayLimit.additionalAuthPeriods) { ap.overridden = false; }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_userinvite_input_permission_limit_weekday, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        this.onceRadioButton = (RadioButton) view.findViewById(R.id.radiobutton_limit_once);
        this.perdayRadioButton = (RadioButton) view.findViewById(R.id.radiobutton_limit_perday);

        this.onceRadioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A new fragment is built on each click, so its state comes only from onceLimit,
                // not from any earlier child.
                final LimitWeekdayOnceFragment fragment = new LimitWeekdayOnceFragment();
                fragment.dataSource = LimitWeekdayFragment.this.dataSource;
                fragment.permissionLimit = LimitWeekdayFragment.this.onceLimit;
                showFragment(fragment);

                LimitWeekdayFragment.this.onceFragment = fragment;
                if (currentFragment != null && currentFragment instanceof UserInviteInputFragment)
                {
                    ((UserInviteInputFragment) currentFragment).setTopSpaceHidden(false);
                }
            }
        });
        this.perdayRadioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final WeekdayPermissionFragment fragment = new WeekdayPermissionFragment();
                fragment.dataSource = LimitWeekdayFragment.this.dataSource;
                fragment.invitationList = LimitWeekdayFragment.this.perdayLimit;
                showFragment(fragment);

                LimitWeekdayFragment.this.onceFragment = fragment;
                if (currentFragment != null && currentFragment instanceof UserInviteInputFragment)
                {
                    ((UserInviteInputFragment) currentFragment).setTopSpaceHidden(true);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // performClick runs the matching click listener as if the user had tapped it. A period
        // type other than ONCE or PERDAY leaves the container empty.
        switch (this.permissionLimit.getPeriodType())
        {
            case ONCE:
                this.onceRadioButton.performClick();
                break;
            case PERDAY:
                this.perdayRadioButton.performClick();
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Replaces whatever child sits in limit_setting_container. It needs getView() to be non-null,
     * so it is only valid after onCreateView, and it does nothing when the layout has no such
     * container.
     */
    public void showFragment(Fragment fragment)
    {
        final View childRoot = getView().findViewById(R.id.limit_setting_container);

        if (childRoot != null)
        {
            FragmentTransaction transation = getChildFragmentManager().beginTransaction();
            transation.replace(R.id.limit_setting_container, fragment);
            transation.commit();
        }
    }
}
