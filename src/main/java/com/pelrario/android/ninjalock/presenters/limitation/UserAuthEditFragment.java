/*
 * Edits an existing user's permission on a device, and saves or deletes it through NinjaLockApi.
 * originalAuth is the baseline and editedAuth the working copy: the permission and limitation
 * cells push child screens that receive editedAuth itself, and the switch writes to it directly.
 * refreshViews compares the two with equals to enable Save, and the back interceptor uses the same
 * check to confirm before discarding. onResume installs the Save listener and the interceptor, and
 * onPause removes them, so they are active only while this screen is in front.
 */
package com.pelrario.android.ninjalock.presenters.limitation;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.presenters.activities.NavigationActivity;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.AppPreferences;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

public final class UserAuthEditFragment extends PermissionFragment {


  @Override
  public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_userauth_edit_top, container, false);
  }

  /*
    state dependencies

    original auth
    edited auth
    user image
   */
  public AuthRelation originalAuth;
  /**
   * Both auths must be set before onResume, because refreshViews and the back check read them
   * directly.
   */
  public AuthRelation editedAuth;
  /**
   * Optional; when null the image view is left as the layout defines it.
   */
  public Bitmap userImage;

  private ImageView userImageView;
  private TextView usernameView;
  private RelativeLayout permissionCell;
  private TextView permissionTextView;
  private RelativeLayout limitationCell;
  private TextView limitationTextView;
  private Switch tempInvalidateSwitch;
  private Button deleteButton;

  @Override
  public final void onViewCreated(final View view, Bundle savedInstanceState) {

    super.onViewCreated(view, savedInstanceState);

    this.userImageView = (ImageView) view.findViewById(R.id.user_image);
    this.usernameView = (TextView) view.findViewById(R.id.username_display);

    this.permissionCell = (RelativeLayout) view.findViewById(R.id.edit_permission_cell);
    this.permissionTextView = (TextView) view.findViewById(R.id.edit_permission_textview);

    this.limitationCell = (RelativeLayout) view.findViewById(R.id.edit_limitation_cell);
    this.limitationTextView = (TextView) view.findViewById(R.id.edit_limitation_textview);

    this.tempInvalidateSwitch = (Switch) view.findViewById(R.id.temporary_invalidate_auth_switch);
    this.deleteButton = (Button) view.findViewById(R.id.button_delete_auth);

    this.permissionCell.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AuthLevelFragment authLevel = new AuthLevelFragment();
        authLevel.limit = editedAuth;
        // The child edits the working copy, so its changes show once this screen resumes and
        // refreshViews runs.
        activity.pushFragmentTitled(authLevel);
      }
    });

    this.limitationCell.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        LimitationFragment limitation = new LimitationFragment();
        limitation.dataSource = dataSource;
        // The limitation screen gets the same working copy and edits it in place.
        limitation.settings = editedAuth;
        activity.pushFragmentTitled(limitation);
      }
    });

    this.deleteButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        String title = getString(R.string.id_lang_user_delete_title);
        String message = String.format(
          getString(R.string.id_lang_user_delete_confirmation),
          originalAuth.userGroupName,
          originalAuth.ninjalockGroupName
        );

        activity.showOkCancelDialog(title, message, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {

            // remove user auth from device
            int ret = NinjaLockApi.deleteUser(originalAuth.userGroupId, dataSource);

            // The delete uses originalAuth's id, so the user loaded is the one deleted, whatever
            // has been edited since.
            if (ret == 0) { // success

              // Deleting the current connection's own user resets the stored last key id to -1 and
              // pops to root; deleting anyone else just pops this screen.
              if (originalAuth.userGroupId == NinjaLockApp.getInstance().connection.id) {

                AppPreferences.setLastKeyId(-1);
                activity.popToRootIfNeeded();
                return;
              }
              activity.popFragment();
              return;
            }

            // USER_LAST_OWNER gets its own message, and any other nonzero code gets the generic
            // modify failure.
            if (ret == NinjaLockApi.ApiErrorCode.USER_LAST_OWNER.code) {

              activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_cannot_delete_last_owner);
              return;
            }
            activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_modify_userinfo_failed);
          }
        }, true, null);
      }
    });

    this.tempInvalidateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Checked means temporarily invalid, so available is its inverse. refreshViews then sets
        // the switch to the same value, which does not fire this listener again because
        // CompoundButton only notifies on an actual change.
        editedAuth.available = !isChecked;
        refreshViews();
      }
    });
  }

  @Override
  public final void onActivityCreated(final Bundle savedInstanceState) {

    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public final void onResume() {

    super.onResume();
    activity.setActionBarVisible(true);

    activity.setButtonText(R.id.bar_right_button, getString(R.string.id_lang_common_save));
    activity.setRightButtonListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        // save the user's auth info
        int ret = NinjaLockApi.updateUser(dataSource, editedAuth);

        // Saving uses the same self check as delete: the user's own entry pops to root, and anyone
        // else's pops one screen.
        if (ret == 0) { // success
          activity.showDialogRes(R.string.id_lang_common_confirmation, R.string.id_lang_permission_update_success, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

              if (originalAuth.userGroupId == NinjaLockApp.getInstance().connection.id) {

                activity.popToRootIfNeeded();
              } else {

                activity.popFragment();
              }
            }
          }, false);
        } else if (ret == NinjaLockApi.ApiErrorCode.USER_LAST_OWNER.code) {

          activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_cannot_delete_last_owner);
        } else {

          activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_modify_userinfo_failed);
        }
      }
    });
    activity.setBarRightVisibility(true, android.R.anim.fade_in);
    activity.backInterceptor = new NavigationActivity.BackInterceptor() {

      @Override
      public boolean shouldPopOnBack() {

        // Returning false cancels the normal pop; choosing discard pops explicitly. With no
        // changes it returns true and back proceeds as usual.
        if (!originalAuth.equals(editedAuth)) {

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

    // refresh ui
    this.refreshViews();
  }

  @Override
  public final void onPause() {

    super.onPause();
    activity.setBarRightVisibility(false, android.R.anim.fade_out);

    // The activity's bar button and back handling are shared, so both are cleared to keep them
    // from calling into this fragment while another screen is shown.
    activity.setRightButtonListener(null);
    activity.backInterceptor = null;
  }

  final void refreshViews() {

    if (this.userImage != null) this.userImageView.setImageBitmap(this.userImage);
    this.usernameView.setText(this.editedAuth.userGroupName);

    if (this.editedAuth.isAllEnabled()) {
      this.permissionTextView.setText(getString(R.string.id_lang_common_owner));
      // Owners have no limits, so the cell is hidden; the limitation text below is still updated.
      this.limitationCell.setVisibility(View.GONE);
    } else {
      this.permissionTextView.setText(getString(R.string.id_lang_common_guest));
      this.limitationCell.setVisibility(View.VISIBLE);
    }

    // 제한 타입에 따라 설명 텍스트 변경
    AuthRelation.LimitType limitType = this.editedAuth.getLimitType();
    // The label follows editedAuth, so returning from LimitationFragment shows the type chosen
    // there.
    switch (limitType) {

      case NO_LIMIT:
        this.limitationTextView.setText(getString(R.string.id_lang_common_no_limit));
          break;
      case LIMIT_PERIOD:
          this.limitationTextView.setText(getString(R.string.id_lang_common_limit_period));
          break;
      case LIMIT_PER_WEEKDAY:
          this.limitationTextView.setText(getString(R.string.id_lang_common_limit_weekday));
        break;
    }

    // set switch value
    this.tempInvalidateSwitch.setChecked(!this.editedAuth.available);

    // init save button enabled
    if (!this.originalAuth.equals(this.editedAuth)) {

      // Save is enabled only while editedAuth differs from originalAuth by equals, so undoing
      // every change disables it again.
      this.activity.setViewEnabled(R.id.bar_right_button, true);
    } else {

      this.activity.setViewEnabled(R.id.bar_right_button, false);
    }
  }
}
