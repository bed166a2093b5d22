package com.pelrario.android.ninjalock.presenters.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.LockStatus;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockConnection;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.data.network.device.DeviceInfo;
import com.pelrario.android.ninjalock.presenters.direct.LockPresenter;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.NinjaLockApi;
import com.pelrario.customcontrols.Button.OpenCloseButton;

import java.util.List;
import java.util.Map;

/**
 * Open/close panel of a lock, or of the locks of a double lock together: an OpenCloseButton over
 * one line of text (connection state, or locked/unlocked and the battery level). It is the
 * connection listener of every lock in locks; the calls come off the UI thread.
 */
public class NinjaLockOperationView extends LinearLayout implements NinjaLockConnection.ConnectionListener {
    // Set on the lock detail screen only: its firmware bar is refreshed after each connect.
    public LockPresenter presenter;
    public List<Device> locks;
    // A link that drops by error is connected again.
    public boolean autoConnect = true;
    // The button takes taps: set on connect, cleared when a connect fails or the link drops.
    public boolean operationEnabled;

    private OpenCloseButton openCloseButton;
    private TextView statusText;
    private String connectionString = "";

    /**
     * The fields are read when the runnable runs, so several quick updates show only the latest
     * text and state.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // Listener calls come off the UI thread, so the views are changed only here, through
            // post.
            statusText.setText(connectionString);
            openCloseButton.setEnabled(operationEnabled);
        }
    };

    public NinjaLockOperationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        openCloseButton = new OpenCloseButton(context, null);
        statusText = new TextView(context);
        // Height 0 with weight 1 lets the button take all the height the status line leaves free.
        addView(openCloseButton, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(statusText);

        openCloseButton.setListner(new OpenCloseButton.OnToggleListener() {
            @Override
            public void onToggle() {
                // The button shows the state last reported, and a tap asks every lock for the
                // other one. Both lock types only queue the command here, so nothing blocks.
                boolean lock = !openCloseButton.getIsLocked();
                for (Device device : locks) {
                    // Locks with no connection are skipped. The others all get the same command,
                    // so both locks of a double lock turn together.
                    if (device.status == null) continue;
                    if (lock) device.status.lock(); else device.status.unlock();
                }
            }
        });
        // Starts with empty text and a disabled button, since operationEnabled is false until a
        // connect succeeds.
        reset();
    }

    public void reset() {
        setConnectionString("");
    }

    public void setIsLeftLock(boolean isLeftLock) {
        openCloseButton.setIsLeftLock(isLeftLock);
    }

    public void setConnectionString(String text) {
        connectionString = text;
        post(refresh);
    }

    @Override
    public void onConnectFailed(NinjaLockConnection conn) {
        operationEnabled = false;
        setConnectionString(getContext().getString(R.string.id_lang_ninjalock_connect_failed_suggest_retry));
    }

    @Override
    public void onConnectSucceeded(NinjaLockConnection conn) {
        operationEnabled = true;
        setConnectionString("");

        // Firmware bar: newer firmware for the lock, else for its first keypad.
        if (presenter != null && presenter.dataSource.getType() == 2) {
            try {
                Map<DeviceInfo.DeviceType, DeviceInfo> latest = NinjaLockApi.getLatestFirmwares();
                Device lock = presenter.dataSource;
                // If the answer has no entry for a type, get gives null and the dereference
                // throws. The catch then leaves the firmware bar unchanged.
                boolean lockUpdate = !latest.get(DeviceInfo.DeviceType.NINJALOCK2).version.equals(lock.settings.firmwareVersion);
                // The keypad is checked only when the lock is up to date, and only the first
                // keypad is compared.
                boolean keypadUpdate = !lockUpdate && !lock.keypads.isEmpty()
                        && !latest.get(DeviceInfo.DeviceType.KEYPAD).version.equals(lock.keypads.get(0).info.version);
                presenter.updateFirmwareStatus(lockUpdate || keypadUpdate, keypadUpdate, false);
            } catch (Exception e) {
                Guard.reset();
            }
        }
    }

    @Override
    public void onAuthFailed(NinjaLockConnection conn) {
        operationEnabled = false;
        setConnectionString(getContext().getString(R.string.id_lang_error_ninjalock1_password_error));
    }

    @Override
    public void onLinkLost(final NinjaLockConnection conn, boolean byError) {
        operationEnabled = false;
        if (autoConnect && byError) {
            setConnectionString(getContext().getString(R.string.id_lang_connecting_ninjalock));
            // connect blocks, so the reconnect runs on its own thread and the listener call
            // returns at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    conn.connect();
                }
            }).start();
        } else {
            setConnectionString(getContext().getString(R.string.id_lang_ninjalock_connect_failed_suggest_retry));
        }
    }

    @Override
    public void onStatusChanged(NinjaLockConnection conn, final LockStatus status) {
        // For example "Locked (80%)", using the battery percent of the same report.
        setConnectionString(getContext().getString(status.locked ? R.string.id_lang_history_locked : R.string.id_lang_history_unlocked)
                + " (" + status.batteryPercent + "%)");
        post(new Runnable() {
            @Override
            public void run() {
                // The button must be changed on the UI thread. Passing true animates the change.
                openCloseButton.setUnlocked(!status.locked, true);
            }
        });
    }

    @Override
    public void onMtuChanged(NinjaLockConnection conn, int mtu) {
    }
}
