/*
 * Lets the user choose between two access levels for the AuthRelation handed in through limit.
 * Tapping the owner cell turns everything on in limit, tapping the guest cell turns it off, and
 * each tap then redraws the check marks. onResume redraws them from limit's current state. The
 * caller must set limit before the view is created, because the click handlers and
 * refreshCheckState read it with no null check.
 */
package com.pelrario.android.ninjalock.presenters.limitation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;

public final class AuthLevelFragment extends PermissionFragment {

    // region Properties

    public AuthRelation limit;

    private ImageView checkOwner, checkGuest;
    private RelativeLayout authLevelOwnerCell, authLevelGuestCell;

    // endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_userauth_edit_authlevel, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        checkOwner = (ImageView) view.findViewById(R.id.check_owner);
        checkGuest = (ImageView) view.findViewById(R.id.check_guest);
        authLevelOwnerCell = (RelativeLayout) view.findViewById(R.id.auth_level_owner_cell);
        authLevelGuestCell = (RelativeLayout) view.findViewById(R.id.auth_level_guest_cell);

        authLevelOwnerCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The handlers change the limit object the caller passed in, so no separate save
                // step is needed here.
                limit.setAllEnabled(true);
                refreshCheckState();
            }
        });
        authLevelGuestCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limit.setAllEnabled(false);
                refreshCheckState();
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

        refreshCheckState();
    }

    // 更新勾選狀態
    final void refreshCheckState() {
        // Exactly one check mark is visible at a time. Any state other than all-enabled shows as
        // guest. INVISIBLE keeps the hidden mark's layout space, so the rows do not shift.
        if (limit.isAllEnabled()) {
            checkOwner.setVisibility(View.VISIBLE);
            checkGuest.setVisibility(View.INVISIBLE);
        } else {
            checkOwner.setVisibility(View.INVISIBLE);
            checkGuest.setVisibility(View.VISIBLE);
        }
    }

}
