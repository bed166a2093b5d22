/*
 * Edits the Wi-Fi settings held in a LockConfig: the SSID text, the encryption type chosen from a
 * spinner, and the password, which is edited on a separate WifiPasswordFragment that shares the
 * same config object. The views only copy values from the config in refreshViews, which runs on
 * every resume. Spinner changes and the "use current SSID" tap write into the config right away.
 * The SSID text is written back only on pause. A back interceptor, active from resume to pause,
 * stores the edited config in dataSource.settings when the user leaves.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.LockConfig;
import com.pelrario.android.ninjalock.presenters.activities.NavigationActivity;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.views.ClearableEditText;
import com.pelrario.android.ninjalock.util.AppUtils;

public final class WifiSsidFragment extends PermissionFragment {

  private ClearableEditText ssidEdit;
  private TextView usingSsidText;
  private Spinner encryptionSpinner;
  private RelativeLayout passwordCell;
  private TextView passwordText;

  /**
   * This must be set before the view is created, since every listener and refreshViews read and
   * write it. It is also handed to the password editor, so both screens change one object.
   */
  public LockConfig network;

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_ninjalocksetting_wifi_ssid, container, false);
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ssidEdit = (ClearableEditText) view.findViewById(R.id.edittext_ssid);
    usingSsidText = (TextView) view.findViewById(R.id.using_ssid_textview);
    encryptionSpinner = (Spinner) view.findViewById(R.id.edit_wifi_encryption_spinner);
    passwordCell = (RelativeLayout) view.findViewById(R.id.edit_wifi_password_cell);
    passwordText = (TextView) view.findViewById(R.id.edit_wifi_password_textview);
    usingSsidText.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        // If no SSID is returned, the config and the views stay as they were.
        String connectedSsid = AppUtils.getWifiSsid();
        if (connectedSsid != null) {
          network.wifiSsid = connectedSsid;
          refreshViews();
        }
      }
    });
    {
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.support_simple_spinner_dropdown_item);
      for (LockConfig.WifiEncryption encryption : LockConfig.WifiEncryption.values()) {
        Resources resources = NinjaLockApp.getInstance().getResources();
        // Every enum value adds exactly one row, with an empty label for any value not listed
        // here. This keeps row positions in step with the values() order.
        String displayName =
          encryption == LockConfig.WifiEncryption.WPA2PSK_AES ? resources.getString(R.string.id_lang_wifi_enctype_wpa2psk_aes) :
          encryption == LockConfig.WifiEncryption.WPA2PSK_TKIP ? resources.getString(R.string.id_lang_wifi_enctype_wpa2psk_tkip) :
          encryption == LockConfig.WifiEncryption.WPAPSK_AES ? resources.getString(R.string.id_lang_wifi_enctype_wpapsk_aes) :
          encryption == LockConfig.WifiEncryption.WPAPSK_TKIP ? resources.getString(R.string.id_lang_wifi_enctype_wpapsk_tkip) :
          encryption == LockConfig.WifiEncryption.WEP_ASCII ? resources.getString(R.string.id_lang_wifi_enctype_wep_ascii) :
          encryption == LockConfig.WifiEncryption.WEP_HEX ? resources.getString(R.string.id_lang_wifi_enctype_wep_hex) :
          "";
        adapter.add(displayName);
      }
      encryptionSpinner.setAdapter(adapter);
      encryptionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          // Spinner positions start at zero while this lookup takes a code, so position 0 asks for
          // code 1 and position 3 asks for code 4.
          LockConfig.WifiEncryption selected = LockConfig.WifiEncryption.fromCode(position + 1);
          network.wifiEncryption = selected;
        }
        @Override
        public final void onNothingSelected(AdapterView<?> parent) {
        }
      });
    }
    passwordCell.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        WifiPasswordFragment editor = new WifiPasswordFragment();
        editor.network = network;
        activity.pushFragmentTitled(editor);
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
    activity.setActionBarVisible(true);
    NinjaLockApp.getInstance().mode = NinjaLockApp.Phase.TWO;
    // The interceptor is installed on resume and removed on pause, so back is only handled this
    // way while this screen is in front.
    activity.backInterceptor = new NavigationActivity.BackInterceptor() {
      @Override
      public final boolean shouldPopOnBack() {
        // Back stores the edited config as the saved network and always lets the screen pop.
        dataSource.settings = network;
        return true;
      }
    };
    refreshViews();
  }

  @Override
  public final void onPause() {
    super.onPause();
    // The typed SSID is saved before leaving, for example when opening the password editor.
    // Without this, the setText in refreshViews on return would replace the typed text with the
    // old config value.
    network.wifiSsid = ssidEdit.getText().toString();
    activity.backInterceptor = null;
  }

  final void refreshViews() {
    ssidEdit.setText(network.wifiSsid);
    if (network.wifiEncryption == null) {
      // A missing encryption type is written into the config itself, not just shown. The config
      // therefore holds WPA2PSK_AES even if the user never touches the spinner.
      network.wifiEncryption = LockConfig.WifiEncryption.WPA2PSK_AES;
    }
    // This is the reverse of the listener's mapping: code 1 selects position 0.
    encryptionSpinner.setSelection(network.wifiEncryption.code - 1);
    // dataSource.settings is expected to hold a LockConfig here; the cast fails with a
    // ClassCastException otherwise.
    LockConfig defaultNetwork = (LockConfig) dataSource.settings;
    boolean sameNetworkAsCached = defaultNetwork.wifiUse == network.wifiUse &&
      !AppUtils.areEqual(defaultNetwork.wifiSsid, network.wifiSsid) &&
      !AppUtils.areEqual(defaultNetwork.wifiEncryption, network.wifiEncryption) &&
      !AppUtils.areEqual(defaultNetwork.wifiPassword, network.wifiPassword);
    // The "not set" label appears when the password is null or empty and the flag above is false.
    // In every other case the label is cleared, so the password itself is never shown.
    if (!sameNetworkAsCached && (network.wifiPassword == null || network.wifiPassword.length() <= 0)) {
      passwordText.setText(R.string.id_lang_common_not_set);
    }
    else {
      passwordText.setText("");
    }
  }
}
