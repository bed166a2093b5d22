/*
 * Combines a country-picker spinner with a ClearableEditText for the phone number, both inflated
 * from a layout into this RelativeLayout. init builds two parallel lists from
 * AppUtils.getCountryCodeList: display strings for the adapter, and the raw country maps kept by
 * CountryAdapter. Because the lists share positions, a spinner position indexes both. The getters
 * and setters convert between spinner positions and country or dial codes through the adapter's
 * lookups. The international variants combine the typed national number with the selected country
 * through AppUtils.
 */
package com.pelrario.android.ninjalock.presenters.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ClearableEditTextTelNumber extends RelativeLayout {

    Spinner countrySpinner;
    LinearLayout countryLayout;
    View separatorView;
    public ClearableEditText telEditText;
    CountryAdapter countryAdapter;

    private TextWatcher textWatcher;

    /**
     * Removes the watcher installed by the previous call before adding the new one, so this method
     * keeps at most one external watcher on the field. The stored reference is also the one
     * CountryAdapter.getView notifies.
     */
    public void setClearableEditTextTelNumberTextWatcher(TextWatcher textwatcher){

        if (textWatcher != null){
            telEditText.removeTextChangedListener(textWatcher);
        }

        textWatcher = textwatcher;
        telEditText.addTextChangedListener(textWatcher);
    }


    public ClearableEditTextTelNumber(Context context) {
        super(context);
        init(context);
    }

    public ClearableEditTextTelNumber(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ClearableEditTextTelNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Every constructor calls this after super, and every accessor depends on the fields assigned
     * here.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_clearable_edittext_telnumber, this);
        countryLayout = (LinearLayout) findViewById(R.id.telnumber_country_layout); // Layout in which the countrySpinner is displayed.
        countrySpinner = (Spinner) findViewById(R.id.telnumber_country_spinner);    // Spinner for displaying and selecting country code.
        separatorView = findViewById(R.id.telnumber_separator_view);                // Visual separator.
        telEditText = (ClearableEditText) findViewById(R.id.telnumber_edittext);    // Phone number input field, with clear/delete button.
        List<Map<String, String>> countryCodeList = AppUtils.getCountryCodeList();
        List<String> countryListWithStringEntries = new ArrayList<>();
        for (Map<String, String> country : countryCodeList) {
            // Each display entry is the localized name followed by the dial number in parentheses;
            // a map with localizedName "Japan" and number "81" gives "Japan(81)". Entry i here
            // matches map i in countryCodeList.
            countryListWithStringEntries.add(country.get("localizedName") + "(" + country.get("number") + ")");
        }
        countryAdapter = new CountryAdapter(getContext(), countryListWithStringEntries, countryCodeList);
        countrySpinner.setAdapter(countryAdapter);
        // Preselect the default country, if found.
        String countryCode = AppUtils.getCountryCodeSafe();
        int countryIndex = countryAdapter.indexOfCountry(countryCode);
        // A -1 result means the default country was not found; index 0 is also skipped, which
        // leaves the spinner's initial selection in place.
        if (countryIndex > 0) countrySpinner.setSelection(countryIndex);
    }

    public String getNationalTelNumber() {
        return telEditText.getText().toString();
    }
    public void setNationalTelNumber(String phoneNumber) {
        telEditText.setText(phoneNumber);
    }

    /**
     * Gives null when the selected position has no entry, for example -1 when nothing is selected,
     * because the adapter's lookups catch the failure.
     */
    public String getCountry() {
        return countryAdapter.getCountryCode(countrySpinner.getSelectedItemPosition());
    }
    public void setCountry(String countryCode) {
        countrySpinner.setSelection(countryAdapter.indexOfCountry(countryCode));
    }

    /**
     * Gives 0 when there is no valid entry at the position or its number does not parse as an int.
     */
    public int getCountryCodeNumber() {
        return countryAdapter.getDialCode(countrySpinner.getSelectedItemPosition());
    }
    public void setCountryCodeNumber(int countryCodeNumber) {
        countrySpinner.setSelection(countryAdapter.indexOfDialCode(countryCodeNumber));
    }

    /**
     * Gets the telephone number in international form for the country selected in the spinner.
     *
     * @return The entered number combined with the selected country.
     */
    public String getInternationalTelNumber() {
        String nationalNumber = getNationalTelNumber();
        String countryCode = getCountry();
        // The result is whatever AppUtils.formatPhoneNumberForRegion returns for the typed text
        // and the selected country's code; with no selection, a null code is passed.
        String verifiedE164Number = AppUtils.formatPhoneNumberForRegion(nationalNumber, countryCode);
        return verifiedE164Number;
    }

    public void setInternationalTelNumber(String phoneNumber) {
        // Split the number into its national part and its country calling code.
        String nationalNumberWithoutE164 = AppUtils.toNationalPhoneNumber(phoneNumber);
        int countryCode = AppUtils.getCountryCallingCode(phoneNumber);
        // setText fires the field's text watchers, including any set through
        // setClearableEditTextTelNumberTextWatcher.
        telEditText.setText(nationalNumberWithoutE164);
        // When several entries share a dial code, indexOfDialCode returns the first in list order,
        // so that country is selected.
        countrySpinner.setSelection(countryAdapter.indexOfDialCode(countryCode));
    }

    /**
     * The base adapter holds the display strings, while the overridden getView reads the parallel
     * country maps.
     */
    public final class CountryAdapter extends ArrayAdapter<String> {

        List<Map<String, String>> countries;

        private CountryAdapter(Context context, List<String> countryNames, List<Map<String, String>> countries) {
            super(context, R.layout.support_simple_spinner_dropdown_item, countryNames);
            this.countries = countries;
        }

        @Override
        public View getView(int position, android.view.View convertView, ViewGroup parent) {
            // A new view is inflated on every call rather than reusing convertView. The collapsed
            // item shows the code and "+number": code "JP" with number "81" gives "JP +81".
            TextView itemView = (TextView) LayoutInflater.from(getContext()).inflate(
                    R.layout.support_simple_spinner_dropdown_item, parent, false);
            Map<String, String> country = countries.get(position);
            itemView.setText(country.get("code") + " +" + country.get("number"));
            itemView.setTextColor(ContextCompat.getColor(getContext(), R.color.textWhite));
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            itemView.setGravity(Gravity.CENTER);
            // Notify the phone text watcher whenever the selected country is rendered.
            if (textWatcher != null) {
                // The Editable argument is null, so a watcher installed on this view must accept
                // null in afterTextChanged. In return, it is told when the selected country is
                // rendered as well as when the text changes.
                textWatcher.afterTextChanged(null);
            }
            return itemView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Calls ArrayAdapter's own getView, not the override, so dropdown rows show the plain
            // display strings such as "Japan(81)".
            return super.getView(position, null, parent);
        }

        private Map<String, String> getCountryEntry(int position) {
            try {
                // An out-of-range position, including -1, throws here and is turned into a null
                // result after Guard.reset().
                return countries.get(position);
            } catch (Exception ex) {
                Guard.reset();
                return null;
            }
        }

        public String getCountryCode(int position) {
            try {
                return getCountryEntry(position).get("code");
            } catch (Exception ex) {
                Guard.reset();
                return null;
            }
        }

        public int getDialCode(int position) {
            try {
                return Integer.parseInt(getCountryEntry(position).get("number"));
            } catch (Exception ex) {
                Guard.reset();
                return 0;
            }
        }

        /**
         * Each entry's code is passed through Locale, which uppercases it, then compared exactly.
         * An entry "jp" matches the argument "JP", but a lowercase argument never matches. The
         * first match is returned.
         */
        public int indexOfCountry(String countryCode) {
            for (int i = 0; i < countries.size(); i++) {
                Map<String, String> country = countries.get(i);
                Locale locale = new Locale("", country.get("code"));
                if (locale.getCountry().equals(countryCode)) {
                    return i;
                }
            }
            return -1; // not found
        }

        /**
         * Parses every entry's number up to the first match. A missing or non-numeric number
         * throws NumberFormatException to the caller, because this method does not catch it the
         * way getDialCode does.
         */
        public int indexOfDialCode(int dialcode) {
            for (int i = 0; i < countries.size(); i++) {
                Map<String, String> country = countries.get(i);
                int countryCode = Integer.parseInt(country.get("number"));
                if (countryCode == dialcode) {
                    return i;
                }
            }
            return -1; // not found
        }
    }

}
