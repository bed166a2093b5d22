/*
 * Hosts the login flow: it shows a LoginFragment and passes it the auto-login error code that
 * SplashActivity puts in the intent.
 */
package com.pelrario.android.ninjalock.presenters.activities;

import android.os.Bundle;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.presenters.base.LoginFragment;

public class LoginNavigationActivity extends NavigationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        attachLayoutListener();
        LoginFragment loginFragment = new LoginFragment();
        // Defaults to 0 when the extra is absent, which is also what SplashActivity sends when no
        // error was recorded.
        loginFragment.pendingErrorCode = getIntent().getIntExtra("autoLoginErrorCode", 0);
        pushFragmentTitled(loginFragment);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
