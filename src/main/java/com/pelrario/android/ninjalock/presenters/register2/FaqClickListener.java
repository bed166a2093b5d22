/*
 * Opens the FAQ page from a string resource in whatever app handles ACTION_VIEW for that URL.
 */
package com.pelrario.android.ninjalock.presenters.register2;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.pelrario.android.ninjalock.R;

final class FaqClickListener implements View.OnClickListener {

    final PasscodeFragment fragment;

    FaqClickListener(PasscodeFragment fragment){
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {

        Uri faqurl = Uri.parse(this.fragment.getString(R.string.id_lang_url_faq));
        // ACTION_VIEW with an http-style Uri lets the system choose a browser. The fragment starts
        // the intent.
        Intent callIntent = new Intent(Intent.ACTION_VIEW, faqurl);
        this.fragment.startActivity(callIntent);
    }
}
