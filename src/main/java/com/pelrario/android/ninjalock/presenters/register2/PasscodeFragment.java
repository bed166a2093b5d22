/*
 * Passcode entry screen shared by four flows, chosen by inputMode, which the submit and resend
 * listeners switch on. The fragment only finds views, attaches listener objects and enables the OK
 * button. The listeners do the API work and read userData, registrationCode, attemptCount and
 * trialLimitReached from here. Package-private view fields let those listeners reach the text
 * field and the unfocus layout.
 */
package com.pelrario.android.ninjalock.presenters.register2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.data.network.device.Contact;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;

public final class PasscodeFragment extends PermissionFragment {

    private ImageButton helpButton;
    private Button okButton;
    private Button resendButton;
    private Button telButton;
    /**
     * Package-private so the focus and dialog listeners can reach the layout and field directly.
     */
    LinearLayout unfocusLayout;
    EditText passcodeEditText;
    private Space topSpace;

    public Contact userData;
    /**
     * Selects the flow: 0, 1, 2 or 3 in the listeners. Any other value makes submit and resend do
     * no API work.
     */
    public int inputMode = 0;
    public String registrationCode;
    public int attemptCount;
    /**
     * Set by the submit listener on a limit-exceeded error and cleared by a successful resend.
     * While set, submit makes no API call.
     */
    boolean trialLimitReached;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_register_input_passcode, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.unfocusLayout = view.findViewById(R.id.layout_for_unfocus);
        this.topSpace = view.findViewById(R.id.topspace);

        this.helpButton = view.findViewById(R.id.help_button);
        this.passcodeEditText = view.findViewById(R.id.edit_text_pass_code);
        this.okButton = view.findViewById(R.id.button_ok);
        this.resendButton = view.findViewById(R.id.button_resend_pass_code);
        this.telButton = view.findViewById(R.id.button_tel_pass_code);
        // The tel button and top space are handed to inherited fields of the base fragment.
        this.anchorView = this.telButton;
        this.spacer = this.topSpace;

        this.unfocusLayout.setOnFocusChangeListener(new PasscodeFocusChangeListener(this));
        this.passcodeEditText.addTextChangedListener(new PasscodeTextWatcher(this));
        this.okButton.setOnClickListener(new PasscodeSubmitClickListener(this));
        this.resendButton.setOnClickListener(new ResendPasscodeClickListener(this));
        this.telButton.setOnClickListener(new TelPasscodeClickListener(this));
        this.helpButton.setOnClickListener(new FaqClickListener(this));
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The keyboard is shown once the activity exists, since showKeyboard needs this.activity.
        AppUtils.showKeyboard(this.activity, passcodeEditText);
    }

    @Override
    public final void onResume() {
        super.onResume();

        this.activity.setActionBarVisible(true);

        // Refreshed on resume, so text kept from before sets the button state correctly.
        updateSubmitButton();
    }

    final void updateSubmitButton() {
        // The button is enabled only when there is at least one character. For example, ""
        // disables it and "1" enables it.
        this.okButton.setEnabled(this.passcodeEditText.getText().length() > 0);
    }
}
