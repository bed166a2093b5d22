/*
 * When the user confirms the phone notice, opens the dialer with a fixed number through the
 * passcode fragment.
 */
package com.pelrario.android.ninjalock.presenters.register2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class TelDialConfirmListener implements DialogInterface.OnClickListener {
    final TelPasscodeClickListener parent;

    TelDialConfirmListener(TelPasscodeClickListener parent) {
        super();
        this.parent = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Uri number = Uri.parse("tel:+81-50-0000-0000");
        // ACTION_DIAL only opens the dialer with the number filled in. The user still has to place
        // the call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
        this.parent.fragment.startActivity(callIntent);
    }
}
