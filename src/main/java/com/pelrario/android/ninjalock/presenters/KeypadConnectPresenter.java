/*
 * Runs one keypad connection session on behalf of a subclass. connect() checks that a device is
 * set, starts a private looper thread, registers this presenter as the device's listener, shows
 * progress and posts a job that connects if needed and then runs onConnected. The job's result and
 * a CONNECT_TIMEOUT error race to report, and claimResult lets only the first one through. That
 * report goes to onConnectResult, which hides progress, shows a dialog for failures and calls
 * finishConnect to detach, disconnect and stop the thread. The connecting flag is the state these
 * threads share.
 */
package com.pelrario.android.ninjalock.presenters;

import android.os.Handler;
import android.os.HandlerThread;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.StatusCode;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockDevice;
import com.pelrario.android.ninjalock.presenters.activities.NavigationActivity;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.Guard;

public abstract class KeypadConnectPresenter implements NinjaLockDevice.DeviceCallback {

    protected boolean connecting = false;
    /**
     * Created lazily in connect and reused while handler is non-null; stopThread nulls both so the
     * next connect builds a fresh pair.
     */
    protected HandlerThread handlerThread;
    protected Handler handler;

    public NinjaLockDevice ninjaLock;
    protected PermissionFragment host;
    /**
     * Cached host activity, refreshed on every connect; getView refetches it if it is still null.
     */
    private NavigationActivity view;

    protected KeypadConnectPresenter(PermissionFragment host) {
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
            // Pending posts are dropped before quitting so no queued job runs after the session
            // ends.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    /**
     * Runs on the background thread once the keypad is ready or connected; its return code is what
     * gets reported, and SUCCESS.code shows no dialog.
     */
    protected abstract int onConnected();

    public final void connect() {
        view = host.getHostActivity();
        // With no device, KP_SCAN_NOT_FOUND is reported at once on the calling thread and no
        // thread is created; finishConnect still disconnects ninjaLock when it is non-null.
        if (ninjaLock == null || ninjaLock.device == null) {
            onConnectResult(StatusCode.KP_SCAN_NOT_FOUND.code);
            return;
        }
        if (handler == null) {
            handlerThread = new HandlerThread("KeypadConnectFragmentHelper");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        // Registered before posting so a CONNECT_TIMEOUT raised while ninjaLock.connect() runs
        // reaches onError.
        ninjaLock.setListener(this);

        getView().showProgress(host.getString(R.string.id_lang_keypad_connecting));
        // Must be true before the post, otherwise claimResult inside the job would reject the
        // result.
        connecting = true;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Stays FAIL when connect or onConnected throws, so FAIL is what is reported after
                // Guard.reset().
                int result = StatusCode.FAIL.code;
                try {
                    // An already ready keypad skips connect; a false from connect becomes BT_FAIL
                    // without calling onConnected.
                    if (ninjaLock.isKeypadReady()) {
                        result = onConnected();
                    } else if (ninjaLock.connect()) {
                        result = onConnected();
                    } else {
                        result = StatusCode.BT_FAIL.code;
                    }
                } catch (final Exception e) {
                    Guard.reset();
                }
                // If the timeout path already claimed the session, this result is dropped so
                // nothing is reported twice.
                if (claimResult())
                    onConnectResult(result);
            }
        });
    }

    /**
     * Called from the posted job, this runs on the background thread, so stopThread inside
     * finishConnect quits the looper the job is running on.
     */
    protected void onConnectResult(final int result) {
        getView().dismissProgress();
        if (result != StatusCode.SUCCESS.code) {
            showError(result);
        }
        connecting = false;
        finishConnect(result);
    }

    /**
     * Lets only the first of the session runnable and the timeout path report the session.
     */
    private synchronized boolean claimResult() {
        // synchronized makes the test-and-clear atomic between the worker thread and the thread
        // that delivers onError.
        if (!connecting)
            return false;
        connecting = false;
        return true;
    }

    protected void finishConnect(int result) {
        if (ninjaLock != null) {
            // The listener is cleared before disconnect so this presenter no longer receives the
            // device's callbacks.
            ninjaLock.setListener(null);
            ninjaLock.disconnect();
        }
        stopThread();
    }

    public final void showError(int result) {
        // A result with no StatusCode gives the generic dialog with the raw number, for example
        // result 999 shows the common error text followed by " (999)".
        final StatusCode code = StatusCode.fromCode(result);
        if (code != null) {
            switch (code) {
                case SUCCESS:
                case KP_FAIL_WITH_DIALOG_SHOWED:
                    // no dialog for these
                    break;
                case KP_SCAN_NOT_FOUND:
                    getView().showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_keypad_scan_not_found);
                    break;
                case KP_PAIRING_ERROR_SEND_KEYS:
                case KP_PAIRING_ERROR_BOND_KEYS:
                case KP_PAIRING_ERROR_SET_PAIRED:
                    getView().showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_keypad_pairing_failed_message);
                    break;
                case KP_UNPAIRING_ERROR_FACTORY_RESET:
                case KP_UNPAIRING_ERROR_SET_UNPAIRED:
                    getView().showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_keypad_unpairing_failed_message);
                    break;
                case BT_SUCCESS_SERVER_FAIL:
                case SERVER_SETTING_SUCCESS_IMAGE_FAIL:
                case SERVER_FAIL:
                    getView().showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_modify_setting_failed);
                    break;
                case BT_FAIL:
                    getView().showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_keypad_connect_failed);
                    break;
                case SERVER_REGISTERED:
                case INITIALIZE_ERROR_CONNECTION_NOT_ESTABLISHED:
                case INITIALIZE_ERROR_INITIALIZING:
                case INITIALIZE_ERROR_ADVERTISE_MANUFACTURER_DATA_EXISTS:
                case INITIALIZE_ERROR_SERVER_REQUEST_INIT_FAILED:
                case INITIALIZE_ERROR_INIT_KEY_FAILED:
                case INITIALIZE_ERROR_INIT_KEY_FAILED_DECRYPT:
                case INITIALIZE_ERROR_SAVE_KEY_FAILED:
                case INITIALIZE_ERROR_SAVE_KEY_FAILED_DECRYPT:
                case INITIALIZE_ERROR_SERVER_SAVE_CYPHER_KEY_FAIL:
                    // The numeric code is formatted into the message so that each registration
                    // failure stays distinguishable.
                    getView().showMessageDialog(host.getString(R.string.id_lang_common_error), String.format(host.getString(R.string.id_lang_keypad_register_failed_message_with_code), code.code));
                    break;
                default:
                    break;
            }
        } else {
            getView().showMessageDialog(host.getString(R.string.id_lang_common_error), host.getString(R.string.id_lang_common_error) + " (" + result + ")");
        }
    }

    @Override
    public void onDeviceReady() {

    }

    @Override
    public final void onError(int errorCode) {
        switch (errorCode) {
            // Only a timeout is acted on, and only while claimResult still finds the session open;
            // every other error code is ignored.
            case NinjaLockDevice.ConnectionError.CONNECT_TIMEOUT:
                if (claimResult()) {
                    onConnectResult(StatusCode.BT_FAIL.code);
                    getView().dismissProgress();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnectionLost(NinjaLockDevice device) {

    }
}
