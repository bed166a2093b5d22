/*
 * Edits a keypad pass's PIN on a draft copy and writes it back only when the user confirms a valid
 * code. pinHolder must be set before the view is created, because the draft is copied from it
 * then. Text changes update the draft and re-check the confirm button. The confirm tap copies only
 * pinCode into pinHolder and pops the screen; the right bar button is shown on resume and hidden
 * on pause.
 */
package com.pelrario.android.ninjalock.presenters.keypad.pass.edit;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.pass.GroupOptions;
import com.pelrario.android.ninjalock.data.network.pass.Pass;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.views.ClearableEditText;

public final class KeypadPassPinEditFragment extends PermissionFragment {

    Pass pinDraft;
    public Pass pinHolder;
    public GroupOptions pinState;
    private ClearableEditText pinEdit;

    // region PermissionFragment Methods

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_keypad_pass_edit_pin, container, false);
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Edits go to the draft, so pinHolder is changed only by a successful confirm, and leaving
        // the screen any other way keeps the old PIN.
        this.pinDraft = this.pinHolder.copy();

        this.pinEdit = (ClearableEditText) view.findViewById(R.id.edit_keypad_pass_pin);
        this.pinEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke replaces the draft code and re-checks its validity against the
                // holder's pass type.
                KeypadPassPinEditFragment.this.pinDraft.pinCode = s.toString();
                updateConfirmButton();
            }
        });
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();

        this.activity.setActionBarVisible(true);
        this.activity.setButtonText(R.id.bar_right_button, getString(R.string.id_lang_common_confirm));
        this.activity.setRightButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // An invalid code makes the tap do nothing; updateConfirmButton also disables the
                // button in that case.
                if (!Pass.isValidCode(pinDraft.pinCode, pinHolder.passType)) {
                    return;
                }
                pinHolder.pinCode = pinDraft.pinCode;
                activity.popFragment();
            }
        });
        // Enabled here, then set again by updateConfirmButton below once the draft text is
        // restored.
        this.activity.setViewEnabled(R.id.bar_right_button, true);
        this.activity.setBarRightVisibility(true, R.anim.slide_in_right);

        // Restoring the draft text fires the text watcher, which writes the same value back into
        // the draft.
        this.pinEdit.setText(this.pinDraft.pinCode);
        updateConfirmButton();
    }

    @Override
    public final void onPause() {
        super.onPause();

        this.activity.setBarRightVisibility(false, android.R.anim.slide_out_right);
        this.activity.setRightButtonListener(null);
    }

    // region KeypadPassPinEditFragment Methods

    final void updateConfirmButton() {
        // The confirm button's enabled state follows Pass.isValidCode for the draft code and the
        // holder's pass type.
        this.activity.setViewEnabled(R.id.bar_right_button, Pass.isValidCode(this.pinDraft.pinCode, this.pinHolder.passType));
    }

    // endregion KeypadPassPinEditFragment Methods

    // endregion PermissionFragment Methods
}
