/*
 * On accepting the EULA, opens the username input screen and hands it the Contact that the EULA
 * screen created.
 */
package com.pelrario.android.ninjalock.presenters.register2;

import android.view.View;

final class EulaAcceptClickListener implements View.OnClickListener {

    final EulaFragment fragment;

    EulaAcceptClickListener(EulaFragment fragment){
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {

        UsernameInputPresenter frag = new UsernameInputPresenter();
        // The same Contact object is passed on, so the next screen fills in the registration
        // started here.
        frag.userData = fragment.registration;
        fragment.activity.pushFragmentTitled(frag);
    }
}
