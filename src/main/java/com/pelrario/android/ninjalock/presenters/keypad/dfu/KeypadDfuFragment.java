/*
 * Drives a keypad firmware update over Bluetooth. Pressing the button makes sure the keypad is
 * bound and then downloads the firmware zip into the cache. The keypad is then asked to enter
 * update mode, and once it re-advertises under an update name, the Nordic DFU service flashes it.
 * Blocking work (scan polling, download, connect, sleeps) runs on a private HandlerThread, and
 * view changes are posted back to the views. Progress arrives through a listener registered
 * between onResume and onPause, and every outcome ends in onDfuResult, which may retry, then shows
 * a dialog and uploads an operation log.
 */
package com.pelrario.android.ninjalock.presenters.keypad.dfu;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.DfuService;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockCommand;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockDevice;
import com.pelrario.android.ninjalock.data.network.device.DeviceInfo;
import com.pelrario.android.ninjalock.data.network.device.OperationLog;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.NinjaLockApi;
import com.pelrario.android.ninjalock.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public final class KeypadDfuFragment extends PermissionFragment implements NinjaLockDevice.DeviceCallback {

    BluetoothAdapter bluetoothAdapter;

    /**
     * One background looper, so posted tasks run one after another: scan polling, download and
     * connect never overlap each other.
     */
    HandlerThread dfuThread;
    Handler dfuHandler;

    BluetoothDevice dfuDevice;

    public NinjaLockDevice lockDevice;
    /**
     * Set by the first download attempt and kept across retries, so the ten-second retry window in
     * onDfuResult counts from the first attempt; cleared once a result is final.
     */
    private Date startTime;
    /**
     * Same as startTime for the DFU stage; being non-null also tells onDfuResult that the DFU
     * stage was reached, so a retry restarts only the DFU service.
     */
    private Date dfuStartTime;
    /**
     * Counts DFU errors for the fragment's whole lifetime; from the second error on, the raw error
     * codes are shown too.
     */
    private int errorCount;

    private boolean active = false;

    private DeviceInfo firmwareInfo;
    /**
     * startDownload sets firmwarePath to the downloaded zip, clears firmwareUri and sets
     * installMode to 0, which makes startDfuService hand the zip over by path.
     */
    String firmwarePath;
    Uri firmwareUri;
    int installMode;

    private TextView versionText;
    TextView progressText;
    ProgressBar progressBar;
    TextView speedText;
    private Button updateButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here and quit in onDestroy, so the handler exists for the whole fragment
        // lifetime.
        dfuThread = new HandlerThread("NL2KeypadDfuFragmentThread");
        dfuThread.start();
        dfuHandler = new Handler(dfuThread.getLooper());
        errorCount = 0;
    }

    @Override
    public void onDestroy() {
        // Pending tasks, such as the 15-second target timeout, are dropped before quitting so none
        // of them runs after the fragment is gone.
        dfuHandler.removeCallbacksAndMessages(null);
        dfuThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_keypad_dfu, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        versionText = (TextView) view.findViewById(R.id.text_view_dfu_firmware_version);
        progressText = (TextView) view.findViewById(R.id.text_update_progress);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_firmware);
        speedText = (TextView) view.findViewById(R.id.text_update_speed);
        updateButton = (Button) view.findViewById(R.id.button_update_firmware);

        updateButton.setOnClickListener(v -> {
            // Any nonzero permission result stops the press here; the user has to press again once
            // permission is granted.
            if (hasStoragePermission() != 0) {
                return;
            }

            // The bind check and the wait loop block, so they run on dfuThread rather than the UI
            // thread.
            dfuHandler.post(() -> {
                if (lockDevice == null) {
                    return;
                }
                if (!lockDevice.isKeypadReady()) {
                    // Clearing the device lets the check below tell whether bindDevices attached
                    // one on this pass.
                    lockDevice.device = null;
                    BleLockScanner.getInstance().bindDevices(Arrays.asList(lockDevice));
                    if (lockDevice.device == null) {
                        activity.showProgress(getString(R.string.id_lang_keypad_lock_unlock_press_progress));
                        Date timeout = new Date();
                        // Polls bindDevices about once a second until a device is attached or 15 s
                        // have passed since the loop began; the progress dialog stays up
                        // meanwhile.
                        while (true) {
                            if (timeout.getTime() + 15000 <= (new Date()).getTime()) {
                                break;
                            }
                            BleLockScanner.getInstance().bindDevices(Arrays.asList(lockDevice));
                            if (lockDevice.device != null) {
                                break;
                            }
                            AppUtils.sleepQuietly(1000);
                        }
                        activity.dismissProgress();
                    }
                }
                if (lockDevice.device == null) {
                    activity.showMessageDialogRes(R.string.id_lang_common_error,
                            R.string.id_lang_keypad_scan_not_found);
                    return;
                }

                // startDownload touches updateButton, so it is started on the UI thread; it then
                // moves its own work back to dfuHandler.
                activity.runOnUiThread(() -> startDownload());
            });
        });
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            boolean test = AppUtils.isVersionSupported(lockDevice.info.version);
            final Map<DeviceInfo.DeviceType, DeviceInfo> map = test ? NinjaLockApi.getLatestFirmwares()
                    : NinjaLockApi.getFirmwareInfos("1.0.0.0");
            firmwareInfo = map.get(DeviceInfo.DeviceType.KEYPAD);
        } catch (Exception e) {
            Guard.reset();
        }
        if (firmwareInfo != null) {
            String text = String.format(getString(R.string.id_lang_dfu_firmware_version_fmt),
                    firmwareInfo.version);
            versionText.setText(text);
        } else {
            // Without keypad firmware info there is nothing to install, so the screen is left at
            // once.
            sendModeCommand(false);
        }

        // Checked early so the button press is more likely to find permission already granted; the
        // result is ignored here.
        hasStoragePermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        DfuServiceListenerHelper.registerProgressListener(activity, progressListener);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // While resumed, a back press first pops to the named entry via sendModeCommand(false);
        // the interceptor returns false.
        activity.backInterceptor = () -> {
            sendModeCommand(false);
            return false;
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(activity, progressListener);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.backInterceptor = null;
    }

    /**
     * No device command is sent in the shown code. It clears bluetoothAdapter and pops to one of
     * two named entries: true after a successful update, false when leaving without one.
     */
    private void sendModeCommand(final boolean enterDfu) {
        bluetoothAdapter = null;
        if (enterDfu) {
            activity.popToNameIfPresent("64770cb996c2227c");
        } else {
            activity.popToNameIfPresent("0a790319b36c4f30");
        }
    }

    void startDownload() {
        // Only the first attempt sets the time, so retries started from onDfuResult do not extend
        // the window.
        if (startTime == null) {
            startTime = new Date();
        }
        // Stays disabled until a final result dialog is dismissed.
        updateButton.setEnabled(false);

        dfuHandler.post(() -> {
            // Views are changed through post so the change runs on the UI thread while this task
            // runs on dfuThread.
            progressBar.post(() -> {
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                progressText.setText(null);
                speedText.setVisibility(View.VISIBLE);
                speedText.setText(null);
            });

            progressText.post(() -> progressText.setText("Downloading..."));

            String path = "";
            File cacheDir = activity.getCacheDir();
            File file = new File(cacheDir, "kpfirmware.zip");
            // Always downloads to the same cache file, overwriting any earlier zip.
            if (downloadFile(firmwareInfo.url, file)) {
                path = file.getAbsolutePath();
            }
            // Only a path that exists on disk goes on; otherwise the attempt ends as
            // DOWNLOAD_FAILED, which onDfuResult may retry.
            if (!new File(path).exists()) {
                progressText.post(() -> progressText.setText("Download failed."));
                onDfuResult(DfuStatus.DOWNLOAD_FAILED);
                return;
            }

            installMode = 0;
            firmwarePath = null;
            firmwareUri = null;
            firmwarePath = path;

            try {
                // The device may have been lost after the button press, so it is checked again.
                if (lockDevice == null || lockDevice.device == null) {
                    onDfuResult(DfuStatus.TARGET_NOT_FOUND);
                    return;
                }
                if (!lockDevice.isSupportedDevice()) {
                    onDfuResult(DfuStatus.CONNECT_FAILED);
                    return;
                }

                progressText.post(() -> progressText.setText("Connecting..."));
                // The callbacks registered here are empty; progress comes only through
                // progressListener.
                lockDevice.setListener(this);
                if (!lockDevice.connect()) {
                    onDfuResult(DfuStatus.CONNECT_FAILED);
                    return;
                }

                progressText.post(() -> progressText.setText("Requiring Update..."));

                // The command is only queued; whether it worked is judged by the keypad showing up
                // under an update name, not by a reply.
                NinjaLockCommand command = NinjaLockCommand.firmwareUpdate();
                lockDevice.queue.enqueue(command);
                // If no match arrives within 15 s, the filter is dropped and TARGET_NOT_FOUND is
                // reported. Example: startTime at 0 s and the timeout firing at 15 s or later is
                // past the 10 s window, so the error dialog shows with no retry.
                final Runnable targetTimeout = () -> {
                    BleLockScanner.getInstance().setTargetFilter(null, null);
                    onDfuResult(DfuStatus.TARGET_NOT_FOUND);
                };
                dfuHandler.postDelayed(targetTimeout, 15000);
                // the keypad re-advertises under one of these names once it is in DFU mode
                BleLockScanner.getInstance().setTargetFilter(Arrays.asList(lockDevice.bleName.replace("KP_", "DFU"),
                        lockDevice.bleName + "_FWUP", "DfuTarg"), target -> {
                    // The match cancels the timeout and clears the filter before starting DFU, so
                    // the timeout and the match cannot both report.
                    dfuHandler.removeCallbacks(targetTimeout);
                    BleLockScanner.getInstance().setTargetFilter(null, null);
                    dfuDevice = target;
                    startDfuService();
                });
            } catch (Exception e) {
                // An exception here reports no result, so the update button stays disabled.
                Guard.reset();
            }
        });
    }

    private void onDfuResult(final DfuStatus status) {
        // A failure is retried only within 10 s of its stage start. Example: a failure 4 s after
        // startTime with no DFU stage yet shows "Retrying", sleeps 1 s and downloads again; a
        // failure at 12 s falls through to the dialog.
        if (status != DfuStatus.SUCCESS) {
            Date now = new Date();
            if (startTime != null) {
                if (dfuStartTime == null) {
                    if (startTime.getTime() + 10000 > now.getTime()) {
                        activity.runOnUiThread(() -> Toast.makeText(activity, "Retrying", Toast.LENGTH_SHORT).show());
                        // Sleeps on the calling thread before retrying.
                        AppUtils.sleepQuietly(1000);
                        startDownload();
                        return;
                    }
                } else {
                    if (dfuStartTime.getTime() + 10000 > now.getTime()) {
                        activity.runOnUiThread(() -> Toast.makeText(activity, "Retrying", Toast.LENGTH_SHORT).show());
                        AppUtils.sleepQuietly(1000);
                        startDfuService();
                        return;
                    }
                }
            }
        }

        // Clearing both times means the next button press starts a fresh retry window.
        startTime = null;
        dfuStartTime = null;
        dfuDevice = null;
        switch (status) {
            case SUCCESS:
                // receivedVersion is set at once, but version changes only if the server accepts
                // the new version when the dialog is answered.
                lockDevice.info.receivedVersion = firmwareInfo.version;
                activity.showDialogRes(R.string.id_lang_common_confirmation,
                        R.string.id_lang_keypad_dfu_update_done,
                        (DialogInterface dialog, int which) -> {
                            if (NinjaLockApi.updateFirmwareVersion(dataSource.deviceId, lockDevice.deviceId,
                                    firmwareInfo.version)) {
                                lockDevice.info.version = firmwareInfo.version;
                            }
                            updateButton.setEnabled(true);
                            sendModeCommand(true);
                        }, false);
                break;
            case TARGET_NOT_FOUND:
                activity.showDialogRes(R.string.id_lang_common_error,
                        R.string.id_lang_keypad_dfu_notfound,
                        (DialogInterface dialog, int which) -> updateButton.setEnabled(true), false);
                break;
            case CONNECT_FAILED:
                activity.showDialogRes(R.string.id_lang_common_error,
                        R.string.id_lang_keypad_connect_failed,
                        (DialogInterface dialog, int which) -> updateButton.setEnabled(true), false);
                break;
            // This dialog does not re-enable the update button, unlike the other results.
            case NOT_UPDATEABLE:
                activity.showMessageDialogRes(R.string.id_lang_common_error,
                        R.string.id_lang_common_error);
                break;
            case DOWNLOAD_FAILED:
            case CONNECT_U_ERROR:
            case CONNECT_P_ERROR:
            case CONNECT_F_ERROR:
            case DFU_SERVICE_RUNNING:
            case DFU_ABORT:
            case DFU_ERROR:
                activity.showDialogRes(R.string.id_lang_common_error,
                        R.string.id_lang_keypad_dfu_update_abort,
                        (DialogInterface dialog, int which) -> updateButton.setEnabled(true), false);
                break;
            default:
                break;
        }
        // Built from progressText, so the log holds the last status shown, such as the error
        // codes. Only final results are logged, not retried failures.
        final OperationLog log = OperationLog.ofInfo("Keypad DFU(" + lockDevice.bleName + "), "
                + "currentVer=" + lockDevice.info.version
                + ", latestVer=" + firmwareInfo.version
                + ", result=" + status.name()
                + ", text=" + progressText.getText());
        log.success = status == DfuStatus.SUCCESS;
        log.operationType = OperationLog.OperationType.DFU;
        NinjaLockApi.uploadOperationLog(dataSource.deviceId, log);
    }

    private static boolean downloadFile(final String UrlPath, final File dstFile) {
        try {
            final URL url = new URL(UrlPath);
            // The length is -1 when the server does not send one; the whole body is then read in
            // 4096-byte chunks instead of with one readFully.
            final int size = url.openConnection().getContentLength();
            final DataInputStream inputStream = new DataInputStream(url.openStream());
            final byte[] buffer;
            if (size >= 0) {
                buffer = new byte[size];
                inputStream.readFully(buffer);
            } else {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] chunk = new byte[4096];
                int n;
                while ((n = inputStream.read(chunk)) != -1) {
                    bytes.write(chunk, 0, n);
                }
                buffer = bytes.toByteArray();
            }
            inputStream.close();
            // The full body is held in memory and then written in one go; any IOException makes
            // the method return false.
            final DataOutputStream outputStream = new DataOutputStream(new FileOutputStream(dstFile));
            outputStream.write(buffer);
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (final FileNotFoundException e) {
            Guard.reset();
        } catch (final IOException e) {
            Guard.reset();
        }
        return false;
    }

    public void startDfuService() {
        // Set only on the first DFU start, so restarts from onDfuResult share one 10 s window.
        if (dfuStartTime == null) {
            dfuStartTime = new Date();
        }

        // Another DFU service already running counts as a failure, which onDfuResult retries
        // within the window.
        if (isDfuServiceRunning()) {
            onDfuResult(DfuStatus.DFU_SERVICE_RUNNING);
            return;
        }

        final DfuServiceInitiator starter = new DfuServiceInitiator(dfuDevice.getAddress())
                .setDeviceName(dfuDevice.getName())
                .setKeepBond(false)
                .setForceDfu(true)
                .setPacketsReceiptNotificationsEnabled(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                .setPacketsReceiptNotificationsValue(20)
                .setDisableNotification(true)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        // startDownload always sets installMode to 0, so the downloaded zip is passed by path with
        // a null Uri.
        if (installMode == 0) {
            starter.setZip(firmwareUri, firmwarePath);
        }
        // The service runs apart from this fragment; its results come back only through
        // progressListener.
        starter.start(activity, DfuService.class);
    }

    private boolean isDfuServiceRunning() {
        final ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name against the running services the system reports.
        for (final ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Each callback posts its view changes through progressBar, so they run on the UI thread
     * whatever thread calls them.
     */
    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            progressBar.post(() -> {
                progressBar.setIndeterminate(true);
                progressText.setText(R.string.dfu_status_connecting);
            });
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            progressBar.post(() -> {
                progressBar.setIndeterminate(true);
                progressText.setText(R.string.dfu_status_starting);
            });
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            progressBar.post(() -> {
                progressBar.setIndeterminate(true);
                progressText.setText(R.string.dfu_status_switching_to_dfu);
            });
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed,
                                      final int currentPart, final int partsTotal) {
            // The bar becomes determinate only while bytes are being sent; percent is its value.
            progressBar.post(() -> {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(percent);
            });
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            progressBar.post(() -> {
                progressBar.setIndeterminate(true);
                progressText.setText(R.string.dfu_status_validating);
            });
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            progressBar.post(() -> {
                progressBar.setIndeterminate(true);
                progressText.setText(R.string.dfu_status_disconnecting);
            });
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            progressBar.post(() -> {
                progressBar.setIndeterminate(false);
                progressText.setText(R.string.dfu_status_completed);
            });
            // After 200 ms on the calling thread's looper, the library's notification is cancelled
            // and SUCCESS is reported.
            new Handler().postDelayed(() -> {
                NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(DfuBaseService.NOTIFICATION_ID);
                onDfuResult(DfuStatus.SUCCESS);
            }, 200);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            progressBar.post(() -> {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(0);
                progressText.setText(R.string.dfu_status_aborted);
            });
            new Handler().postDelayed(() -> {
                NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(DfuBaseService.NOTIFICATION_ID);
                onDfuResult(DfuStatus.DFU_ABORT);
            }, 200);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // Example: the first error shows only the status text; the second shows it followed by
            // "(error,errorType,message)".
            final String errorCodeMessage = "(" + error + "," + errorType + "," + message + ")";
            errorCount++;
            final String errorText = getString(R.string.dfu_status_error) +
                    ((errorCount > 1) ? errorCodeMessage : "");
            progressBar.post(() -> {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(0);
                progressText.setText(errorText);
            });
            // Unlike completion and abort, the result is reported at once, so a retry can begin
            // before the notification is cancelled.
            onDfuResult(DfuStatus.DFU_ERROR);
            new Handler().postDelayed(() -> {
                NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(DfuBaseService.NOTIFICATION_ID);
            }, 200);
        }
    };

    /**
     * Connection events from lockDevice are ignored; the update flow relies on the scan timeout
     * and the DFU listener.
     */
    @Override
    public void onConnectionLost(NinjaLockDevice device) {

    }

    @Override
    public void onDeviceReady() {

    }

    @Override
    public void onError(int errorCode) {
    }

    /**
     * Results passed to onDfuResult. Each one selects the dialog shown, and its name goes into the
     * uploaded log.
     */
    enum DfuStatus {
        SUCCESS,
        DOWNLOAD_FAILED,
        TARGET_NOT_FOUND,
        CONNECT_FAILED,
        CONNECT_U_ERROR,
        CONNECT_P_ERROR,
        CONNECT_F_ERROR,
        NOT_UPDATEABLE,
        DFU_SERVICE_RUNNING,
        DFU_ABORT,
        DFU_ERROR
    }
}
