/*
 * Offers two confirmed actions on a lock: resetting it and removing it with
 * NinjaLockApi.deleteNinjaLock, or deleting the current user with NinjaLockApi.deleteUser. The
 * reset goes through UnregisterPresenter. That presenter asks the lock's status object to reset,
 * then on success calls the delete API and clears the device's double-key preference before
 * leaving the screen. Deleting the user first disconnects the status object and then calls the API
 * off the UI thread. dataSource must be set before either button is tapped.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.StatusCode;
import com.pelrario.android.ninjalock.presenters.NinjaLockConnectPresenter;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.AppPreferences;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

public final class UnregisterFragment extends PermissionFragment {
    public SettingTopFragment parentPresenter;
    public UnregisterPresenter unregisterTask;

    private Button initButton;
    private Button deleteAuthButton;

    public UnregisterFragment() {
        super();
        // The presenter is bound to this fragment, and its onConnected and stopConnection read
        // this fragment's dataSource and activity.
        unregisterTask = new UnregisterPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_unregister, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initButton = (Button) view.findViewById(R.id.button_init_ninjalock);
        deleteAuthButton = (Button) view.findViewById(R.id.button_delete_ninjalock_auth);

        initButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A lock with any paired keypad is refused before the confirmation dialog is
                // shown.
                if (dataSource.keypads.size() > 0) {
                    activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_init_ninjalock_error_keypad_paired);
                    return;
                }

                String title = getString(R.string.id_lang_common_confirmation);
                String message = String.format(getString(R.string.id_lang_init_ninjalock_confirm), dataSource.displayName);
                DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null status means there is no connection object to reset through, so
                        // the connect-failed message is shown instead of starting the presenter.
                        if (dataSource.status != null) {
                            unregisterTask.connect();
                        }
                        else {
                            activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_ninjalock_connect_failed_suggest_retry);
                        }
                    }
                };
                activity.showOkCancelDialog(title, message, onOk, true, null);
            }
        });

        deleteAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.id_lang_common_confirmation);
                String message = getString(R.string.id_lang_user_delete_confirmation);
                // The first placeholder takes the signed-in connection's display name and the
                // second the lock's display name, so the message template must keep that order.
                message = String.format(message, NinjaLockApp.getInstance().connection.displayName, dataSource.displayName);
                DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dataSource.status != null) {
                            // The listener is cleared before disconnect so the disconnect does not
                            // call back into a connection listener while the user is being
                            // deleted.
                            dataSource.status.setConnectionListener(null);
                            dataSource.status.disconnect();
                        }
                        // This API call runs on a thread of its own, as the lock's delete in
                        // stopConnection does, and its result code is checked directly: 0 means
                        // success, USER_LAST_OWNER means the last owner cannot remove itself.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int rs = NinjaLockApi.deleteUser(NinjaLockApp.getInstance().connection.id, dataSource);
                                if (rs == 0) {
                                    // On success the stored last key id is reset to -1 and the
                                    // activity pops to its root.
                                    AppPreferences.setLastKeyId(-1);
                                    activity.popToRootIfNeeded();
                                }
                                else if (rs == NinjaLockApi.ApiErrorCode.USER_LAST_OWNER.code) {
                                    activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_cannot_delete_last_owner);
                                }
                                else {
                                    activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_modify_userinfo_failed);
                                }
                            }
                        }).start();
                    }
                };
                activity.showOkCancelDialog(title, message, onOk, true, null);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    final class UnregisterPresenter extends NinjaLockConnectPresenter {
        protected UnregisterPresenter(PermissionFragment fragment) {
            super(fragment);
        }

        @Override
        protected int onConnected() {
            // A false from resetLock maps to BT_FAIL, which skips the deletion in stopConnection.
            if (UnregisterFragment.this.dataSource.status.resetLock())
                return StatusCode.SUCCESS.code;
            else
                return StatusCode.BT_FAIL.code;
        }

        @Override
        protected void stopConnection(int statusCode) {
            // The superclass handling runs first; only SUCCESS, meaning the reset worked, goes on
            // to NinjaLockApi.deleteNinjaLock.
            super.stopConnection(statusCode);
            if (statusCode == StatusCode.SUCCESS.code) {
                boolean rs = NinjaLockApi.deleteNinjaLock(UnregisterFragment.this.dataSource);
                if (rs) {
                    // The double-key setting stored for this device id is switched off once the
                    // delete call returns true.
                    AppPreferences.setDoubleKeyEnabled(UnregisterFragment.this.dataSource.deviceId, false);
                    // When the app's active flag is set, the whole activity finishes with
                    // RESULT_OK for its caller; otherwise the navigation stack is popped to its
                    // root.
                    if (NinjaLockApp.getInstance().active) {
                        UnregisterFragment.this.activity.setResult(Activity.RESULT_OK);
                        UnregisterFragment.this.activity.finish();
                    }
                    else {
                        UnregisterFragment.this.activity.popToRootIfNeeded();
                    }
                }
                else {
                    UnregisterFragment.this.activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_ninjalock_unregister_failed);
                }
            }
        }
    }
}
