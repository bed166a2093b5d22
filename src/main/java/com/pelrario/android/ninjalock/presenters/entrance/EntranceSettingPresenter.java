/*
 * Edits a working copy of an entrance device, held in entrance, and compares it with the saved
 * copy in the inherited dataSource. Each widget listener writes its change straight into entrance
 * and calls updateSaveButton, which enables the bar save button only while the two copies differ.
 * onResume puts a save handler and a back interceptor on the shared activity and fills the widgets
 * from entrance, and onPause removes both again. Saving uploads a changed image first, then syncs
 * the device. Only after the user confirms the success dialog is entrance copied into dataSource
 * and the screen popped.
 */
package com.pelrario.android.ninjalock.presenters.entrance;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.presenters.activities.NavigationActivity;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.setting.DisplayNameFragment;
import com.pelrario.android.ninjalock.presenters.setting.KeyboxPasswordFragment;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

/**
 * Every listener and onResume dereference entrance without a null check, so it must be set before
 * the fragment is shown.
 */
public final class EntranceSettingPresenter extends PermissionFragment {
  /*
   * Data source
   */
  public Device entrance;
  
  /*
   * Settable fields
   */
  private ImageView entranceImage;
  private ImageButton selectImageButton;
  private RelativeLayout nameCell;
  private TextView nameText;
  private SeekBar distanceBar;
  private Switch enableSwitch;
  private RelativeLayout passwordCell;
  private TextView passwordText;
  
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_ninjaentrancesetting_basic, container, false);
  }
  
  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    this.entranceImage = (ImageView) view.findViewById(R.id.ninjaentrance_image_view);
    this.selectImageButton = (ImageButton) view.findViewById(R.id.button_select_ninjaentrance_image);
    this.nameCell = (RelativeLayout) view.findViewById(R.id.edit_ninjaentrance_name_cell);
    this.distanceBar = (SeekBar) view.findViewById(R.id.seekbar_entrance_distance);
    // Progress runs from 0 to 9 and maps to an entrance distance of 1 to 10, using the offset of
    // one applied in the listener and in onResume.
    this.distanceBar.setMax(9);
    this.nameText = (TextView) view.findViewById(R.id.edit_ninjaentrance_name_textview);
    this.enableSwitch = (Switch) view.findViewById(R.id.edit_keybox_enable_switch);
    this.passwordCell = (RelativeLayout) view.findViewById(R.id.edit_keybox_password_cell);
    this.passwordText = (TextView) view.findViewById(R.id.edit_keybox_password_textview);
    
    /*
     * Bind UI event handlers.
     */
    this.selectImageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EntranceSettingPresenter.this.launchImageCapture();
      }
    });
    
    this.nameCell.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The name screen gets entrance, not dataSource, so it edits the same unsaved copy that
        // the save button and the back check compare.
        DisplayNameFragment fragment = new DisplayNameFragment();
        fragment.dataSource = entrance;
        EntranceSettingPresenter.this.activity.pushFragmentTitled(fragment);
      }
    });
    
    this.distanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Do nothing
        return;
      }
      
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // Do nothing
        return;
      }
      
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: progress 4 stores distance 5. The listener also fires when onResume calls
        // setProgress with a new value, and it then writes back the same distance it was given.
        entrance.entranceDistance = progress + 1;
        updateSaveButton();
      }
    });
    
    this.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // refreshPasswordState calls setChecked with this same value, and a switch notifies only
        // on a real change, so the nested call does not loop.
        entrance.settings.keyboxEnable = isChecked;
        refreshPasswordState();
        updateSaveButton();
      }
    });
    
    this.passwordCell.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Like the name cell, the password screen writes into entrance directly.
        KeyboxPasswordFragment fragment = new KeyboxPasswordFragment();
        fragment.dataSource = entrance;
        EntranceSettingPresenter.this.activity.pushFragmentTitled(fragment);
      }
    });
  }
  
  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }
  
  @Override
  public final void onResume() {
    super.onResume();
    // The keybox password is refetched on every resume into dataSource only; entrance keeps the
    // one typed in KeyboxPasswordFragment.
    String password = NinjaLockApi.getFixedPassword(this.dataSource.deviceId);
    this.dataSource.settings.fixedPassword = password;
    this.activity.setButtonText(R.id.bar_right_button, getString(R.string.id_lang_common_save));
    this.activity.setRightButtonListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The image is uploaded first and only when it changed; a failed upload stops the save
        // before updateNinjaLockAndSync.
        if (!AppUtils.areEqual(dataSource.thumbnail, entrance.thumbnail)) {
          // The whole entrance is passed to the upload; a false result shows the error dialog and
          // leaves the button enabled so the user can try again.
          boolean result = NinjaLockApi.uploadNinjaLockImage(entrance);
          if (!result) {
            activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_modify_userinfo_failed);
            return;
          }
        }
        
        // The upload and the sync are called inline in the click handler and return their result
        // directly, so the handler runs on only after both have finished.
        if (NinjaLockApi.updateNinjaLockAndSync(entrance)) {
          activity.showDialogRes(
              R.string.id_lang_common_confirmation,
              R.string.id_lang_permission_update_success,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // dataSource is updated only here, after the success dialog is dismissed; until
                  // then updateSaveButton and the back check still see the old values.
                  dataSource.copyFrom(entrance);
                  activity.popFragment();
                }
              },
              false);
        } else {
          activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_modify_userinfo_failed);
        }
      }
    });
    
    // Enabled first, then recomputed by updateSaveButton at the end of onResume once the widgets
    // hold entrance's values.
    this.activity.setViewEnabled(R.id.bar_right_button, true);
    this.activity.setBarRightVisibility(true, android.R.anim.fade_in);
    // Returning false keeps the fragment on screen. With unsaved changes the pop happens only from
    // the dialog's discard button, and the cancel button has no listener, so the user stays here.
    this.activity.backInterceptor = new NavigationActivity.BackInterceptor() {
      @Override
      public boolean shouldPopOnBack() {
        if (dataSource.differsFrom(entrance)) {
          activity.showConfirmDialogRes(
              R.string.id_lang_common_confirmation,
              R.string.id_lang_confirm_discard_changes,
              R.string.id_lang_discard,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  activity.popFragment();
                }
              },
              true,
              R.string.id_lang_common_cancel,
              null);
          
          return false;
        }
        
        return true;
      }
    };
    
    // With no thumbnail, the bundled icon is shown and entrance.thumbnail stays null.
    if (this.entrance.thumbnail == null) {
      this.entranceImage.setImageResource(R.drawable.shuriken_small_icon_light_2x);
    } else {
      this.entranceImage.setImageBitmap(this.entrance.thumbnail);
    }
    
    this.nameText.setText(entrance.displayName);
    // Inverse of the listener's offset: a distance of 5 sets progress 4, and the cast narrows the
    // field to int.
    this.distanceBar.setProgress((int) (this.entrance.entranceDistance - 1));
    
    this.refreshPasswordState();
    this.updateSaveButton();
  }
  
  @Override
  public final void onPause() {
    super.onPause();
    // Undoes everything onResume put on the shared activity, so the next fragment does not inherit
    // this screen's save handler or back check.
    this.activity.setBarRightVisibility(false, android.R.anim.fade_out);
    this.activity.setRightButtonListener(null);
    this.activity.backInterceptor = null;
  }
  
  /**
   * The password row is GONE, taking no space, while the keybox is off; its text always shows
   * entrance's fixedPassword, whichever way the switch is set.
   */
  final void refreshPasswordState() {
    this.enableSwitch.setChecked(this.entrance.settings.keyboxEnable);
    if (this.entrance.settings.keyboxEnable) {
      this.passwordCell.setVisibility(View.VISIBLE);
    } else {
      this.passwordCell.setVisibility(View.GONE);
    }
    
    this.passwordText.setText(this.entrance.settings.fixedPassword);
  }
  
  /**
   * The thumbnail is checked separately through AppUtils.areEqual, so a changed photo alone
   * enables saving even if differsFrom does not compare images.
   */
  final void updateSaveButton() {
    if (this.dataSource.differsFrom(this.entrance) || !AppUtils.areEqual(this.dataSource.thumbnail, this.entrance.thumbnail)) {
      this.activity.setViewEnabled(R.id.bar_right_button, true);
    } else {
      this.activity.setViewEnabled(R.id.bar_right_button, false);
    }
  }
  
  /*
   * Override activity result handler
   */
  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    try {
      // When imageUri is null, the current image is kept. Any load failure is swallowed and leaves
      // the previous thumbnail in place. The save button is not recomputed here, only by later
      // updateSaveButton calls such as the one in onResume.
      if (this.imageUri != null) {
        this.entrance.thumbnail = AppUtils.loadSampledBitmap(imageUri);
        this.entranceImage.setImageBitmap(this.entrance.thumbnail);
      }
    } catch (Exception e) {
      // It is OK. do nothing.
      return;
    }
  }
}
