/*
 * Lets a user type raw command bytes as hex and send them to the type-2 lock held in
 * dataSource.status, logging each sent payload beside the bytes the lock acknowledged. Connecting
 * runs as a task on a private HandlerThread. Sending only enqueues on the lock's command queue,
 * and the answer arrives through the command's callback. Every log line goes through appendLog, so
 * it reaches the TextView on that view's thread. onPause disconnects, so after returning to the
 * screen another Connect tap is needed before Send succeeds.
 */
package com.pelrario.android.ninjalock.presenters.direct;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLock2Connection;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockCommand;
import com.pelrario.android.ninjalock.data.network.device.OperationLog;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

/**
 * The lock's direct command console, beside the keypad's: connects to the type-2 lock through its
 * connection, sends each typed raw command and shows the answer, leaving a hidden log as the
 * keypad's console does.
 */
public final class CommandTestFragment extends PermissionFragment {
    EditText commandInput;
    TextView logView;
    // Connecting waits up to 15 s, so it runs on this thread.
    private HandlerThread handlerThread;
    /**
     * Bound to handlerThread's looper, so posted connect tasks run one at a time, in tap order,
     * off the UI thread.
     */
    Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.handlerThread = new HandlerThread("CommandTestFragmentThread");
        // start must come before getLooper on the next line, because a HandlerThread that was
        // never started has no looper to hand out.
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        // Quitting drops connect tasks still waiting; a task already inside connect runs to its
        // end.
        this.handlerThread.quit();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalock_nl2_command_test, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.text_view_nl2test_header_title)).setText("Direct Command");
        // The keypad's connection options and presets are not the lock's; leaving the screen disconnects.
        for (int id : new int[]{R.id.edit_text_nl2test_connect_protocol, R.id.check_box_nl2test_pwd_seed, R.id.check_box_nl2test_subscribe,
                R.id.check_box_nl2test_set_time, R.id.check_box_nl2test_read_history, R.id.button_nl2test_preset_commands,
                R.id.button_disconnect, R.id.text_view_nl2test_connection_status}) {
            view.findViewById(id).setVisibility(View.GONE);
        }
        this.commandInput = (EditText) view.findViewById(R.id.edit_text_nl2test_command_bytes);
        this.logView = (TextView) view.findViewById(R.id.text_view_nl2test_log);

        view.findViewById(R.id.button_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Read when the task runs, not at view creation, so the current status is
                        // used; null means there is no connection object to try.
                        NinjaLock2Connection lock = (NinjaLock2Connection) dataSource.status;
                        if (lock == null) {
                            appendLog("Connect failed (scan peripheral not found)\n");
                        } else {
                            appendLog(lock.connect() ? "Connect success\n" : "Connect failed\n");
                        }
                    }
                });
            }
        });

        view.findViewById(R.id.button_nl2test_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on the UI thread; nothing here blocks, because the command is only queued
                // and answered later.
                NinjaLock2Connection lock = (NinjaLock2Connection) dataSource.status;
                byte[] cmdData = AppUtils.hexToBytes(commandInput.getText().toString());
                // Any one of these stops the send before parsing: no connection, a link not yet
                // connected, a null result from hexToBytes, or no bytes typed.
                if (lock == null || !lock.isConnected() || cmdData == null || cmdData.length == 0) {
                    appendLog("Send failed\n");
                    return;
                }
                NinjaLockCommand command = NinjaLockCommand.parse(cmdData);
                // The answer comes on the Bluetooth thread; it is shown and uploaded as a hidden
                // operation log under the lock's id.
                command.responseCallback = new NinjaLockCommand.CommandCallback() {
                    @Override
                    public void onResponse(NinjaLockCommand command, int resultCode) {
                        // The command's payload as sent and its ackBytes as received, each as hex
                        // on its own line.
                        String logData = "⬆Send:  " + AppUtils.bytesToHex(command.payload) + "\n⬇Receive:  " + AppUtils.bytesToHex(command.ackBytes) + "\n";
                        appendLog(logData);
                        // This callback runs on the Bluetooth thread, so NinjaLockApi.post does
                        // the request there directly instead of starting a worker thread. The
                        // boolean result is not checked, so a failed upload leaves only the
                        // on-screen line.
                        NinjaLockApi.uploadHiddenLog(dataSource.deviceId, OperationLog.ofInfo("(SEND TEST) " + dataSource.bleName + " " + logData));
                    }
                };
                // responseCallback is set above, before the command is queued, so it is in place
                // whenever the answer arrives.
                lock.queue.enqueue(command);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen drops the link; a null status means there is nothing to close.
        if (dataSource.status != null) {
            dataSource.status.disconnect();
        }
    }

    private void appendLog(final String text) {
        // Callers run on the handler thread and on the Bluetooth thread, but a TextView must be
        // changed on its UI thread. post queues each append there in call order.
        logView.post(new Runnable() {
            @Override
            public void run() {
                logView.append(text);
            }
        });
    }
}
