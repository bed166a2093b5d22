/*
 * Shows the EULA in a WebView, with accept and decline buttons wired to their own listener
 * classes. Each time the view is created, a new Contact is made for the registration flow that
 * accepting continues. onResume hides the action bar, installs a back interceptor that behaves
 * like decline, and reloads the EULA page. onPause removes the interceptor.
 */
package com.pelrario.android.ninjalock.presenters.register2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.Contact;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.activities.LoginNavigationActivity;
import com.pelrario.android.ninjalock.presenters.activities.NavigationActivity;

public final class EulaFragment extends PermissionFragment {
    private WebView eulaWebView;
    private Button acceptButton;
    private Button declineButton;
    public Contact registration;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_register_eula, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new Contact is created whenever the view is created. A recreated view therefore starts
        // with empty registration data.
        this.registration = new Contact();

        this.eulaWebView = view.findViewById(R.id.webview);

        this.acceptButton = view.findViewById(R.id.button_eula_accept);
        this.declineButton = view.findViewById(R.id.button_eula_decline);

        this.acceptButton.setOnClickListener(new EulaAcceptClickListener(this));
        this.declineButton.setOnClickListener(new EulaDeclineClickListener(this));

        // The client keeps link navigation inside this WebView.
        this.eulaWebView.setWebViewClient(new EulaWebViewClient(this));
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();

        this.activity.setActionBarVisible(false);
        // This starts the login activity and finishes this one, then returns false, so the
        // activity does not pop a screen as well.
        this.activity.backInterceptor = new NavigationActivity.BackInterceptor() {
            @Override
            public final boolean shouldPopOnBack() {
                // アクティビティ終了
                Intent intent = new Intent(EulaFragment.this.getActivity(), LoginNavigationActivity.class);
                EulaFragment.this.startActivity(intent);
                EulaFragment.this.activity.finish();
                return false;
            }
        };

        // clearCache(true) also drops cached files on disk, so every resume loads the EULA page
        // fresh.
        this.eulaWebView.clearCache(true);

        // The URL comes from a string resource and is loaded on every resume.
        String url = getString(R.string.id_lang_url_eula_android);
        this.eulaWebView.loadUrl(url);
    }

    @Override
    public final void onPause() {
        super.onPause();

        // The interceptor is cleared so the next screen does not inherit the decline-on-back
        // behaviour.
        this.activity.backInterceptor = null;
    }
}
