/*
 * On declining the EULA, starts the login activity and finishes the registration activity.
 */
package com.pelrario.android.ninjalock.presenters.register2;

import android.content.Intent;
import android.view.View;

import com.pelrario.android.ninjalock.presenters.activities.LoginNavigationActivity;

final class EulaDeclineClickListener implements View.OnClickListener {

    final EulaFragment fragment;

    EulaDeclineClickListener(EulaFragment fragment){
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {

        // アクティビティ終了
        Intent intent = new Intent(fragment.getActivity(), LoginNavigationActivity.class);
        // The login activity is started before finish(), so the app has a new screen to show when
        // this activity ends.
        fragment.startActivity(intent);
        fragment.activity.finish();
    }
}
