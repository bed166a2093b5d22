/*
 * WebView client for the EULA page. It keeps every link inside the WebView instead of handing it
 * to another app.
 */
package com.pelrario.android.ninjalock.presenters.register2;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class EulaWebViewClient extends WebViewClient {

    final EulaFragment fragment;

    EulaWebViewClient(EulaFragment fragment){
        super();
        this.fragment = fragment;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
        // Returning false makes the WebView load the requested URL itself.
        return false;
    }
}
