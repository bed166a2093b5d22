/*
 * First step of lock registration: it watches the BLE scanner for a nearby lock that can be
 * registered and hands the chosen one to the naming step. A HandlerThread is created in onResume
 * and quit in onPause, so startScan is only valid between them. Each scan disables next, waits one
 * second on the scan thread, and then calls pickNearestLock. A hit enables next at once on the UI
 * thread. A miss waits five more seconds, then offers a rescan with a message chosen by how many
 * locks are nearby. Tapping next picks again and asks for confirmation before building a new
 * Device for RegisterNameFragment.
 */
package com.pelrario.android.ninjalock.presenters.register;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLock2Connection;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockConnection;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockV1Adapter;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.data.network.device.LockConfig;
import com.pelrario.android.ninjalock.data.network.device.TimerConfig;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;

public final class ScanNinjaLockFragment extends PermissionFragment {
    /**
     * Recreated on every resume; scanHandler posts to this thread's looper so scanner queries stay
     * off the UI thread.
     */
    HandlerThread scanThread;
    Handler scanHandler;
    private Button nextButton, howtoButton;
    private TextView statusText;

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                                   final ViewGroup container, Bundle savedInstanceState) {
        if (!NinjaLockApp.getInstance().active) {
            return inflater.inflate(R.layout.fragment_ninjalock_register_new_ninjalock_install_check, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_ns_ninjalock_register_new_ninjalock_install_check, container, false);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        this.statusText = (TextView) view.findViewById(R.id.text_scan_status);
        this.nextButton = (Button) view.findViewById(R.id.button_next);
        this.howtoButton = (Button) view.findViewById(R.id.button_howto_install);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The nearest lock is picked again at tap time rather than reusing the scan
                // result, so the lock confirmed can differ from the one that enabled the button.
                // If none is found, or it has no device, another scan starts.
                NinjaLockConnection connection = BleLockScanner.getInstance().pickNearestLock();
                if ((connection != null) && (connection.device != null)) {
                    activity.showOkCancelDialog(getString(R.string.id_lang_common_confirmation),
                            String.format(getString(R.string.id_lang_confirm_register_ninjalock_fmt), connection.device.getName()),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    Device device = new Device();
                                    device.status = connection;
                                    // Version and settings follow the connection type: V1 gets a
                                    // LockConfig with a 90-degree turn angle, and version 2 gets a
                                    // TimerConfig plus the newRegistration flag. Any other type
                                    // leaves both unset.
                                    if (connection instanceof NinjaLockV1Adapter) {
                                        device.version = 1;
                                        device.settings = new LockConfig();
                                        ((LockConfig)device.settings).turnAngle = LockConfig.TurnAngle.Deg90;
                                    } else if (connection instanceof NinjaLock2Connection) {
                                        device.version = 2;
                                        device.settings = new TimerConfig();
                                        ((NinjaLock2Connection)connection).newRegistration = true;
                                    }
                                    RegisterNameFragment step = new RegisterNameFragment();
                                    step.dataSource = device;
                                    activity.pushFragmentTitled(step);
                                }
                            }, true, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // Declining the confirmation starts a fresh scan instead of
                                    // returning to the found state.
                                    startScan();
                                }
                            });
                } else {
                    startScan();
                }
            }
        });
        // The install-help button is always hidden on this screen.
        howtoButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // In active mode the left bar button pops back, and the right one ends the whole activity
        // with RESULT_CANCELED.
        if (NinjaLockApp.getInstance().active) {
            this.activity.setBarLeftImageVisibility(false, 0);
            this.activity.setButtonText(R.id.bar_left_button, "前の画面に戻る");
            this.activity.setBarLeftVisibility(true, 0);
            this.activity.setLeftButtonListener(new View.OnClickListener() {
                @Override public final void onClick(View v) {
                    activity.popFragment();
                }
            });
            this.activity.setBarRightVisibility(true, 0);
            this.activity.setButtonText(R.id.bar_right_button, "NinjaStationに戻る");
            this.activity.setRightButtonListener(new View.OnClickListener() {
                @Override public final void onClick(View v) {
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finish();
                }
            });
        }
        // A new thread is needed on every resume because onPause quits the previous one, and a
        // quit looper cannot be restarted.
        scanThread = new HandlerThread("ScanNewNinjaLockThread");
        scanThread.start();
        this.scanHandler = new Handler(scanThread.getLooper());
        this.activity.setActionBarVisible(true);
        startScan();
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (NinjaLockApp.getInstance().active) {
            this.activity.updateBarButtons();
        }
        // Delayed scans still queued are dropped before the looper quits.
        this.scanHandler.removeCallbacksAndMessages(null);
        this.scanThread.quit();
    }

    final void startScan() {
        // Next stays disabled for the whole scan so a tap cannot run while a pass is pending.
        this.nextButton.setEnabled(false);
        this.statusText.setText(R.string.id_lang_scanning_new_ninjalock);
        // Posted with a 1000 ms delay to the scan thread, so pickNearestLock runs off the UI
        // thread.
        this.scanHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                NinjaLockConnection newLock = BleLockScanner.getInstance().pickNearestLock();
                if (newLock != null) {
                    // View changes are posted back to the UI thread through the button's own
                    // queue.
                    nextButton.post(new Runnable() {
                        @Override
                        public final void run() {
                            ScanNinjaLockFragment.this.nextButton.setText(R.string.id_lang_common_next);
                            ScanNinjaLockFragment.this.statusText.setText(R.string.id_lang_found_new_ninjalock);
                            ScanNinjaLockFragment.this.nextButton.setEnabled(true);
                        }
                    });
                } else {
                    int found = BleLockScanner.getInstance().countNearbyLocks();
                    // This tells "nothing nearby" apart from "only already-registered locks
                    // nearby". For example, a count of 2 with no pickable lock shows the
                    // registered-only message, and a count of 0 shows not-found.
                    final int messageRes = (found > 0) ? R.string.id_lang_found_only_registerd_ninjalock : R.string.id_lang_ninjalock_not_found;
                    // The extra 5000 ms means a failed pass leaves the button disabled for about
                    // six seconds after startScan before a rescan is offered.
                    nextButton.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            ScanNinjaLockFragment.this.nextButton.setText(R.string.id_lang_do_rescan);
                            ScanNinjaLockFragment.this.statusText.setText(messageRes);
                            ScanNinjaLockFragment.this.nextButton.setEnabled(true);
                        }
                    }, 5000);
                }
            }
        }, 1000);
    }
}
