/*
 * Lets the signed-in user change or remove the phone number on their account. onActivityCreated
 * fills the country spinner from AppUtils.getCountryCodeList and preselects the device's country.
 * onResume makes the shared navigation bar's right button the save action and loads the stored
 * number, using its calling code to pick the spinner row and its national part to fill the text
 * field. Saving either deletes the number, when the field is empty and an e-mail address exists,
 * or sends the international form to the server and opens PasscodeFragment with it. The spinner
 * and the adapter's countries list share positions, so a spinner position is also an index into
 * countries.
 */
package com.pelrario.android.ninjalock.presenters.base.account;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.Contact;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.register2.PasscodeFragment;
import com.pelrario.android.ninjalock.presenters.views.ClearableEditText;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class TelNumberFragment extends PermissionFragment {

    // region Properties

    private ClearableEditText editTelNumber;
    private Spinner spinnerCountryCode;
    /**
     * Holds both the display strings and the raw country maps; the save handler and the number
     * loading in onResume read countries by the spinner's current position.
     */
    private CountryCodeAdapter countryAdapter;

    // endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_accountsetting_telnumber, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 取得介面元件
        editTelNumber = (ClearableEditText) view.findViewById(R.id.edit_telnumber);
        spinnerCountryCode = (Spinner) view.findViewById(R.id.spinner_international_code);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup spinner adapters.
        List<Map<String, String>> countryList = AppUtils.getCountryCodeList();
        List<String> displayNameList = new ArrayList<>();
        for (Map<String, String> country : countryList) {
            // Dropdown text joins the localized name and calling code, e.g. localizedName "Japan"
            // and number "81" give "Japan(81)".
            String name = country.get("localizedName") + "(" + country.get("number") + ")";
            displayNameList.add(name);
        }
        this.countryAdapter = new CountryCodeAdapter(
                this.activity, displayNameList, countryList);
        spinnerCountryCode.setAdapter(this.countryAdapter);

        // Select default country
        String defaultCountry = AppUtils.getCountryCodeSafe();
        int index = this.countryAdapter.findPositionByCountry(defaultCountry);
        // -1 means no country matched. 0 is skipped too, which changes nothing because the spinner
        // already shows the first row after setAdapter.
        if (index > 0) {
            spinnerCountryCode.setSelection(index);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setup navigation bar.
        this.activity.setViewEnabled(R.id.bar_left_image_button, true);
        this.activity.setButtonText(R.id.bar_right_button, this.getString(R.string.id_lang_common_save));
        // The listener is installed on every resume and removed in onPause, so only the visible
        // page handles the bar button.
        this.activity.setRightButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tel = editTelNumber.getText().toString();
                String code = countryAdapter.countries.get(spinnerCountryCode.getSelectedItemPosition()).get("code");
                // Formatted before the empty check but used only on the non-empty path, with the
                // region taken from the selected country's "code".
                String internationalTel = AppUtils.formatPhoneNumberForRegion(tel, code);
                Contact user = NinjaLockApp.getInstance().connection;

                // Handle empty input.
                if (tel.length() == 0) {
                    // If e-mail is not set, stop here.
                    if (user.mailAddress == null) {
                        // An empty field means removing the number, which is allowed only while an
                        // e-mail address remains so the account keeps at least one identifier.
                        activity.showMessageDialogRes(R.string.id_lang_common_error,
                                R.string.id_lang_error_needs_identifier_at_least_one);
                        return;
                    }

                    // Remove the telnumber of the current user.
                    boolean completed = NinjaLockApi.deleteTelNumber();
                    // On failure the local telNumber is left unchanged and the page stays open.
                    if (!completed) {
                        activity.showMessageDialogRes(R.string.id_lang_common_error,
                                R.string.id_lang_common_error);
                        return;
                    }
                    // The local copy is cleared only after the server call reports success, so the
                    // two stay in step.
                    NinjaLockApp.getInstance().connection.telNumber = null;
                    activity.popFragment();
                    return;
                }

                // Handle invalid phone number.
                if (!AppUtils.isPhoneNumberNeedingFormat(internationalTel)) {
                    // A false result from isPhoneNumberNeedingFormat on the international form
                    // stops here before any network call.
                    activity.showMessageDialogRes(R.string.id_lang_common_error,
                            R.string.id_lang_error_invalid_telnumber);
                    return;
                }

                // Send phone number.
                boolean success = NinjaLockApi.updateUserIdentifier(internationalTel);
                // Any false result from updateUserIdentifier is reported as the number already
                // being in use.
                if (!success) {
                    activity.showMessageDialogRes(R.string.id_lang_common_error,
                            R.string.id_lang_error_telnumber_already_used);
                    return;
                }

                // Open enter passcode fragment.
                PasscodeFragment fragment = new PasscodeFragment();
                // The new number goes to PasscodeFragment through registrationCode; the local
                // telNumber is not changed on this path.
                fragment.inputMode = 2;
                fragment.registrationCode = internationalTel;
                fragment.userData = user;
                activity.pushFragmentTitled(fragment);
            }
        });
        this.activity.setBarRightVisibility(true, 0);

        // Set page enter transition.
        this.activity.setBarRightVisibility(true, R.anim.slide_in_right);

        // Load current telnumber.
        try {
            // Any exception while reading or parsing the stored number goes to the catch block,
            // which leaves the text field as it is and only reselects the default country.
            String telNumber = NinjaLockApp.getInstance().connection.telNumber;
            String notIntlTel = AppUtils.toNationalPhoneNumber(telNumber);
            int code = AppUtils.getCountryCallingCode(telNumber);
            // A negative code means the number could not be split, so the raw stored text is shown
            // and the spinner keeps the row chosen in onActivityCreated.
            if (code < 0) {
                // Failed to identify the calling code.
                editTelNumber.setText(telNumber);
                return;
            }
            int index = -1;
            for (int idx = 0; idx < this.countryAdapter.countries.size(); ++idx) {
                Map<String, String> v = this.countryAdapter.countries.get(idx);
                // Compares numerically, e.g. a code of 81 matches a "number" of "81". A
                // non-numeric entry makes parseInt throw into the catch block.
                if (Integer.parseInt(v.get("number")) == code) {
                    index = idx;
                    break;
                }
            }
            // If no country has this calling code, index stays -1 and the current selection is
            // kept. When several countries share a code, the first one in list order wins.
            if (index >= 0) {
                spinnerCountryCode.setSelection(index);
            }
            editTelNumber.setText(notIntlTel);
        } catch (Exception e) {
            // Fall back to the default country.
            int index = this.countryAdapter.findPositionByCountry(AppUtils.getCountryCodeSafe());
            // Same rule as in onActivityCreated: only a positive index changes the selection.
            if (index > 0) {
                spinnerCountryCode.setSelection(index);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Restore navigation bar.
        this.activity.setBarRightVisibility(false, android.R.anim.slide_out_right);
        // Clearing the listener stops taps on the shared bar button from running this page's save
        // handler after it is left.
        this.activity.setRightButtonListener(null);
    }

    // region CountryCodeAdapter

    public final class CountryCodeAdapter extends ArrayAdapter<String> {

        /**
         * Same order as the display names given to super, so a position picks matching entries in
         * both. Package-visible so the enclosing fragment can read it.
         */
        List<Map<String, String>> countries;

        private CountryCodeAdapter(Context context, List<String> countryNames, List<Map<String, String>> countries) {
            super(context, R.layout.support_simple_spinner_dropdown_item, countryNames);
            this.countries = countries;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            // A new view is inflated on each call and convertView is ignored. The closed spinner
            // shows the short form in blue, e.g. code "JP" and number "81" read "JP +81".
            TextView v = (TextView) vi.inflate(R.layout.support_simple_spinner_dropdown_item, parent, false);
            Map<String, String> country = this.countries.get(position);
            String text = country.get("code") + " +" + country.get("number");
            v.setText(text);
            v.setTextColor(ContextCompat.getColor(activity, R.color.ios_color_blue));
            return v;
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent){
            // Dropdown rows use ArrayAdapter's own view, so they show the longer display name
            // built in onActivityCreated.
            return super.getView(position, null, parent);
        }

        public int findPositionByCountry(String c) {
            for (int idx = 0; idx < this.countries.size(); ++idx) {
                Map<String, String> v = this.countries.get(idx);
                // Locale turns the country into uppercase, so a lowercase code such as "jp" still
                // matches "JP". The first match wins, and -1 means none.
                if (new Locale("", v.get("code")).getCountry().equals(c)) {
                    return idx;
                }
            }
            return -1;
        }

    }

    // endregion
}
