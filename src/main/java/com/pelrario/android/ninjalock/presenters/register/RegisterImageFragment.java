/*
 * Runs the registration step where the user picks a picture for the lock being registered, then
 * moves the wizard on. The picture comes back through onActivityResult: it is downsampled into
 * dataSource.thumbnail, shown as a round avatar, and that enables the next button. Next and skip
 * both branch on the runtime type of dataSource.status. A NinjaLockV1Adapter goes straight to a
 * follow-on screen. A NinjaLock2Connection with deviceId 0 starts SaveStep: its onConnected gets a
 * cipher key from the lock, registers it with the server, writes settings and uploads the
 * thumbnail, and its stopConnection closes the session and pushes the next setup screen.
 * NinjaLockApp's active flag picks the layouts, where skip lives and which screen follows.
 */
package com.pelrario.android.ninjalock.presenters.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.StatusCode;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLock2Connection;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockV1Adapter;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.presenters.NinjaLockConnectPresenter;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.autolock.AgendaFragment;
import com.pelrario.android.ninjalock.presenters.base.setting.nl2install.StartPositionFragment;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

public final class RegisterImageFragment extends PermissionFragment {
    /**
     * Built with this fragment as host; onConnected reads host.dataSource, so dataSource must be
     * set before connect is called.
     */
    SaveStep saveAction = new SaveStep(this);
    private Button selectButton;
    private Button nextButton;
    private ImageView iconView;

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                                   final ViewGroup container, Bundle savedInstanceState) {
        // The app-wide active flag selects the layout; in active mode the layout must contain
        // button_skip, because onViewCreated looks it up without a null check.
        if (!NinjaLockApp.getInstance().active) {
            return inflater.inflate(R.layout.fragment_ninjalock_register_new_ninjalock_image, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_ns_ninjalock_register_new_ninjalock_image, container, false);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        this.selectButton = (Button) view.findViewById(R.id.button_select_ninjalock_image);
        this.nextButton = (Button) view.findViewById(R.id.button_next);
        this.iconView = (ImageView) view.findViewById(R.id.image_image_icon);
        this.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                launchImageCapture();
            }
        });
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // dataSource.status holds the connection chosen on the scan screen, and its
                // runtime type decides the path.
                if (dataSource.status instanceof NinjaLockV1Adapter) {
                    if (!NinjaLockApp.getInstance().active) {
                        LockOrientationFragment step = new LockOrientationFragment();
                        step.dataSource = dataSource;
                        activity.pushFragmentTitled(step);
                    } else {
                        AgendaFragment wizard = new AgendaFragment();
                        wizard.step = 3;
                        wizard.dataSource = dataSource;
                        activity.pushFragmentTitled(wizard);
                    }
                } else if (dataSource.status instanceof NinjaLock2Connection) {
                    // Only a device not yet saved (deviceId 0) starts connect-and-register; for
                    // any other id the tap does nothing.
                    if (dataSource.deviceId == 0) {
                        saveAction.connect();
                    }
                }
            }
        });
        // In active mode skip is a button inside the layout; otherwise it is the action bar's
        // right button, wired in onResume.
        if (NinjaLockApp.getInstance().active) {
            ((Button) view.findViewById(R.id.button_skip)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Skipping clears any chosen picture, so SaveStep uploads no image.
                    dataSource.thumbnail = null;
                    if (dataSource.status instanceof NinjaLockV1Adapter) {
                        if (!NinjaLockApp.getInstance().active) {
                            LockOrientationFragment step = new LockOrientationFragment();
                            step.dataSource = dataSource;
                            activity.pushFragmentTitled(step);
                        } else {
                            AgendaFragment wizard = new AgendaFragment();
                            wizard.step = 3;
                            wizard.dataSource = dataSource;
                            activity.pushFragmentTitled(wizard);
                        }
                    } else if (dataSource.status instanceof NinjaLock2Connection) {
                        if (dataSource.deviceId == 0) {
                            saveAction.connect();
                        }
                    }
                }
            });
        }
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.activity.setActionBarVisible(true);
        if (!NinjaLockApp.getInstance().active) {
            // Outside active mode the right bar button becomes the skip action, with the same
            // branching as the next button.
            this.activity.setButtonText(R.id.bar_right_button, getString(R.string.id_lang_common_skip));
            this.activity.setRightButtonListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    dataSource.thumbnail = null;
                    if (dataSource.status instanceof NinjaLockV1Adapter) {
                        if (!NinjaLockApp.getInstance().active) {
                            LockOrientationFragment step = new LockOrientationFragment();
                            step.dataSource = dataSource;
                            activity.pushFragmentTitled(step);
                        } else {
                            AgendaFragment wizard = new AgendaFragment();
                            wizard.step = 3;
                            wizard.dataSource = dataSource;
                            activity.pushFragmentTitled(wizard);
                        }
                    } else if (dataSource.status instanceof NinjaLock2Connection) {
                        if (dataSource.deviceId == 0) {
                            saveAction.connect();
                        }
                    }
                }
            });
            this.activity.setViewEnabled(R.id.bar_right_button, true);
            this.activity.setBarRightVisibility(true, android.R.anim.fade_in);
        } else {
            // In active mode the left bar button becomes a text-only back button that pops this
            // fragment.
            this.activity.setBarLeftImageVisibility(false, 0);
            this.activity.setButtonText(R.id.bar_left_button, "前の画面に戻る");
            this.activity.setBarLeftVisibility(true, 0);
            this.activity.setLeftButtonListener(new View.OnClickListener() {
                @Override public final void onClick(View v) {
                    activity.popFragment();
                }
            });
        }
        // Recomputed on each resume so the button matches whatever thumbnail is currently held.
        updateNextButton();
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (NinjaLockApp.getInstance().active) {
            this.activity.updateBarButtons();
        }
        // The right bar button is hidden and its listener cleared so the skip handler cannot fire
        // on the next screen.
        this.activity.setBarRightVisibility(false, android.R.anim.fade_out);
        this.activity.setRightButtonListener(null);
    }

    private void updateNextButton() {
        // Next is enabled only while a thumbnail is held, which means the image step cannot be
        // passed without a picture except through skip.
        nextButton.setEnabled(dataSource.thumbnail != null);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This runs for any requestCode or resultCode and depends only on imageUri being non-null.
        // If loading throws, thumbnail keeps its old value; if cropping throws, the new thumbnail
        // is kept but the icon is not updated.
        try {
            if (imageUri != null) {
                this.dataSource.thumbnail = AppUtils.loadSampledBitmap(imageUri);
                this.iconView.setImageBitmap(AppUtils.cropToRoundAvatar(this.dataSource.thumbnail));
            }
        } catch (Exception ignored) {
        }
        updateNextButton();
    }

    /**
     * Connection presenter for version-2 locks: onConnected does the registration while the
     * connection is up, and stopConnection decides what happens next from the returned status
     * code.
     */
    final class SaveStep extends NinjaLockConnectPresenter {
        protected SaveStep(PermissionFragment host) {
            super(host);
        }

        @Override
        protected final int onConnected() {
            // The cast holds because connect is only called from the NinjaLock2Connection
            // branches.
            NinjaLock2Connection flags = (NinjaLock2Connection) host.dataSource.status;
            // A negative firmware version looked up from the device name ends the step with
            // SERVER_REGISTERED before any key exchange or server call.
            if (NinjaLockApi.getFirmwareVersion(host.dataSource.status.device.getName()) < 0.0F) {
                return StatusCode.SERVER_REGISTERED.code;
            } else {
                StringBuffer context = new StringBuffer();
                // The lock writes the key text into the buffer; any nonzero result is passed on
                // unchanged as the status code.
                int result = flags.requestCipherKey(context, false);
                if (result != 0) {
                    return result;
                }
                Device key = NinjaLockApi.registerKey(host.dataSource.status.device.getName(), context.toString(), host.dataSource.displayName);
                // A null result from the server call is reported as a cipher-key save failure, and
                // the lock is left unmarked.
                if (key == null) {
                    return StatusCode.INITIALIZE_ERROR_SERVER_SAVE_CYPHER_KEY_FAIL.code;
                }
                // Settings are marked registered, flags set to 0xFF and applied, and the lock's
                // reply is awaited while the session is still open.
                flags.setRegistered(true);
                flags.setFlags(0xFF);
                flags.applySettings();
                flags.awaitResult();
                // The server-assigned id goes onto the connection, and the returned Device takes
                // over the live connection so later screens can keep talking to the lock.
                flags.lockId = key.deviceId;
                key.status = flags;
                if (host.dataSource.thumbnail != null) {
                    key.thumbnail = host.dataSource.thumbnail;
                    NinjaLockApi.uploadNinjaLockImage(key);
                }
                // The fragment's Device is replaced by the server's record; since host is this
                // fragment, stopConnection's host.dataSource reads this new object.
                RegisterImageFragment.this.dataSource = key;
                return StatusCode.SUCCESS.code;
            }
        }

        @Override
        protected final void stopConnection(int reason) {
            // Failure codes go to the base presenter's handling; on success the session is closed
            // here behind a progress dialog.
            if (reason != StatusCode.SUCCESS.code) {
                super.stopConnection(reason);
            } else {
                activity.showProgress(getString(R.string.id_lang_progress_doing));
                NinjaLock2Connection flags = (NinjaLock2Connection) host.dataSource.status;
                flags.closeSession();
                flags.awaitResult();
                if (host.dataSource.status != null) {
                    // The listener is detached before the worker thread stops so no callbacks
                    // reach this presenter afterwards.
                    host.dataSource.status.setConnectionListener(null);
                }
                stopThread();
                activity.dismissProgress();
            }
            if (reason == StatusCode.SUCCESS.code) {
                if (!NinjaLockApp.getInstance().active) {
                    // Outside active mode the start-position screen gets the connection's listener
                    // pointed at its task before it is pushed, so it receives events from the
                    // still-known lock.
                    StartPositionFragment setting = new StartPositionFragment();
                    setting.dataSource = host.dataSource;
                    setting.dataSource.status.setConnectionListener(setting.task);
                    activity.pushFragmentTitled(setting);
                } else {
                    // In active mode the scanner's lock list is refreshed so the newly registered
                    // lock is known, then the schedule wizard opens at step 3.
                    BleLockScanner.getInstance().refreshLockList();
                    AgendaFragment wizard = new AgendaFragment();
                    wizard.step = 3;
                    wizard.dataSource = host.dataSource;
                    activity.pushFragmentTitled(wizard);
                }
            }
        }
    }
}
