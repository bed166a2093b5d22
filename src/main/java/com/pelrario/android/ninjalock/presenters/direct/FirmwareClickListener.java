/*
 * Sends a tap on the firmware status text to a keypad or lock body update screen, and hands the
 * presenter's data source to that screen. The choice depends on the text that
 * LockPresenter.updateFirmwareStatus last set, so both classes must use the same string resource.
 */
package com.pelrario.android.ninjalock.presenters.direct;

import android.view.View;
import android.widget.Toast;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.presenters.dfu.FirmwareUpdatePresenter;
import com.pelrario.android.ninjalock.presenters.keypad.dfu.KeypadDfuFragment;

final class FirmwareClickListener implements View.OnClickListener {
    final LockPresenter presenter;

    FirmwareClickListener(LockPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        // With no status object there is nothing to update, so only a not-found toast is shown.
        if (presenter.dataSource.status == null) {
            Toast.makeText(presenter.getActivity(), presenter.getString(R.string.id_lang_ninjalock_not_found), Toast.LENGTH_LONG).show();
        }
        else {
            // This string comparison is the only signal for a keypad update. Any other text opens
            // the body update screen.
            if (presenter.firmwareFoundText.getText().toString().equals(presenter.getString(R.string.id_lang_keypad_new_firmware_found))) {
                // 画面遷移(キーパッドファームウェア更新画面)
                KeypadDfuFragment fragment = new KeypadDfuFragment();
                fragment.dataSource = presenter.dataSource;
                // Takes the first keypad, so the keypad list must not be empty whenever the keypad
                // firmware string is shown.
                fragment.lockDevice = presenter.dataSource.keypads.get(0);
                presenter.activity.pushFragmentTitled(fragment);
            }
            else {
                // 画面遷移(本体ファームウェア設定画面)
                FirmwareUpdatePresenter firmwarePresenter = new FirmwareUpdatePresenter();
                firmwarePresenter.dataSource = presenter.dataSource;
                presenter.activity.pushFragmentTitled(firmwarePresenter);
            }
        }
    }
}
