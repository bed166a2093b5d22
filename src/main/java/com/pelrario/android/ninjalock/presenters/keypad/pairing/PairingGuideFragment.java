/*
 * Drives the first screen of keypad pairing. The Next button scans for a keypad on a private
 * background thread, asks the user to confirm the one it found, and then hands control to
 * RegisterStepRunnable. Each step posts the next RegisterStepRunnable onto the same handler, and
 * the nested presenter's connection callbacks post it again after a connect, a lost link or a
 * ready device. The progress flags, keypadCode and registeringLock are fields that the presenter
 * and the runnable share, and the runnable reads them to decide what comes next.
 */
package com.pelrario.android.ninjalock.presenters.keypad.pairing;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.StatusCode;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockDevice;
import com.pelrario.android.ninjalock.presenters.KeypadConnectPresenter;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.Locale;

public final class PairingGuideFragment extends PermissionFragment {

    Button nextButton;

    /**
     * Created with the fragment, but its ninjaLock is assigned only when the user confirms a
     * scanned keypad, just before the first step is posted.
     */
    KeypadRegisterTask registerTask = new KeypadRegisterTask(this);
    /**
     * The keypad being paired, set from the confirmation dialog and read by the later registration
     * steps for its bleName, ids and version info.
     */
    public NinjaLockDevice registeringLock;

    /**
     * Filled with the code the server sends back from registerToServer, and sent to the server
     * again by the naming step through updateKeypadKey.
     */
    String keypadCode;

    /**
     * Progress flags. RegisterStepRunnable runs the first step whose flag is still false, in the
     * order lockRegistered, nameSet, scanDone, lockReady, lockConfirmed, lockSaved. Only scanDone
     * is ever cleared again, in onConnectionLost.
     */
    boolean nameSet;
    boolean scanDone;
    boolean lockReady;
    boolean lockConfirmed;
    boolean lockRegistered;
    boolean lockSaved;

    protected HandlerThread handlerThread;
    protected Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A dedicated looper thread keeps the blocking scan loop and each step's server calls off
        // the UI thread, and runnables posted to handler run one at a time in posting order.
        handlerThread = new HandlerThread("KeypadRegisterFragment");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        // Pending steps, including the one-second readiness re-check, are removed before the
        // looper quits, so they do not run against a destroyed fragment.
        handler.removeCallbacksAndMessages(null);
        handlerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_keypad_register, root, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Next Button
        nextButton = view.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled for the whole attempt, and the cancel, not-found and
                // failure paths each turn it back on.
                nextButton.setEnabled(false);
                activity.showProgress(getString(R.string.id_lang_keypad_scaning));
                // 開始段階なのでデバイスをまだ取得できていない
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        NinjaLockDevice aLock = null;
                        // 10秒間のキーパッド探索
                        BleLockScanner scanner = BleLockScanner.getInstance();
                        // The loop polls once per second for up to 10 seconds. Because the sleep
                        // follows each pick, a keypad found on the first try still returns after
                        // about one second, and at most about ten picks are made.
                        final long timeout = System.currentTimeMillis() + 10000L;
                        while (aLock == null && System.currentTimeMillis() < timeout) {
                            aLock = scanner.pickKpDevice();
                            AppUtils.sleepQuietly(1000L);
                        }

                        if (aLock != null) {
                            // The keypad is tied to the lock being configured, and the
                            // firmware-version step later sends this groupId to the server.
                            aLock.groupId = dataSource.deviceId;
                            activity.dismissProgress();
                            final NinjaLockDevice found = aLock;
                            final String message =
                                    String.format(Locale.ENGLISH,
                                                  getString(R.string.id_lang_keypad_register_confirm_fmt),
                                                  aLock.bleName);
                            activity.showOkCancelDialog(getString(R.string.id_lang_common_confirmation), message,
                                       new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
                                               // Only the OK button gives the presenter its device.
                                               // The first step it posts finds lockRegistered false
                                               // and starts connect().
                                               registeringLock = found;
                                               registerTask.ninjaLock = registeringLock;
                                               handler.post(new RegisterStepRunnable(PairingGuideFragment.this));
                                           }
                                       },
                                       true,
                                       new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
                                               nextButton.setEnabled(true);
                                           }
                                       });
                        } else {
                            final int message;
                            // When nothing was picked, a nonzero scanner count selects the
                            // already-registered message and a zero count selects the not-found
                            // one.
                            if (scanner.countKpDevices() > 0) {
                                message = R.string.id_lang_keypad_scan_found_only_registerd;
                            } else {
                                message = R.string.id_lang_keypad_scan_not_found;
                            }

                            activity.dismissProgress();
                            activity.showDialogRes(R.string.id_lang_common_confirmation, message, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    nextButton.setEnabled(true);
                            }
                        },false);
                        }
                    }
                });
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

        activity.setActionBarVisible(true);

        // The left bar button is set up only while the app is active and its last recorded step is
        // FIVE. Pressing it finishes the activity with RESULT_OK, and the right button is hidden.
        if (NinjaLockApp.getInstance().active &&
            NinjaLockApp.getInstance().lastResult == NinjaLockApp.Step.FIVE) {
            // Left Button
            activity.setButtonText(R.id.bar_left_button, "NinjaStation\u306b\u623b\u308b");
            activity.setBarLeftVisibility(true, 0);
            activity.setLeftButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            });
            activity.setBarRightVisibility(false, 0);

        }
    }

    /**
     * キーパッドの登録をする Presenter
     */
    final class KeypadRegisterTask extends KeypadConnectPresenter {

        protected KeypadRegisterTask(PermissionFragment fragment) {
            super(fragment);
        }

        /**
         * Runs after each connect(), and its return value reaches onConnectResult. The first
         * connection registers the keypad with the server, and a later one asks the keypad for its
         * seed, once for each time scanDone is cleared.
         */
        @Override
        protected int onConnected() {
            if (!lockRegistered) {
                // サーバー登録が未済である

                // サーバから受信したコードを保持する
                final StringBuffer code = new StringBuffer();

                // バージョンが負ならばサーバ登録済み
                if (NinjaLockApi.getFirmwareVersion(ninjaLock.device.getName()) < 0.0f) {
                    // In this case lockRegistered stays false and no step is posted here, so what
                    // the user sees depends on onConnectResult.
                    return StatusCode.SERVER_REGISTERED.code;
                }
                // registerToServer fills the code buffer, and any nonzero status counts as
                // failure.
                int status = ninjaLock.registerToServer(dataSource.deviceId, code);
                if (status != 0) {
                    ninjaLock.setListener((NinjaLockDevice.DeviceCallback) null);
                    ninjaLock.disconnect();
                    // エラーを表示する
                    final String title = getString(R.string.id_lang_common_error);
                    final String message =
                            String.format(getString(R.string.id_lang_keypad_register_failed_message_with_code), status);
                    activity.showOkCancelDialog(title, message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            nextButton.setEnabled(true);
                            activity.dismissProgress();
                        }
                    }, false, null);
                    // This code tells onConnectResult that an error dialog is already showing, so
                    // it does not show a second one.
                    return StatusCode.KP_FAIL_WITH_DIALOG_SHOWED.code;
                }

                // The code is stored before the flag is set, because the posted step reads
                // keypadCode as soon as lockRegistered is true.
                keypadCode = code.toString();
                lockRegistered = true;
                PairingGuideFragment.this.handler.post(new RegisterStepRunnable(PairingGuideFragment.this));
                return StatusCode.SUCCESS.code;
            } else {
                // サーバー登録は済ませた
                if (!scanDone) {
                    // キーパッドの情報修得をリクエストする
                    ninjaLock.requestSeed();
                    // scanDone is set as soon as the request is sent, not when data arrives. The
                    // lockReady step is what waits for the received version.
                    scanDone = true;
                    return StatusCode.SUCCESS.code;
                } else {
                    return StatusCode.SUCCESS.code;
                }
            }
        }

        @Override
        protected void onConnectResult(int code) {
            final int successCode = StatusCode.SUCCESS.code;
            final int dialogShowedCode = StatusCode.KP_FAIL_WITH_DIALOG_SHOWED.code;

            // Any code other than SUCCESS and the dialog-shown code goes to showError. The button
            // is re-enabled through nextButton.post, which runs the change on the view's UI
            // thread.
            if (code != successCode && code != dialogShowedCode) {
                // エラーを表示する
                nextButton.post(new Runnable() {
                    @Override
                    public void run() {
                        nextButton.setEnabled(true);
                    }
                });
                activity.dismissProgress();
                showError(code);
            }

            // This runs for every result, success included.
            connecting = false;
            stopThread();
        }

        @Override
        protected void finishConnect(int code) {
            stopThread();
        }

        @Override
        public void onConnectionLost(NinjaLockDevice device) {
            super.onConnectionLost(device);

            // ドアステータスの受信を完了したらもう一度スキャンのスレッドを生成する
            // 途中再接続などがあった場合 ready ならもう一度スキャンはしない
            if (!lockReady) {
                scanDone = false;
            }

            // 次のスレッドの実行
            PairingGuideFragment.this.handler.post(new RegisterStepRunnable(PairingGuideFragment.this));
        }

        @Override
        public void onDeviceReady() {
            // Re-runs whichever step comes first among the flags that are still false.
            PairingGuideFragment.this.handler.post(new RegisterStepRunnable(PairingGuideFragment.this));
        }
    }
}
