/*
 * Collects the display name during registration. The next button is enabled only while AppUtils
 * accepts the name's length. On click the page writes the name into the shared Contact and pushes
 * UserIdInputPresenter with that same Contact. The text watcher and onResume both go through
 * updateNextButton, so the button state tracks both typing and returning to the page.
 */
package com.pelrario.android.ninjalock.presenters.register2;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Space;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.Contact;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.views.ClearableEditText;
import com.pelrario.android.ninjalock.util.AppUtils;

/**
 * 氏名入力ページ
 */
public final class UsernameInputPresenter extends PermissionFragment {
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_user_register_input_username, viewGroup, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceData) {
        super.onViewCreated(view, savedInstanceData);

        nextButton = (Button) view.findViewById(R.id.button_next);
        usernameInput = (ClearableEditText) view.findViewById(R.id.edittext_username);
        anchorView = nextButton;
        spacer = (Space) view.findViewById(R.id.topspace);

        usernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateNextButton();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is checked again here rather than relying on the button's enabled
                // state.
                if (validateInput()) {
                    //ユーザーの入力情報をユーザーの登録データに反映
                    userData.displayName = usernameInput.getText().toString();

                    // The next page receives the same Contact, so the name set just above travels
                    // with it.
                    UserIdInputPresenter presenter = new UserIdInputPresenter();
                    presenter.userData = userData;
                    activity.pushFragmentTitled(presenter);
                }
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
        activity.setBarLeftImageVisibility(true, 0);

        updateNextButton();
    }

    void updateNextButton() {
        // On every text change the button follows AppUtils.isValidNameLength alone; no dialog is
        // shown while typing.
        nextButton.setEnabled(validateInput());
    }

    boolean validateInput() {
        return AppUtils.isValidNameLength(usernameInput.getText().toString());
    }

    /**
     * Must be set before the user clicks next, since the click writes displayName into it.
     */
    public Contact userData;

    ClearableEditText usernameInput;
    private Button nextButton;
}
