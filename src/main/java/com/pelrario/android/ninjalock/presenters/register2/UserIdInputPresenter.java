/*
 * Lets the user enter either a phone number or a mail address as the account ID, switching between
 * the two with a pair of tabs. It then moves on to the password page or requests a password reset.
 * selectTab is the central step: it stores the outgoing tab's text in the saved fields, restyles
 * both tabs, shows one input, restores the incoming tab's saved text, then refreshes the next
 * button. The Contact in userData is prefilled into the inputs when the view is created. On click
 * it receives exactly one of telNumber or mailAddress, with the other cleared. In reset mode,
 * onActivityCreated swaps in a fresh Contact and shows the forgot-password texts.
 */
package com.pelrario.android.ninjalock.presenters.register2;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.Contact;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.views.ClearableEditText;
import com.pelrario.android.ninjalock.presenters.views.ClearableEditTextTelNumber;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.Locale;

/**
 * ユーザーID入力ページ(EMailまたは携帯番号)
 */
public final class UserIdInputPresenter extends PermissionFragment {
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup group, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_user_register_input_userid, group, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // Colors are resolved once here so that selectTab can restyle tab text and underbars on
        // every switch.
        selectedColor = ContextCompat.getColor(activity, R.color.textWhite);
        unselectedColor = ContextCompat.getColor(activity, R.color.textWhiteUnselected);

        telTab = (ViewGroup) view.findViewById(R.id.telephone_button);
        telTabText = (TextView) view.findViewById(R.id.telephone_button_textview);
        telTabUnderbar = view.findViewById(R.id.telephone_button_underbar);
        mailTab = (ViewGroup) view.findViewById(R.id.mailaddress_button);
        mailTabText = (TextView) view.findViewById(R.id.mailaddress_button_textview);
        mailTabUnderbar = view.findViewById(R.id.mailaddress_button_underbar);
        telInput = (ClearableEditTextTelNumber) view.findViewById(R.id.edittext_userid_telnumber);
        mailInput = (ClearableEditText) view.findViewById(R.id.edittext_userid_mailaddress);
        nextButton = (Button) view.findViewById(R.id.button_next);
        forgetPasswordTitle = (TextView) view.findViewById(R.id.forget_password_title);
        forgetPasswordDescription = (TextView) view.findViewById(R.id.forget_password_description);
        iconImage = (ImageView) view.findViewById(R.id.image_icon);
        userIdTitle = (TextView) view.findViewById(R.id.text_input_userid);
        // nextButton must be bound before the first selectTab call below, because selectTab ends
        // by calling updateNextButton.
        anchorView = nextButton;
        spacer = (Space) view.findViewById(R.id.topspace);

        telTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(telTab);
            }
        });
        mailTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(mailTab);
            }
        });

        // userData must already be non-null here. A stored phone number takes priority over a
        // stored mail address, and with neither the phone tab is the default.
        if (userData.telNumber != null && userData.telNumber.length() > 0) {
            selectTab(telTab);
            // Applied after selectTab has shown the phone input and set its country from the
            // device locale.
            telInput.setInternationalTelNumber(userData.telNumber);
        } else if (userData.mailAddress != null && userData.mailAddress.length() > 0) {
            selectTab(mailTab);
            mailInput.setText(userData.mailAddress);
        } else {
            selectTab(telTab);
        }

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateNextButton();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };

        // The phone input takes the watcher through its own setter rather than
        // addTextChangedListener.
        telInput.setClearableEditTextTelNumberTextWatcher(textWatcher);

        mailInput.addTextChangedListener(textWatcher);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!validateInput()) return;

                // Tabs are compared by reference to decide which ID kind is kept; the other field
                // is set to null so the Contact holds only the selected kind.
                if (selectedTab == telTab) {
                    userData.telNumber = telInput.getInternationalTelNumber();
                    userData.mailAddress = null;
                } else if (selectedTab == mailTab) {
                    userData.telNumber = null;
                    userData.mailAddress = mailInput.getText().toString();
                }

                if (!resetMode) {
                    PasswordInputPresenter presenter = new PasswordInputPresenter();
                    presenter.userData = userData;
                    activity.pushFragmentTitled(presenter);
                } else {
                    // パスワード再発行依頼
                    PasscodeFragment passCodeFragment = new PasscodeFragment();
                    // The reset path sets inputMode to 1, while PasswordInputPresenter's
                    // registration path does not set it.
                    passCodeFragment.inputMode = 1;
                    passCodeFragment.userData = userData;

                    String retval = NinjaLockApi.requestPasswordReset(userData);

                    // On any result other than "success", the page stays as it is and no dialog is
                    // shown.
                    if (retval.equals("success")) activity.pushFragmentTitled(passCodeFragment);
                }
            }
        });
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onViewCreated, so the prefill above used the old userData; from here on,
        // clicks fill the new empty Contact instead.
        if (resetMode) {
            forgetPasswordTitle.setVisibility(View.VISIBLE);
            forgetPasswordDescription.setVisibility(View.VISIBLE);
            iconImage.setVisibility(View.GONE);
            userIdTitle.setVisibility(View.GONE);
            userData = new Contact();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        activity.setBarLeftImageVisibility(true, 0);

        // Re-evaluated on return because the active input may already hold a valid value.
        updateNextButton();
    }

    void updateNextButton() {
        // validateInput shows no dialogs, so it can be called on every keystroke.
        nextButton.setEnabled(validateInput());
    }

    void selectTab(ViewGroup tab) {
        // Reselecting the active tab does nothing, so tapping it neither moves focus nor reloads
        // saved text.
        if (this.selectedTab == tab) {
            return;
        }

        // On the first call selectedTab is still null, so nothing is saved.
        if (this.selectedTab == telTab) {
            savedCountryCode = telInput.getCountryCodeNumber();
            savedTelNumber = telInput.getNationalTelNumber();
        } else if (this.selectedTab == mailTab) {
            savedMailAddress = mailInput.getText().toString();
        }

        if (tab == telTab) {
            telTabText.setTextColor(selectedColor);
            telTabUnderbar.setBackgroundColor(selectedColor);
            telInput.setVisibility(View.VISIBLE);
            // Saved text is restored only if this tab was left earlier; otherwise the input keeps
            // what it already holds.
            if (savedTelNumber != null) {
                telInput.setNationalTelNumber(savedTelNumber);
            }
            // A saved code of 0 means none was stored, so the country falls back to the device
            // locale's country, e.g. "JP" for a Japanese locale.
            if (savedCountryCode > 0) {
                telInput.setCountryCodeNumber(savedCountryCode);
            } else {
                telInput.setCountry(Locale.getDefault().getCountry());
            }
            // Focus and cursor go to the end of the phone field, so typing continues after any
            // restored digits.
            telInput.telEditText.requestFocus();
            telInput.telEditText.setSelection(telInput.telEditText.length());

            mailTabText.setTextColor(unselectedColor);
            mailTabUnderbar.setBackgroundColor(unselectedColor);
            mailInput.setVisibility(View.GONE);
        } else if (tab == mailTab) {
            telTabText.setTextColor(unselectedColor);
            telTabUnderbar.setBackgroundColor(unselectedColor);
            telInput.setVisibility(View.GONE);

            mailTabText.setTextColor(selectedColor);
            mailTabUnderbar.setBackgroundColor(selectedColor);
            mailInput.setVisibility(View.VISIBLE);
            if (savedMailAddress != null) {
                mailInput.setText(savedMailAddress);
            }
            mailInput.requestFocus();
            mailInput.setSelection(mailInput.length());
        }

        // selectedTab is updated only after the save step above, which needed the previous tab.
        this.selectedTab = tab;
        updateNextButton();
    }

    boolean validateInput() {
        // Returns false when neither tab is selected; otherwise the answer comes from the AppUtils
        // check for the active tab's value.
        if (selectedTab == telTab) {
            if (telInput.telEditText.toString().length() > 0) {
                return AppUtils.isPhoneNumberNeedingFormat(telInput.getInternationalTelNumber());
            }
        } else if (selectedTab == mailTab) {
            if (mailInput.toString().length() > 0) {
                return AppUtils.isValidEmail(mailInput.getText().toString());
            }
        }

        return false;
    }

    /**
     * 登録データ
     */
    public Contact userData;

    public boolean resetMode;

    /**
     * Per-tab values kept while the other tab is shown; null or 0 means nothing has been saved
     * yet.
     */
    String savedMailAddress;
    String savedTelNumber;
    int savedCountryCode;

    /**
     * Holds telTab or mailTab once onViewCreated has run, and is compared against them by
     * reference.
     */
    ViewGroup selectedTab;

    ViewGroup telTab;
    ViewGroup mailTab;
    private TextView telTabText;
    private TextView mailTabText;
    private View telTabUnderbar;
    private View mailTabUnderbar;
    ClearableEditTextTelNumber telInput;
    ClearableEditText mailInput;
    private TextView forgetPasswordTitle;
    private TextView forgetPasswordDescription;
    private ImageView iconImage;
    private Button nextButton;
    private TextView userIdTitle;

    int selectedColor;
    int unselectedColor;
}
