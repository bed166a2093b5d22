/*
 * Collects the PIN for a pass being added. Next is enabled only while Pass.isValidCode accepts the
 * text for the pass's type. A tap on Next compares the code with every pass in the store's
 * no-limit and period maps. A match shows an error. Otherwise the code is stored on the pass and
 * the flow moves on: PIN_NO_LIMIT goes straight to PassEditFragment, and PIN_PERIOD goes to
 * PeriodInputFragment to pick dates first.
 */
package com.pelrario.android.ninjalock.presenters.keypad.pass.input;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.pass.GroupOptions;
import com.pelrario.android.ninjalock.data.network.pass.Pass;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.keypad.pass.edit.PassEditFragment;
import com.pelrario.android.ninjalock.presenters.views.ClearableEditText;

public final class PinInputFragment extends PermissionFragment {

    //region PERSISTENT FIELDS
    //----------
    // passStore: The pass store where the pass was added on
    public GroupOptions passStore;
    // pass: Editing model
    public Pass pass;
    //----------
    //endregion

    //region TRANSIENT FIELDS
    //----------
    // Top space
    private Space topSpace;
    // Pin title
    private TextView pinTitleText;
    // Pin edit
    ClearableEditText pinEdit;
    // Next button
    private Button nextButton;
    //----------
    //endregion

    //region FRAGMENT LIFECYCLE
    //=========================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_keypad_pass_input_pin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Initial setup
        topSpace = view.findViewById(R.id.topspace);
        pinTitleText = view.findViewById(R.id.text_view_pass_input_pin);
        pinEdit = view.findViewById(R.id.edit_text_pass_input_pin);
        nextButton = view.findViewById(R.id.button_next);
        anchorView = nextButton;
        spacer = topSpace;
        // Listeners
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button state is recomputed after every edit, so it always follows the
                // current text.
                updateNextButton();
            }
        };
        pinEdit.addTextChangedListener(textWatcher);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prepare pin code
                String pinCode = pinEdit.getText().toString();
                // Validity is checked again at tap time. An invalid code does nothing here.
                if (Pass.isValidCode(pinCode, pass.passType)) {

                    // Make sure no duplication of pin code
                    boolean found = false;

                    // Check duplication against non-period passes
                    for (Pass p : passStore.pinNoLimitPasses.values()) {
                        // Codes are compared by exact string equality, so "1234" and "01234" are
                        // different PINs. Only these two maps of the store are searched.
                        if (p.pinCode.equals(pinCode)) {
                            found = true;
                            break;
                        }
                    }

                    // Check duplication against period passes
                    if (!found) {
                        // The period map is skipped once the no-limit map already has a match.
                        for (Pass p : passStore.pinPeriodPasses.values()) {
                            if (p.pinCode.equals(pinCode)) {
                                found = true;
                                break;
                            }
                        }

                    }

                    if (found) {
                        activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_keypad_pass_pin_already_used);
                        return;
                    }
                    // The code reaches the pass only after it passes both validity and the
                    // duplicate check.
                    pass.pinCode = pinCode;
                    switch (pass.passType) {
                        case PIN_NO_LIMIT: {
                            PassEditFragment fragment = new PassEditFragment();
                            fragment.passStore = passStore;
                            fragment.pass = pass;
                            activity.pushFragmentTitled(fragment);
                            break;
                        }
                        case PIN_PERIOD: {
                            PeriodInputFragment fragment = new PeriodInputFragment();
                            fragment.passStore = passStore;
                            fragment.pass = pass;
                            activity.pushFragmentTitled(fragment);
                            break;
                        }
                        // Any other pass type keeps the stored code but stays on this screen.
                        default: {
                            break;
                        }
                    }
                };
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setBarLeftImageVisibility(true, 0);
        // This sets the initial enabled state on each show. For example, an empty field keeps Next
        // disabled unless isValidCode accepts an empty string.
        updateNextButton();
    }

    //=========================
    //endregion

    //region HELPER METHODS
    //=====================
    void updateNextButton() {
        String pinCode = pinEdit.getText().toString();
        // Validity depends on the pass type, so the same text can be accepted for one type and
        // refused for another.
        boolean valid = Pass.isValidCode(pinCode, pass.passType);
        nextButton.setEnabled(valid);
    }
    //=====================
    //endregion

}
