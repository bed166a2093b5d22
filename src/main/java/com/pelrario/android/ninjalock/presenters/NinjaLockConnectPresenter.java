/*
 * Runs one lock connection session against whatever host.dataSource.status holds when connect is
 * called. The progress text gets a sleep hint when any paired keypad exists. On a
 * NinjaLock2Connection, the background job sets intentionalDisconnect and writeDone to sleepFlag
 * before connecting, and onConnectResult sets both to !sleepFlag afterwards. Results come from the
 * posted job and from onLinkLost with a true result, and both call onConnectResult directly.
 * stopConnection then detaches the listener, disconnects whatever status currently holds and stops
 * the looper thread. showError turns a status code into a dialog, adding the sleep hint to the
 * not-found message.
 */
package com.pelrario.android.ninjalock.presenters;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.StatusCode;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLock2Connection;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.LockStatus;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockConnection;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockDevice;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.presenters.activities.NavigationActivity;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.Guard;

/**
 * Lock counterpart of the keypad presenter: connects through the host's data source status, runs
 * onConnected off the main thread, then reports and disconnects.
 */
public abstract class NinjaLockConnectPresenter implements NinjaLockConnection.ConnectionListener {

    /**
     * Set true just before the job is posted and false in onConnectResult; this class only writes
     * it.
     */
    protected boolean connecting = false;
    /**
     * Set by callers before connect. For example, true makes both connection flags true during the
     * session and false after it.
     */
    public boolean sleepFlag = false;
    protected HandlerThread handlerThread;
    /**
     * Created lazily in connect and reused while non-null; stopThread nulls both so the next
     * session gets a fresh thread.
     */
    protected Handler handler;
    protected PermissionFragment host;
    private NavigationActivity view;

    protected NinjaLockConnectPresenter(PermissionFragment host) {
        this.host = host;
        this.view = host.getHostActivity();
    }

    private NavigationActivity getView() {
        if (view == null)
            view = host.getHostActivity();
        return view;
    }

    protected final void stopThread() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    protected abstract int onConnected();

    public final void connect() {
        view = host.getHostActivity();
        // Read once here and captured by the job, so the job keeps using this object even if
        // status changes later.
        final NinjaLockConnection connection = host.dataSource.status;
        if (connection == null) {
            // A missing connection reports NL_SCAN_NOT_FOUND immediately without a thread, which
            // shows the not-found dialog with any sleep hint.
            onConnectResult(StatusCode.NL_SCAN_NOT_FOUND.code);
            return;
        }
        if (handler == null) {
            handlerThread = new HandlerThread("NinjaLockConnectFragmentHelper");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        // Registered before posting so callbacks such as onAuthFailed and onLinkLost reach this
        // presenter while connect() runs.
        connection.setConnectionListener(this);

        String progressText = host.getString(R.string.id_lang_connecting_ninjalock) + sleepHint(host.dataSource);
        getView().showProgress(progressText);
        connecting = true;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Stays FAIL if anything in the block throws, and showError lists FAIL among the
                // codes that show no dialog.
                int result = StatusCode.FAIL.code;
                try {
                    // carry the sleep flag over to the connection for this session
                    if (connection instanceof NinjaLock2Connection) {
                        ((NinjaLock2Connection) connection).intentionalDisconnect = sleepFlag;
                        ((NinjaLock2Connection) connection).writeDone = sleepFlag;
                    }
                    // A live connection skips connect; a false from connect becomes BT_FAIL and
                    // onConnected is not called.
                    if (connection.isConnected()) {
                        result = onConnected();
                    } else if (connection.connect()) {
                        result = onConnected();
                    } else {
                        result = StatusCode.BT_FAIL.code;
                    }
                } catch (final Exception e) {
                    Guard.reset();
                }
                // Reported without any check of connecting, on the background thread.
                onConnectResult(result);

            }
        });
    }

    /**
     * Returns two newlines plus the keypad sleep guide when any entry in device.keypads has
     * keypadPaired, else an empty string. For example, keypads [unpaired, paired] yield the hint,
     * while an empty list yields "". A null device or list throws, which is caught and also yields
     * "".
     */
    public static String sleepHint(Device device) {
        try {
            if (device.keypads.size() > 0) {
                for (NinjaLockDevice keypad : device.keypads) {
                    if (keypad.keypadPaired) {
                        return "\n\n" + NinjaLockApp.getInstance().getResources().getString(R.string.id_lang_keypad_guide_sleep);
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    public void onConnectResult(final int result) {
        getView().dismissProgress();
        if (result != StatusCode.SUCCESS.code) {
            showError(result);
        }
        try {
            // restore the connection flags after the session
            NinjaLockConnection connection = host.dataSource.status;
            if (connection instanceof NinjaLock2Connection) {
                ((NinjaLock2Connection) connection).intentionalDisconnect = !sleepFlag;
                ((NinjaLock2Connection) connection).writeDone = !sleepFlag;
            }
        } catch (Exception e) {
            // A failure here is swallowed after Guard.reset() so that stopConnection still runs.
            Guard.reset();
        }
        connecting = false;
        stopConnection(result);
    }

    /**
     * Also re-reads host.dataSource.status; with a null status only the thread is stopped.
     */
    protected void stopConnection(int result) {
        if (host.dataSource.status != null) {
            host.dataSource.status.setConnectionListener(null);
            host.dataSource.status.disconnect();
        }
        stopThread();
    }

    public final void showError(int result) {
        // Codes without a StatusCode get the generic dialog with the raw number appended. In this
        // class SERVER_REGISTERED has its own message instead of joining the registration group.
        final StatusCode code = StatusCode.fromCode(result);
        if (code != null) {
            switch (code) {
                case SUCCESS:
                case FAIL:
                case INVALID_COMMAND_FMT:
                    // no dialog for these
                    break;
                case NL_SCAN_NOT_FOUND:
                    getView().showMessageDialog(host.getString(R.string.id_lang_common_error), host.getString(R.string.id_lang_ninjalock_not_found) + sleepHint(host.dataSource));
                    break;
                case NL_PAIRING_ERROR_SEND_KEYS:
                case NL_PAIRING_ERROR_BOND_KEYS:
                case NL_PAIRING_ERROR_SET_PAIRED:
                    getView().showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_keypad_pairing_failed_message);
                    break;
                case NL_UNPAIRING_ERROR_SEND_KEYS:
                case NL_UNPAIRING_ERROR_APPLY_SETTING:
                case NL_UNPAIRING_ERROR_SET_UNPAIRED:
                    getView().showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_keypad_unpairing_failed_message);
                    break;
                case BT_SUCCESS_SERVER_FAIL:
                case SERVER_SETTING_SUCCESS_IMAGE_FAIL:
                case SERVER_FAIL:
                    getView().showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_modify_userinfo_failed);
                    break;
                case BT_FAIL:
                    getView().showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_ninjalock_connect_failed_suggest_retry);
                    break;
                case SERVER_REGISTERED:
                    getView().showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_ninjalock_already_registered);
                    break;
                case INITIALIZE_ERROR_CONNECTION_NOT_ESTABLISHED:
                case INITIALIZE_ERROR_INITIALIZING:
                case INITIALIZE_ERROR_ADVERTISE_MANUFACTURER_DATA_EXISTS:
                case INITIALIZE_ERROR_SERVER_REQUEST_INIT_FAILED:
                case INITIALIZE_ERROR_INIT_KEY_FAILED:
                case INITIALIZE_ERROR_INIT_KEY_FAILED_DECRYPT:
                case INITIALIZE_ERROR_SAVE_KEY_FAILED:
                case INITIALIZE_ERROR_SAVE_KEY_FAILED_DECRYPT:
                case INITIALIZE_ERROR_SAVE_KEY_FAILED_2:
                case INITIALIZE_ERROR_SAVE_KEY_FAILED_DECRYPT_2:
                case INITIALIZE_ERROR_SERVER_SAVE_CYPHER_KEY_FAIL:
                    getView().showMessageDialog(host.getString(R.string.id_lang_common_error), String.format(host.getString(R.string.id_lang_error_ninjalock_registration_error), code.code));
                    break;
                default:
                    break;
            }
        } else {
            getView().showMessageDialog(host.getString(R.string.id_lang_common_error), host.getString(R.string.id_lang_common_error) + " (" + result + ")");
        }
    }

    @Override
    public void onConnectFailed(NinjaLockConnection connection) {

    }

    @Override
    public final void onMtuChanged(NinjaLockConnection connection, int result) {

    }

    /**
     * A failed authentication is answered with a password error dialog that cannot be cancelled
     * and returns to the root screen when dismissed.
     */
    @Override
    public void onAuthFailed(NinjaLockConnection connection) {
        getView().showDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_ninjalock1_password_error, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs when the dialog button is clicked, not when the dialog is shown.
                getView().popToRootIfNeeded();
            }
        }, false);
    }

    @Override
    public void onLinkLost(NinjaLockConnection connection, boolean result) {
        // Only a true result is acted on, reporting BT_FAIL through the full onConnectResult path,
        // which restores flags and disconnects; false is ignored.
        if (result) {
            onConnectResult(StatusCode.BT_FAIL.code);
            getView().dismissProgress();
        }
    }

    @Override
    public void onConnectSucceeded(NinjaLockConnection connection) {

    }

    @Override
    public void onStatusChanged(NinjaLockConnection connection, LockStatus status) {

    }

}
