/*
 * Runs the reinitialization flow for a NinjaLock2 connection as a three-step state machine:
 * INITIAL, then REINITIALIZED, then TURN_CHECK. A background reconnect loop keeps the link up. The
 * first successful connect reads a cipher key and re-registers it with the server. In the later
 * steps the user sends unlock, lock or turn commands and confirms in a dialog whether the lock
 * actually moved. Each outcome goes through handleResult, which advances `state` on a worker
 * thread, uploads an operation log and updates the buttons on the UI thread. The connection
 * listener and the reconnect loop are detached before every deliberate final disconnect.
 */
package com.pelrario.android.ninjalock.presenters.direct;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.StatusCode;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLock2Connection;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.LockStatus;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockConnection;
import com.pelrario.android.ninjalock.data.network.device.LockSettings;
import com.pelrario.android.ninjalock.data.network.device.OperationLog;
import com.pelrario.android.ninjalock.presenters.activities.NavigationActivity;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.base.setting.nl2install.StartPositionFragment;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.NinjaLockApi;
import com.pelrario.customcontrols.Button.RippleButton;

/**
 * The fragment registers itself as the connection listener of dataSource.status, and several
 * methods cast that object to NinjaLock2Connection, so it must be one.
 */
public final class PresenterRequest extends PermissionFragment implements NinjaLockConnection.ConnectionListener {
    /**
     * The only values `state` takes. The shown code moves forward only, from INITIAL to
     * REINITIALIZED to TURN_CHECK, and onActivityCreated resets it to INITIAL.
     */
    static final class State {
        public static final int INITIAL = 1;
        public static final int REINITIALIZED = 2;
        public static final int TURN_CHECK = 3;
    }

    /**
     * handleResult posts each step here, so state transitions run one at a time and off the UI
     * thread.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;
    /**
     * Runs the self-rescheduling connect and poll loop of connectWithRetry, separate from the
     * worker so a slow connect does not delay result handling.
     */
    private HandlerThread reconnectThread;
    private Handler reconnectHandler;
    /**
     * Read by the click handlers, updateButtons, onConnectSucceeded and handleResult. Written in
     * onActivityCreated and on the worker thread.
     */
    int state;
    private boolean retryable;
    /**
     * Counts consecutive failed connects in connectWithRetry. It is reset to 0 on a successful
     * connect and after giving up.
     */
    private int reconnectAttempts;
    private boolean awaitingResult;
    private boolean reinitSucceeded;
    /**
     * The user's answer in the last confirmation dialog: true for "moved as expected", false
     * otherwise.
     */
    boolean confirmed;

    private TextView descriptionView;
    private LinearLayout openButtonLayout;
    RippleButton openButton;
    private TextView openButtonText;
    private LinearLayout closeButtonLayout;
    RippleButton closeButton;
    private TextView closeButtonText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both threads start in onCreate, so their handlers exist before onResume calls
        // connectWithRetry. onDestroy quits them.
        workerThread = new HandlerThread("NL2ReinitializeFragment thread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        reconnectThread = new HandlerThread("NL2ReinitializeFragment reconnect thread");
        reconnectThread.start();
        reconnectHandler = new Handler(reconnectThread.getLooper());
    }

    @Override
    public void onDestroy() {
        try {
            // Pending runnables are removed before quitting, so no queued step runs after
            // destruction. Any exception is swallowed so that super.onDestroy is always reached.
            workerHandler.removeCallbacksAndMessages(null);
            workerThread.quit();

            reconnectHandler.removeCallbacksAndMessages(null);
            reconnectThread.quit();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nl2_reinitialize, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        descriptionView = view.findViewById(R.id.text_view_reinitialize_description);

        openButtonLayout = view.findViewById(R.id.open_button_layout);
        openButton = view.findViewById(R.id.open_button);
        openButtonText = view.findViewById(R.id.open_button_text);

        closeButtonLayout = view.findViewById(R.id.close_button_layout);
        closeButton = view.findViewById(R.id.close_button);
        closeButtonText = view.findViewById(R.id.close_button_text);
        // The open button acts only in REINITIALIZED (unlock) and TURN_CHECK (turn). In INITIAL it
        // does nothing, and onActivityCreated has disabled it anyway.
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                switch (state) {
                    case State.REINITIALIZED:
                        openButton.onClick(view);
                        // Both buttons stay disabled until handleResult reaches a new state and
                        // re-enables them, so a second command cannot be sent while the first is
                        // being confirmed.
                        openButton.setEnabled(false);
                        closeButton.setEnabled(false);
                        // No reply from the lock is read here. The user's answer in the dialog
                        // below alone decides the status passed to handleResult.
                        dataSource.status.unlock();
                        // The dialog appears 3000 ms after the command was sent. "Yes" passes
                        // SUCCESS; "no" passes the unlock-failed error code.
                        openButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.showConfirmDialogRes(
                                        R.string.id_lang_common_confirmation,
                                        R.string.id_lang_nl2_reinitialize_confirm_unlock,
                                        R.string.id_lang_nl2_reinitialize_confirm_result_unlock_success,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                confirmed = true;
                                                handleResult(StatusCode.SUCCESS.code);
                                            }
                                        }, true, R.string.id_lang_nl2_reinitialize_confirm_result_unlock_failed,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                confirmed = false;
                                                handleResult(StatusCode.REINITIALIZE_CONFIRM_ERROR_UNLOCK_FAILED.code);
                                            }
                                        }
                                );
                            }
                        }, 3000);
                        break;
                    case State.TURN_CHECK:
                        openButton.onClick(view);
                        openButton.setEnabled(false);
                        closeButton.setEnabled(false);
                        // Sends the opposite of the stored turn mode. LEFT becomes RIGHT, and any
                        // other value becomes LEFT.
                        if (dataSource.settings.turnMode == LockSettings.TurnMode.LEFT) {
                            ((NinjaLock2Connection) dataSource.status).setTurnMode(LockSettings.TurnMode.RIGHT);
                        } else {
                            ((NinjaLock2Connection) dataSource.status).setTurnMode(LockSettings.TurnMode.LEFT);
                        }
                        // Same confirmation as the REINITIALIZED case. In TURN_CHECK, SUCCESS
                        // pushes StartPositionFragment and any other code ends the flow with an
                        // error dialog.
                        openButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.showConfirmDialogRes(
                                        R.string.id_lang_common_confirmation,
                                        R.string.id_lang_nl2_reinitialize_confirm_unlock,
                                        R.string.id_lang_nl2_reinitialize_confirm_result_unlock_success,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                confirmed = true;
                                                handleResult(StatusCode.SUCCESS.code);
                                            }
                                        }, true,
                                        R.string.id_lang_nl2_reinitialize_confirm_result_unlock_failed,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                confirmed = false;
                                                handleResult(StatusCode.REINITIALIZE_CONFIRM_ERROR_UNLOCK_FAILED.code);
                                            }
                                        }
                                );
                            }
                        }, 3000);
                        break;
                    case State.INITIAL:
                        break;
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The close button acts only in REINITIALIZED. In TURN_CHECK, updateButtons hides
                // its layout.
                switch (state) {
                    case State.REINITIALIZED:
                        closeButton.onClick(view);
                        openButton.setEnabled(false);
                        closeButton.setEnabled(false);
                        // Sends lock. The result reaches handleResult as SUCCESS or the
                        // lock-failed code, depending on the user's answer 3000 ms later.
                        dataSource.status.lock();
                        openButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.showConfirmDialogRes(
                                        R.string.id_lang_common_confirmation,
                                        R.string.id_lang_nl2_reinitialize_confirm_lock,
                                        R.string.id_lang_nl2_reinitialize_confirm_result_lock_success,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                confirmed = true;
                                                handleResult(StatusCode.SUCCESS.code);
                                            }
                                        }, true, R.string.id_lang_nl2_reinitialize_confirm_result_lock_failed,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                confirmed = false;
                                                handleResult(StatusCode.REINITIALIZE_CONFIRM_ERROR_LOCK_FAILED.code);
                                            }
                                        }
                                );
                            }
                        }, 3000);
                        break;
                    case State.TURN_CHECK:
                    case State.INITIAL:
                        break;
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every time the activity is created the flow restarts at INITIAL, with the attempt
        // counter cleared and both buttons disabled.
        state = State.INITIAL;
        retryable = false;
        reconnectAttempts = 0;
        openButton.setEnabled(false);
        closeButton.setEnabled(false);

        final NinjaLock2Connection connection = (NinjaLock2Connection) dataSource.status;
        // The flag stays true until handleResult's INITIAL success sets it back to false.
        connection.reinitializing = true;
        // An existing link is dropped, and the calling thread sleeps 2000 ms, so the connect
        // started in onResume begins from a disconnected state.
        if (connection.isConnected()) {
            connection.disconnect();
            AppUtils.sleepQuietly(2000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.updateBarButtons();
        activity.setActionBarVisible(true);
        // Hide bar icon.
        activity.setBarLeftImageVisibility(false, 0);

        // Initialize back intercepter;
        // nothing to do.
        activity.backInterceptor = new NavigationActivity.BackInterceptor() {
            @Override
            public boolean shouldPopOnBack() {
                return false;
            }
        };
        // Update button state.
        updateButtons();

        // Start connecting.
        connectWithRetry();
    }

    /**
     * Starts or restarts the loop. Earlier pending runs are removed first, so only one chain of
     * this runnable is ever scheduled.
     */
    final void connectWithRetry() {
        reconnectHandler.removeCallbacksAndMessages(null);
        reconnectHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Connection state check.
                    boolean connected = dataSource.status.isConnected();
                    boolean previous;

                    // Reconnect if disconnected.
                    if (!connected) {
                        previous = reinitSucceeded;
                        activity.showProgress(getString(R.string.id_lang_progress_connecting));
                        // The listener is attached before connect, so a successful connect reaches
                        // onConnectSucceeded and, in INITIAL, starts the key step.
                        dataSource.status.setConnectionListener(PresenterRequest.this);
                        connected = dataSource.status.connect();
                    }
                    if (!connected) {
                        // Retry if upper limit not satisfied.
                        ++reconnectAttempts;
                        if (reconnectAttempts < 5) {
                            reconnectHandler.postDelayed(this, 1000);
                            return;
                        }
                        // Connect failed.
                        activity.dismissProgress();
                        // Clearing the count gives a retry from the dialog a fresh set of five
                        // attempts.
                        reconnectAttempts = 0;
                        // Next step of reconnection flow.
                        activity.dismissProgress();
                        // Both dialogs restart the loop on retry. The other branch also pops to
                        // the root screen on cancel.
                        if (retryable) {
                            activity.showConfirmDialogRes(
                                    R.string.id_lang_common_error,
                                    R.string.id_lang_ninjalock_connect_failed_suggest_retry,
                                    R.string.id_lang_common_retry,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            connectWithRetry();
                                        }
                                    }, false, R.string.id_lang_common_cancel, null
                            );
                        } else {
                            activity.showConfirmDialogRes(
                                    R.string.id_lang_common_error,
                                    R.string.id_lang_ninjalock_connect_failed_suggest_retry,
                                    R.string.id_lang_common_retry,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            connectWithRetry();
                                        }
                                    }, true, R.string.id_lang_common_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.popToRootIfNeeded();
                                        }
                                    }
                            );
                        }
                        return;
                    }
                    // Reset reconnection flow if now connected.
                    reconnectAttempts = 0;
                    activity.dismissProgress();
                    reconnectHandler.postDelayed(this, 2000);
                } catch (Exception e) {
                    // After Guard.reset, the same runnable is rescheduled, so an exception inside
                    // a check does not end the polling.
                    Guard.reset();
                    if (reconnectHandler != null) {
                        reconnectHandler.postDelayed(this, 2000);
                    }
                }
            }
        });
    }

    /**
     * Stops the connect and poll loop. onPause calls it, and so does every final disconnect,
     * before that disconnect happens.
     */
    private void cancelReconnect() {
        reconnectHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Display bar icon again.
        activity.setBarLeftImageVisibility(true, 0);
        // Release back intercepter.
        activity.backInterceptor = null;

        // Polling stops while the fragment is paused. onResume starts it again through
        // connectWithRetry.
        cancelReconnect();
    }

    /**
     * Touches views, so it must run on the UI thread. onResume calls it directly, and the worker
     * calls it through runOnUiThread.
     */
    final void updateButtons() {
        switch (state) {
        case State.INITIAL:
            descriptionView.setText(R.string.id_lang_nl2_reinitialize_description);
            openButtonLayout.setVisibility(View.VISIBLE);
            closeButtonLayout.setVisibility(View.VISIBLE);
            break;
        case State.REINITIALIZED:
            descriptionView.setText(R.string.id_lang_nl2_reinitialize_description);
            openButtonLayout.setVisibility(View.VISIBLE);
            closeButtonLayout.setVisibility(View.VISIBLE);
            break;
        case State.TURN_CHECK:
            descriptionView.setText(R.string.id_lang_nl2_reinitialize_description2);
            openButtonLayout.setVisibility(View.VISIBLE);
            closeButtonLayout.setVisibility(View.GONE);
            break;
        }
    }

    @Override
    public void onConnectSucceeded(NinjaLockConnection connection) {
        // Each successful connect dismisses the progress dialog, including the reconnect after the
        // INITIAL step's own disconnect.
        activity.dismissProgress();

        // Only in INITIAL does a connect mean the key step can run. The cypher key is read and
        // the identifier is re-registered with the server. Connects in later states only
        // dismiss the progress dialog.
        if (state == State.INITIAL) {
            activity.showProgress(getString(R.string.id_lang_progress_doing));

            final NinjaLock2Connection connection2 = (NinjaLock2Connection) dataSource.status;
            final StringBuffer cypherKeyBuffer = new StringBuffer();
            // Fills cypherKeyBuffer from the lock. Any nonzero return is passed unchanged to
            // handleResult as the failure status.
            final int readResult = connection2.requestCipherKey(cypherKeyBuffer, true);
            if (readResult != 0) {
                handleResult(readResult);
                return;
            }
            // The key just read is registered on the server under dataSource.deviceId. A false
            // return maps to the server-save error code.
            if (!NinjaLockApi.changeIdentifier(dataSource.deviceId, cypherKeyBuffer.toString())) {
                handleResult(com.pelrario.android.ninjalock.StatusCode.INITIALIZE_ERROR_SERVER_SAVE_CYPHER_KEY_FAIL.code);
                return;
            }
            handleResult(com.pelrario.android.ninjalock.StatusCode.SUCCESS.code);
        }
    }

    /**
     * {@inheritDoc} <br>
     * Not used.
     */
    @Override
    public void onConnectFailed(NinjaLockConnection connection) {
    }

    /**
     * {@inheritDoc} <br>
     * Not used.
     */
    @Override
    public void onMtuChanged(NinjaLockConnection connection, int mtuSize) {
    }

    /**
     * {@inheritDoc} <br>
     * Not used.
     */
    @Override
    public void onAuthFailed(NinjaLockConnection connection) {
    }

    /**
     * {@inheritDoc} <br>
     * Not used.
     */
    @Override
    public void onStatusChanged(NinjaLockConnection connection, LockStatus status) {
    }

    /**
     * {@inheritDoc} <br>
     * Not used.
     */
    @Override
    public void onLinkLost(NinjaLockConnection connection, boolean status) {
    }

    // Handles the result of the current reinitialization step on the worker thread.
    private void handleResult(final int status) {
        // The progress dialog is dismissed on the caller's thread. The transition itself is queued
        // on the worker, which switches on `state` as it is when the runnable runs.
        activity.dismissProgress();

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                case State.INITIAL: {
                    // A nonzero status in INITIAL detaches this listener before disconnecting.
                    // Without that, onConnectSucceeded would fire again and retry the key read.
                    if (status != com.pelrario.android.ninjalock.StatusCode.SUCCESS.code) {
                        dataSource.status.setConnectionListener(null);
                        dataSource.status.disconnect();

                        // Logs the failure with the BLE name and status. The dialog's message
                        // includes the status code, and its OK button pops to the root screen.
                        OperationLog log = OperationLog.ofInfo(dataSource.bleName + " " + "再初期化失敗 " + status);
                        NinjaLockApi.uploadOperationLog(dataSource.deviceId, log);
                        String title = getString(R.string.id_lang_common_error);
                        String message = String.format(getString(R.string.id_lang_nl2_reinitialize_failed),
                                status, "appCode");
                        activity.showOkCancelDialog(title, message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.popToRootIfNeeded();
                            }
                        }, false, null);
                        return;
                    }

                    // Success path: the log is uploaded before the connection fields are changed
                    // and the state moves forward.
                    OperationLog log = OperationLog.ofInfo(dataSource.bleName + " " + "再初期化成功");
                    NinjaLockApi.uploadOperationLog(dataSource.deviceId, log);

                    dataSource.status.writeBuffer = "dummy".getBytes();
                    ((NinjaLock2Connection) dataSource.status).reinitializing = false;
                    // The state moves to REINITIALIZED before the disconnect below. When the
                    // onConnectSucceeded callback arrives, it then skips the key-reading branch and
                    // cannot run INITIAL a second time.
                    state = State.REINITIALIZED;
                    awaitingResult = false;
                    confirmed = false;
                    // The views are updated via runOnUiThread because this code runs on the worker
                    // thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateButtons();
                            openButton.setEnabled(true);
                            closeButton.setEnabled(true);
                        }
                    });
                    // The progress dialog is shown before the deliberate disconnect. The polling
                    // loop reconnects within about 2000 ms, and onConnectSucceeded then only
                    // dismisses the dialog.
                    activity.showProgress(getString(R.string.id_lang_progress_connecting));
                    reinitSucceeded = true;
                    dataSource.status.disconnect();
                    break;
                }
                case State.REINITIALIZED:
                    // In REINITIALIZED, SUCCESS means the user confirmed that the lock or unlock
                    // command worked, so the flow ends with a done dialog.
                    if (status == com.pelrario.android.ninjalock.StatusCode.SUCCESS.code) {
                        OperationLog log = OperationLog.ofInfo(dataSource.bleName + " " + "解錠位置設定は忘れていなかった");
                        NinjaLockApi.uploadOperationLog(dataSource.deviceId, log);

                        activity.showDialogRes(R.string.id_lang_common_confirmation,
                                R.string.id_lang_nl2_reinitialize_done, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Polling and the listener are stopped before disconnecting, so
                                // the intentional disconnect neither triggers a reconnect nor
                                // reaches onConnectSucceeded.
                                cancelReconnect();
                                dataSource.status.setConnectionListener(null);
                                dataSource.status.disconnect();

                                activity.popToRootIfNeeded();
                            }
                        }, false);
                        break;
                    }
                    else {
                        // Otherwise the log is marked success, and the flow moves to TURN_CHECK.
                        // There, updateButtons shows the second description and only the open
                        // button.
                        OperationLog log = OperationLog.ofInfo(dataSource.bleName + " " + "解錠位置を覚えていない可能性が高い " + status);
                        log.success = true;
                        NinjaLockApi.uploadOperationLog(dataSource.deviceId, log);

                        state = State.TURN_CHECK;
                        awaitingResult = false;
                        confirmed = false;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateButtons();
                                openButton.setEnabled(true);
                                closeButton.setEnabled(true);
                            }
                        });
                        break;
                    }
                case State.TURN_CHECK:
                    // In TURN_CHECK, SUCCESS means the user saw the turn command open the lock.
                    if (status == com.pelrario.android.ninjalock.StatusCode.SUCCESS.code) {
                        OperationLog log = OperationLog.ofInfo(dataSource.bleName + " " + "TURNコマンドでカギが開いた");
                        NinjaLockApi.uploadOperationLog(dataSource.deviceId, log);

                        // The next fragment shares this dataSource. Its task is bound as the
                        // connection's listener before the fragment is pushed.
                        final StartPositionFragment f = new StartPositionFragment();
                        f.dataSource = dataSource;
                        f.dataSource.status.bindListener(f.task);
                        activity.pushFragmentTitled(f);
                        break;
                    }
                    else {
                        // A failed turn check is logged with success set to true. An error dialog
                        // then shows the status, and its OK button stops polling, detaches,
                        // disconnects and pops to the root screen.
                        OperationLog log = OperationLog.ofInfo(dataSource.bleName + " " + "TURNコマンドでカギが開けられなかった " + status);
                        log.success = true;
                        NinjaLockApi.uploadOperationLog(dataSource.deviceId, log);

                        String title = getString(R.string.id_lang_common_error);
                        String message = String.format(getString(R.string.id_lang_nl2_reinitialize_failed),
                                status, "appCode");
                        activity.showOkCancelDialog(title, message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancelReconnect();
                                dataSource.status.setConnectionListener(null);
                                dataSource.status.disconnect();

                                activity.popToRootIfNeeded();
                            }
                        }, false, null);
                        break;
                    }
                }
            }
        });
    }
}
