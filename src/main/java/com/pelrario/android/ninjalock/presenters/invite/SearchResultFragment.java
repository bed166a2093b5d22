/*
 * Shows the result of looking up one user by ninjaId and, on a hit, lets the user continue to the
 * invite input screen. The caller sets ninjaId, selectedUser and inviteTarget before this screen
 * is shown. The next button copies them, together with dataSource, into a new
 * UserInviteInputFragment. onResume performs the lookup and icon refresh directly, fills in the
 * icon, name and formatted id, and shows the next button only when a user was found.
 */
package com.pelrario.android.ninjalock.presenters.invite;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.data.network.device.Contact;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

public final class SearchResultFragment extends PermissionFragment {
	/** Ninja ID */
	public String ninjaId;
	/** 対象ユーザーの認証情報 */
	public AuthRelation selectedUser;
	/** 招待種別 */
	public UserIdInputFragment.InputType inviteTarget;
	
	private ImageView iconView;
	private TextView nameView;
	private TextView ninjaIdView;
	private Button nextButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_userinvite_search_result, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        iconView     = (ImageView)view.findViewById(R.id.image_search_result_user);
        nameView     = (TextView)view.findViewById(R.id.text_search_result_user_name);
        ninjaIdView  = (TextView)view.findViewById(R.id.text_search_result_user_ninjaid);
        nextButton = (Button)view.findViewById(R.id.button_next);
        anchorView = nextButton;
        spacer = (Space)view.findViewById(R.id.topspace); 
        nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 遷移；SearchResult -> UserInviteInput
				UserInviteInputFragment targetFragment = new UserInviteInputFragment();
		        targetFragment.dataSource = dataSource;
		        // selectedUser is passed on as editedAuth, and the searched ninjaId becomes the
		        // invite id.
		        targetFragment.editedAuth = selectedUser;
		        targetFragment.inviteType = inviteTarget;
		        targetFragment.inviteUserId = ninjaId;
				activity.pushFragmentTitled(targetFragment);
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
		activity.setBarLeftImageVisibility(true, 0);
        // ユーザー表示内容の更新
        Contact contact = NinjaLockApi.getUserById(ninjaId);
        if (contact != null) {
        	// Hit
        	NinjaLockApi.refreshUserImage(contact);
    		if (contact.icon != null) {
            	Bitmap image = AppUtils.loadUserImage(contact);
            	iconView.setImageBitmap(image);
        	} else {
        		iconView.setImageResource(R.drawable.account_image_2x);
        	}
        	nameView.setText(contact.displayName);
        	// A contact without a ninjaId is shown with an empty id in the formatted text.
        	ninjaIdView.setText(String.format(getString(R.string.id_lang_ninjaid_fmt), (contact.ninjaId != null ? contact.ninjaId : "")));
        	nextButton.setVisibility(View.VISIBLE);
        } else {
        	// Miss
        	iconView.setImageResource(R.drawable.account_image_2x);
        	nameView.setText(R.string.id_lang_search_not_found);
        	// On a miss the searched id is echoed back, and the next button is hidden so no invite
        	// can start. INVISIBLE keeps the layout stable.
        	ninjaIdView.setText(String.format(getString(R.string.id_lang_ninjaid_fmt), ninjaId));
    		nextButton.setVisibility(View.INVISIBLE);
    	}
	}
}
