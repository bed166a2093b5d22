/*
 * Shows the installation guide as a web page in a WebView that navigates only to URLs with a fixed
 * prefix. While the app is active, onResume sets up a bar button that ends the guide by pushing
 * the agenda at step 2 and checks the location permission. Once the permission is granted, the BLE
 * scan is restarted.
 */
package com.pelrario.android.ninjalock.presenters.autolock;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;

/**
 * 取り付け方法ガイド(WebView表示)
 */
public final class InstallGuideFragment extends PermissionFragment {

    /**
     * Kept so that onResume can load the guide page on every resume.
     */
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nl2_how_to_instal, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ガイド表示
        webView = (WebView) view.findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Any URL without the fixed prefix is stopped, and returning true cancels that
                // navigation. Returning false lets the WebView load the page in place.
                if (!url.startsWith("https://teachme.jp")) {
                    webView.stopLoading();
                    return true;
                }
                return false;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // バーの表示
        if (NinjaLockApp.getInstance().active) {
            activity.setBarLeftImageVisibility(false, 0);
            activity.setBarRightImageVisibility(false, 0);
            activity.setActionBarVisible(true);
            activity.setBarRightVisibility(true, 0);
            activity.setButtonText(R.id.bar_right_button, "ガイドを終了する");
            activity.setRightButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new AgendaFragment at step 2 is pushed rather than popping back, so the
                    // second section is shown as current.
                    AgendaFragment fragment = new AgendaFragment();
                    fragment.step = 2;
                    activity.pushFragmentTitled(fragment);
                }
            });
            checkLocationPermission();
        }
        activity.setActionBarVisible(true);

        // ガイド表示
        webView.loadUrl("https://teachme.jp/contents/2730782/embed?fs=1");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked. Stopping the scan before starting it makes the scan
        // run again now that permission exists.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 許可されたらスキャンをやり直す
            BleLockScanner.getInstance().stopScanning();
            BleLockScanner.getInstance().startScanning();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (NinjaLockApp.getInstance().active) {
            // Undoes the bar changes made in onResume, but only in active mode, which is the only
            // mode that makes them.
            activity.setActionBarVisible(false);
            activity.setRightButtonListener(null);
            activity.setBarLeftImageVisibility(true, 0);
            activity.updateBarButtons();
        }
    }
}
