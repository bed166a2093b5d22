/*
 * Lets the user type a Wi-Fi password into the LockConfig it was handed. The value is saved only
 * when the user taps the action bar's right-hand button, which resume sets to "confirm". That tap
 * writes the field's text into the config's wifiPassword and pops back to the previous screen.
 * Pause hides the button and clears its listener.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.LockConfig;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.views.ClearableEditText;

public final class WifiPasswordFragment extends PermissionFragment{

  private ClearableEditText passwordEdit;

  /**
   * The opening screen must assign this before the confirm button is tapped. The screen that opens
   * this one keeps the same object, so it sees the new password without any result being passed
   * back.
   */
  LockConfig network;

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_ninjalocksetting_wifi_password, container, false);
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    passwordEdit = (ClearableEditText) view.findViewById(R.id.edittext_wifi_password);
  }

  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public final void onResume() {
    super.onResume();
    activity.setActionBarVisible(true);
    activity.setButtonText(R.id.bar_right_button, getString(R.string.id_lang_common_confirm));
    activity.setRightButtonListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        // The text is stored as typed, so an empty field saves an empty string, not null.
        network.wifiPassword = passwordEdit.getText().toString();
        activity.popFragment();
      }
    });
    activity.setViewEnabled(R.id.bar_right_button, true);
    activity.setBarRightVisibility(true, R.anim.slide_in_right);
  }

  @Override
  public final void onPause() {
    super.onPause();
    activity.setBarRightVisibility(false, android.R.anim.slide_out_right);
    // Clearing the listener keeps a later screen's tap on the shared bar button from writing into
    // this config.
    activity.setRightButtonListener(null);
  }
}
