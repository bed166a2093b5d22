/*
 * Runs a firmware update for a lock over Bluetooth. A button click runs startFirmwareUpdate on a
 * background HandlerThread, which downloads the firmware zip to the cache directory, connects to
 * the lock, loads its history, refreshes its state, queues a firmware-update command, and then
 * scans for a device advertising the lock's BLE name plus "_FWUP". When that device is found,
 * startDfuService hands its address and the zip to the DFU library's service, whose progress
 * callbacks update the progress views and end in showResult. showResult either retries, if the
 * first or last attempt began under 10 seconds ago, or ends with a dialog and an uploaded
 * operation log. Whether lastAttemptTime is set decides which stage a retry restarts from.
 */
package com.pelrario.android.ninjalock.presenters.dfu;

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
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;
import com.pelrario.android.ninjalock.util.NinjaLockApi;
import com.pelrario.android.ninjalock.data.network.DfuService;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.LockStatus;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLock2Connection;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockCommand;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockConnection;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockDevice;
import com.pelrario.android.ninjalock.data.network.device.DeviceInfo;
import com.pelrario.android.ninjalock.data.network.device.OperationLog;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.keypad.dfu.KeypadDfuFragment;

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

public final class FirmwareUpdatePresenter extends PermissionFragment implements NinjaLockConnection.ConnectionListener {

    /**
     * Outcomes passed to showResult. Only SUCCESS bypasses the retry window and leads to the
     * version update. TARGET_NOT_FOUND and CONNECT_FAILED have their own dialogs, and every other
     * failure shares the abort dialog.
     */
    enum UpdateResult {
        SUCCESS, DOWNLOAD_FAILED, TARGET_NOT_FOUND, CONNECT_FAILED, CONNECT_U_ERROR, CONNECT_P_ERROR, CONNECT_F_ERROR,
        DFU_SERVICE_RUNNING, DFU_ABORT, DFU_ERROR
    }

    // Private Constants
    private static final int TIMEOUT_MS = 10000;

    private TextView firmwareVersionView;
    BluetoothAdapter adapter;

    private Button updateButton;
    /**
     * Only 0 is handled: startDfuService passes the zip to the DFU starter only in that case, and
     * startFirmwareUpdate always sets 0.
     */
    int firmwareSource;
    String firmwarePath;
    /**
     * Reset to null before each run, so setZip receives a null URI along with the downloaded file
     * path.
     */
    Uri firmwareUri;

    /**
     * Written by the scanner's found callback and read by startDfuService, including when
     * showResult retries the DFU stage. It is cleared once a result is final.
     */
    BluetoothDevice targetDevice;

    /**
     * The download, the blocking connection steps and the 15 second target timeout all run on this
     * thread's looper, not the UI thread.
     */
    HandlerThread dfuThread;
    Handler dfuHandler;

    TextView progressText;
    ProgressBar progressBar;
    TextView speedText;

    /**
     * Counts onError calls over the fragment's lifetime and is never reset. From the second error
     * on, the library's error details are added to the shown message.
     */
    private int errorCount;
    /**
     * Set by the first startFirmwareUpdate of an update and cleared when a result is final. While
     * non-null it marks an update in progress, and it anchors the retry window until a DFU attempt
     * starts.
     */
    private Date firstAttemptTime;
    /**
     * Set by the first startDfuService call of an update. Once non-null, retries restart at the
     * DFU service instead of re-downloading, and the window is measured from this time.
     */
    private Date lastAttemptTime;
    private boolean dfuFinished = false;

    // Latest firmware info
    private DeviceInfo firmwareInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The thread must be started before getLooper can return its looper for the handler below.
        dfuThread = new HandlerThread("NL2DfuFragmentThread");
        dfuThread.start();

        dfuHandler = new Handler(dfuThread.getLooper());
        errorCount = 0;
    }

    @Override
    public void onDestroy() {
        // Drops pending work, including a scheduled target timeout, so it cannot run after the
        // fragment is gone. quitSafely then lets messages already due finish.
        dfuHandler.removeCallbacksAndMessages(null);
        dfuThread.quitSafely();

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dfu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        firmwareVersionView = view.findViewById(R.id.text_view_dfu_firmware_version);
        progressText = view.findViewById(R.id.text_update_progress);
        progressBar = view.findViewById(R.id.progress_firmware);
        speedText = view.findViewById(R.id.text_update_speed);
        updateButton = view.findViewById(R.id.button_update_firmware);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The update starts only when hasStoragePermission returns 0. Any other value
                // leaves the click with no effect.
                if (hasStoragePermission() == 0)
                    startFirmwareUpdate();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads the latest firmware for the NINJALOCK2 type. If there is none, the fragment
        // removes itself through setFirmwareAvailable(false), and the button is never usable.
        firmwareInfo = NinjaLockApi.getLatestFirmwares().get(DeviceInfo.DeviceType.NINJALOCK2);
        if(firmwareInfo != null) {
            String firmwareVersionText = String.format(getString(R.string.id_lang_dfu_firmware_version_fmt), firmwareInfo.version);
            firmwareVersionView.setText(firmwareVersionText);
        } else {
            setFirmwareAvailable(false);
        }

        // Called here only for its side effect. The returned value is ignored, unlike in the click
        // handler.
        hasStoragePermission();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The DFU progress listener is registered only between onResume and onPause, so library
        // callbacks reach this fragment only while it is resumed. The screen is kept on for the
        // same span.
        DfuServiceListenerHelper.registerProgressListener(activity, progressListener);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();

        DfuServiceListenerHelper.unregisterProgressListener(activity, progressListener);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Clears the Bluetooth adapter field. With true it pops back to a named back-stack entry; with
     * false it pops only this fragment.
     */
    private void setFirmwareAvailable(boolean availability) {
        adapter = null;
        if (availability) {
            activity.popToNameIfPresent("64770cb996c2227c");
        } else {
            activity.popFragment();
        }
    }

    // ConnectionListener
    @Override
    public void onConnectFailed(NinjaLockConnection connection) {
    }

    @Override
    public void onStatusChanged(NinjaLockConnection connection, LockStatus status) {
    }

    @Override
    public void onConnectSucceeded(NinjaLockConnection connection) {
    }

    @Override
    public void onLinkLost(NinjaLockConnection connection, boolean enabled) {
        // When the flag is true, waits TIMEOUT_MS (10 s) on the UI thread. If an update is still
        // in progress by then and the DFU service is not running, it reports CONNECT_U_ERROR,
        // which may itself retry.
        if(enabled) {
            updateButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(firstAttemptTime != null) {
                        if(!isDfuServiceRunning()) {
                            showResult(UpdateResult.CONNECT_U_ERROR);
                        }
                    }
                }
            }, TIMEOUT_MS);
        }
    }

    @Override
    public void onAuthFailed(NinjaLockConnection connection) {
        // A failed authentication during the connect step is reported as CONNECT_P_ERROR through
        // the same retry logic.
        showResult(UpdateResult.CONNECT_P_ERROR);
    }

    @Override
    public void onMtuChanged(NinjaLockConnection connection, int mtu) {
        showResult(UpdateResult.CONNECT_F_ERROR);
    }

    /**
     * firstAttemptTime is set only when null, so retries started from showResult keep the original
     * start time. The 10 second retry window therefore counts from the user's click, not from each
     * retry.
     */
    void startFirmwareUpdate() {
        if(firstAttemptTime == null) {
            firstAttemptTime = new Date();
        }

        // Stays disabled until the user dismisses one of the result dialogs in showResult.
        updateButton.setEnabled(false);

        // The body runs on dfuThread, so the network and Bluetooth calls block that thread. Every
        // view change is posted back to the UI thread through a view.
        dfuHandler.post(new Runnable() {
            @Override
            public void run() {
                // Restore ui
                progressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                        progressText.setVisibility(View.VISIBLE);
                        progressText.setText(null);
                        speedText.setVisibility(View.VISIBLE);
                        speedText.setText(null);
                    }
                });

                // 1. download
                progressText.post(new Runnable() {
                    @Override
                    public void run() {
                        progressText.setText("Downloading...");
                    }
                });
                // This local shadows the field of the same name. It is copied into the field only
                // after the file check below passes.
                String firmwarePath = "";
                File cacheDir = activity.getCacheDir();
                // A fixed cache name, so each download overwrites the file from the previous
                // attempt.
                File cacheFile = new File(cacheDir, "firmware.zip");
                if (downloadFile(firmwareInfo.url, cacheFile)) {
                    firmwarePath = cacheFile.getAbsolutePath();
                }
                // Any download failure stops the run here with DOWNLOAD_FAILED, before any
                // connection is made.
                if (!(new File(firmwarePath)).exists()) {
                    progressText.post(new Runnable() {
                        @Override
                        public void run() {
                            progressText.setText("Download failed.");
                        }
                    });
                    showResult(UpdateResult.DOWNLOAD_FAILED);
                    return;
                }

                // 2. connect target and enqueue dfu command
                FirmwareUpdatePresenter.this.firmwareSource = 0;
                // The path is stored in the field because startDfuService reads it later, possibly
                // from a retry that skips this download.
                FirmwareUpdatePresenter.this.firmwarePath = null;
                FirmwareUpdatePresenter.this.firmwareUri = null;
                FirmwareUpdatePresenter.this.firmwarePath = firmwarePath;
                try {
                    // Without a lock connection object on the data source, nothing is attempted
                    // and the result is TARGET_NOT_FOUND.
                    if (dataSource != null && dataSource.status != null) {

                        progressText.post(new Runnable() {
                            @Override
                            public void run() {
                                progressText.setText("Connecting...");
                            }
                        });
                        // Registering this fragment routes link loss, authentication failure and
                        // MTU change from the connection into showResult.
                        dataSource.status.setConnectionListener(FirmwareUpdatePresenter.this);

                        // connect
                        final boolean connected = dataSource.status.connect();
                        if (!connected) {
                            showResult(UpdateResult.CONNECT_FAILED);
                            return;
                        }
                        // This cast assumes a second-generation lock connection. A
                        // ClassCastException would land in the generic catch below.
                        NinjaLock2Connection connection = (NinjaLock2Connection) dataSource.status;

                        // load history
                        progressText.post(new Runnable() {
                            @Override
                            public void run() {
                                progressText.setText("Loading history...");
                            }
                        });
                        // History loading and the state refresh finish before the update command
                        // is queued.
                        connection.loadHistory();

                        // refresh state
                        connection.refreshState();

                        // require update
                        progressText.post(new Runnable() {
                            @Override
                            public void run() {
                                progressText.setText("Requiring Update...");
                            }
                        });
                        // After this command the flow expects the lock to advertise under its BLE
                        // name plus "_FWUP". The scan below waits for that name.
                        NinjaLockCommand command = NinjaLockCommand.firmwareUpdate();
                        connection.queue.enqueue(command);
                        // Fires after 15 s unless onFound cancels it first. It stops the scan
                        // filter before reporting TARGET_NOT_FOUND, so a late match cannot start
                        // DFU after the failure.
                        final Runnable targetTimeout = new Runnable() {
                            @Override
                            public void run() {
                                BleLockScanner.getInstance().setTargetFilter(null, null);
                                showResult(UpdateResult.TARGET_NOT_FOUND);
                            }
                        };
                        dfuHandler.postDelayed(targetTimeout, 15000);

                        // onFound cancels the timeout first so it cannot report failure after a
                        // match. It then clears the filter so a second advertisement does not
                        // start DFU twice, stores the device, and starts the DFU service.
                        BleLockScanner.getInstance().setTargetFilter(Arrays.asList(new String[]{dataSource.bleName + "_FWUP"}), new BleLockScanner.DeviceFoundListener() {
                            @Override
                            public void onFound(BluetoothDevice device) {
                                dfuHandler.removeCallbacks(targetTimeout);

                                BleLockScanner.getInstance().setTargetFilter(null, null);
                                targetDevice = device;
                                startDfuService();
                            }
                        });

                    } else {
                        showResult(UpdateResult.TARGET_NOT_FOUND);
                    }

                } catch (Exception e) {
                    Guard.reset();
                }
            }
        });
    }

    /**
     * Example: with firstAttemptTime at 12:00:00.000 and a failure at 12:00:06.000, t = 10000 -
     * 6000 = 4000 > 0, so it retries; the same failure at 12:00:11.000 gives -1000 and becomes
     * final. SUCCESS, or a null firstAttemptTime, never retries.
     */
    private void showResult(UpdateResult result) {
        boolean shouldRetry = false;

        if(result != UpdateResult.SUCCESS) {
            Date now = new Date();
            if(firstAttemptTime != null) {
                if(lastAttemptTime == null) {
                    // The window is fixed at 10 seconds, the same length as TIMEOUT_MS but written
                    // separately.
                    long t = firstAttemptTime.getTime() + 10000l;
                    t -= now.getTime();
                    if(t > 0) {
                        shouldRetry = true;
                    }
                } else {
                    long t = lastAttemptTime.getTime() + 10000l;
                    t -= now.getTime();
                    if(t > 0) {
                        shouldRetry = true;
                    }
                }
            }
        }
        if(shouldRetry) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Retrying", Toast.LENGTH_SHORT).show();
                }
            });

            // Blocks whichever thread called showResult for 1 s. That is dfuThread for the
            // download and connect steps, and the thread delivering the callback for listener
            // results.
            AppUtils.sleepQuietly(1000);
            // With no DFU attempt yet, the retry redoes the whole run from the download. Otherwise
            // it restarts only the DFU service with the stored targetDevice.
            if(lastAttemptTime == null) {
                startFirmwareUpdate();
            } else {
                startDfuService();
            }
            return;
        }

        // Clearing these ends the update. The next click opens a fresh retry window, and a pending
        // onLinkLost check sees no update in progress.
        firstAttemptTime = null;
        lastAttemptTime = null;
        targetDevice = null;

        switch (result) {
            case SUCCESS:
                // On confirmation, the new version is recorded on the server and in the local
                // settings, and the button is re-enabled. A keypad update is offered if one
                // applies, then the fragment pops back.
                activity.showDialogRes(R.string.id_lang_common_confirmation, R.string.id_lang_dfu_update_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // update version and go back
                        NinjaLockApi.updateFirmwareVersion(dataSource.deviceId, firmwareInfo.version);
                        dataSource.settings.firmwareVersion = firmwareInfo.version;

                        updateButton.setEnabled(true);

                        // Check for keypad update
                        if(dataSource.keypads.size() > 0) {
                            // Only the first keypad is checked. The offer appears only when it is
                            // supported and the latest keypad firmware's version string differs
                            // from the installed one.
                            final NinjaLockDevice keypad = dataSource.keypads.get(0);
                            if(keypad.isSupportedDevice()) {
                                Map<DeviceInfo.DeviceType, DeviceInfo> firmwares = NinjaLockApi.getLatestFirmwares();
                                DeviceInfo updated = firmwares.get(DeviceInfo.DeviceType.KEYPAD);
                                if(updated != null && !updated.version.equals(keypad.info.version)) {
                                    activity.showDialogRes(R.string.id_lang_dfu_title, R.string.id_lang_keypad_new_firmware_found, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            KeypadDfuFragment fragment = new KeypadDfuFragment();
                                            fragment.dataSource = dataSource;
                                            fragment.lockDevice = keypad;
                                            activity.pushFragmentTitled(fragment);
                                        }
                                    }, false);
                                }
                            }
                        }

                        setFirmwareAvailable(true);
                    }
                }, false);
                break;

            case TARGET_NOT_FOUND:
                activity.showDialogRes(R.string.id_lang_common_error, R.string.id_lang_ninjalock_not_found, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateButton.setEnabled(true);
                    }
                }, false);
                break;

            case CONNECT_FAILED:
                activity.showDialogRes(R.string.id_lang_common_error, R.string.id_lang_ninjalock_connect_failed_suggest_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateButton.setEnabled(true);
                    }
                }, false);
                break;

            case DOWNLOAD_FAILED:
            case CONNECT_U_ERROR:
            case CONNECT_P_ERROR:
            case CONNECT_F_ERROR:
            case DFU_SERVICE_RUNNING:
            case DFU_ABORT:
            case DFU_ERROR:
                activity.showDialogRes(R.string.id_lang_common_error, R.string.id_lang_dfu_update_abort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateButton.setEnabled(true);
                    }
                }, false);
                break;

            default:
                break;
        }

        // The log is built right after the dialog is shown, not after it is dismissed. It includes
        // whatever progressText shows at that moment, such as the error text set by onError.
        OperationLog log = OperationLog.ofInfo("DFU, currentVer=" + dataSource.settings.firmwareVersion +
                ", latestVer=" + firmwareInfo.version +
                ", result=" + result.name() +
                ", text=" +  progressText.getText()
        );
        log.success = (result == UpdateResult.SUCCESS);
        log.operationType = OperationLog.OperationType.DFU;
        NinjaLockApi.uploadHiddenLog(dataSource.deviceId, log);
    }

    /**
     * Opens the URL twice: once to read the content length and once to stream the body. The whole
     * file is held in memory before it is written to targetFile.
     */
    private static boolean downloadFile(String fileURL, File targetFile) {
        try {
            URL url = new URL(fileURL);
            int length = url.openConnection().getContentLength();

            DataInputStream dis = new DataInputStream(url.openStream());

            byte[] buffer;

            // A negative length means the server gave no length, so the body is read in 8 KB
            // chunks until end of stream.
            if (length < 0) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = dis.read(chunk)) != -1) {
                    bos.write(chunk, 0, n);
                }
                buffer = bos.toByteArray();
            } else {
                buffer = new byte[length];
                // readFully throws EOFException, an IOException, if the stream ends before length
                // bytes, so a short body returns false.
                dis.readFully(buffer);
            }
            dis.close();

            DataOutputStream fos = new DataOutputStream(new FileOutputStream(targetFile));
            fos.write(buffer);
            fos.flush();
            fos.close();

            // Reached only after the file has been written, flushed and closed.
            return true;

        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException subclass, so it must be caught first. Both
            // paths call Guard.reset and return false.
            Guard.reset();

        } catch (IOException e) {
            Guard.reset();
        }
        return false;
    }

    /**
     * lastAttemptTime is set only on the first call of an update, so the retry window stays
     * anchored even when retries call this again. If the service is already running, it reports
     * DFU_SERVICE_RUNNING, which may retry after 1 s.
     */
    public void startDfuService() {
        if(lastAttemptTime == null) {
            lastAttemptTime = new Date();
        }
        if(isDfuServiceRunning()) {
            showResult(UpdateResult.DFU_SERVICE_RUNNING);
            return;
        }

        // Packet receipt notifications are turned on only below Android M (API 23). When on, they
        // arrive every 20 packets.
        boolean enableParts = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        final DfuServiceInitiator starter = new DfuServiceInitiator(targetDevice.getAddress())
                .setDeviceName(dataSource.bleName)
                .setKeepBond(false)
                .setForceDfu(true)
                .setPacketsReceiptNotificationsEnabled(enableParts)
                .setPacketsReceiptNotificationsValue(20)
                .setDisableNotification(true)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                ;

        if (firmwareSource == 0) {
            starter.setZip(firmwareUri, firmwarePath);
        }

        // The library runs the transfer in DfuService. Its progress comes back only through
        // progressListener, and only while the fragment is resumed.
        starter.start(activity, DfuService.class);
    }

    /**
     * Looks for a running service whose class name matches DfuService. On newer Android versions
     * getRunningServices lists only the caller's own services, which still covers DfuService.
     */
    private boolean isDfuServiceRunning() {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Each callback posts its view changes through progressBar because the library calls it off
     * the view's own flow. Phase changes show an indeterminate bar, and only onProgressChanged
     * sets a percentage.
     */
    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {

        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminate(true);
                    progressText.setText(R.string.dfu_status_connecting);
                }
            });
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminate(true);
                    progressText.setText(R.string.dfu_status_starting);
                }
            });
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminate(true);
                    progressText.setText(R.string.dfu_status_switching_to_dfu);
                }
            });
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(percent);
                }
            });
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminate(true);
                    progressText.setText(R.string.dfu_status_validating);
                }
            });
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminate(true);
                    progressText.setText(R.string.dfu_status_disconnecting);
                }
            });
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminate(false);
                    progressText.setText(R.string.dfu_status_completed);
                }
            });

            // Cancel the DFU notification after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);

                    showResult(UpdateResult.SUCCESS);
                }
            }, 200);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            // Resets the bar to 0. After the same 200 ms delay it cancels the notification and
            // reports DFU_ABORT, which may retry.
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(0);
                    progressText.setText(R.string.dfu_status_aborted);
                }
            });

            // Cancel the DFU notification after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);

                    showResult(UpdateResult.DFU_ABORT);
                }
            }, 200);

        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {

            // For example, error=1, errorType=2 and message "x" give "(1,2,x)". This text is
            // appended only from the second error onward, after ++errorCount.
            final String text = "(" + error + "," + errorType + "," + message + ")";

            final String errMessage = getString(R.string.dfu_status_error) + ((++errorCount <= 1) ? "" : text);

            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(0);
                    progressText.setText(errMessage);
                }
            });

            // Unlike the completed and aborted paths, the result is reported at once, and the
            // notification is cancelled separately after 200 ms.
            showResult(UpdateResult.DFU_ERROR);

            // Cancel the DFU notification after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200);

        }
    };
}
