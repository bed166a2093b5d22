/*
 * Edits a pass's name on a copy. Typed text goes into draft, and the bar's confirm button is
 * enabled only while Pass.isValidName accepts the draft name. Confirming copies just the name onto
 * the shared pass and pops the screen. The caller must set pass before the view is created.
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

public final class PassNameEditFragment extends PermissionFragment {

    //region PERSISTENT FIELDS
    //----------
    // Pass store
    public GroupOptions passStore;
    // Pass being edited
    public Pass pass;
    // Draft: Editing model
    Pass draft;
    //----------
    //endregion

    //region TRANSIENT FIELDS
    //----------
    // Name
    private ClearableEditText nameEdit;
    //----------
    //endregion

    //region FRAGMENT LIFECYCLE
    //=========================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_keypad_pass_edit_name, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Update editing model (draft)
        draft = pass.copy();
        // Initial setup
        nameEdit = view.findViewById(R.id.edit_keypad_pass_name);
        // Listeners
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs for every change, including the setText call in onResume, which writes
                // the same name back.
                draft.name = s.toString();
                updateConfirmButton();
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
        activity.setButtonText(R.id.bar_right_button, getString(R.string.id_lang_common_confirm));
        activity.setRightButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is checked again at tap time. An invalid draft leaves both the pass and
                // the screen unchanged.
                if (Pass.isValidName(draft.name)) {
                    pass.name = draft.name;
                    activity.popFragment();
                }
            }
        });
        // This enables the button unconditionally; updateConfirmButton at the end of onResume then
        // sets it to match the draft.
        activity.setViewEnabled(R.id.bar_right_button, true);
        activity.setBarRightVisibility(true, R.anim.slide_in_right);
        // Setup UI
        nameEdit.setText(draft.name);
        updateConfirmButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Release listener
        activity.setBarRightVisibility(false, android.R.anim.slide_out_right);
        activity.setRightButtonListener(null);
    }
    //=========================
    //endregion

    //region HELPER METHODS
    //=====================
    void updateConfirmButton() {
        // An enabled button always matches a name that isValidName accepts at that moment.
        boolean valid = Pass.isValidName(draft.name);
        activity.setViewEnabled(R.id.bar_right_button, valid);
    }
    //=====================
    //endregion
}
