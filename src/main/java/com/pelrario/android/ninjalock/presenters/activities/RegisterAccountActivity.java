/*
 * Hosts account registration, which starts from an EulaFragment shown as the first screen once the
 * layout is set and its listener attached.
 */
package com.pelrario.android.ninjalock.presenters.activities;

import android.os.Bundle;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.presenters.register2.EulaFragment;

public class RegisterAccountActivity extends NavigationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_account);
        attachLayoutListener();
        pushFragmentTitled(new EulaFragment());
    }

}
