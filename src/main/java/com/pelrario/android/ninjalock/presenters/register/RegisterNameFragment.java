/*
 * Collects a display name for the lock being registered. Next is enabled only while the field has
 * text; this is re-checked after every edit and on every resume. Tapping next stores the text in
 * dataSource.displayName, which the image step later sends to the server when registering, and
 * pushes RegisterImageFragment with the same Device. In active mode the field is prefilled from
 * the app's lastMessage.
 */
package com.pelrario.android.ninjalock.presenters.register;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.views.ClearableEditText;

public final class RegisterNameFragment extends PermissionFragment {
    /**
     * Package-visible so the watcher and click listener can read it.
     */
    ClearableEditText nameField;
    private Button nextButton;

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                                   final ViewGroup container, Bundle savedInstanceState) {
        if (!NinjaLockApp.getInstance().active) {
            return inflater.inflate(R.layout.fragment_ninjalock_register_new_ninjalock_name, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_ns_ninjalock_register_new_ninjalock_name, container, false);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        this.nextButton = (Button) view.findViewById(R.id.button_next);
        this.nameField = (ClearableEditText) view.findViewById(R.id.edittext_ninjalock_name);
        this.nameField.addTextChangedListener(new TextWatcher() {
            @Override public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override public final void afterTextChanged(Editable s) {
                // Every edit, including programmatic setText, re-evaluates the next button.
                updateNextButton();
            }
        });
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The name is read at tap time; the same Device object travels on to the image
                // step.
                dataSource.displayName = nameField.getText().toString();
                RegisterImageFragment step = new RegisterImageFragment();
                step.dataSource = dataSource;
                activity.pushFragmentTitled(step);
            }
        });
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (NinjaLockApp.getInstance().active) {
            // This runs on each resume, so in active mode any name typed before leaving the screen
            // is replaced by lastMessage.
            this.nameField.setText(NinjaLockApp.getInstance().lastMessage);
        }
        this.activity.setActionBarVisible(true);
        updateNextButton();
    }

    final void updateNextButton() {
        // Whitespace counts as text: a field holding only spaces still enables next.
        this.nextButton.setEnabled(nameField.getText().length() > 0);
    }
}
