/*
 * Test screen for a keypad lock that connects to one BLE device, sends it hex commands typed by
 * hand, and prints what goes up and comes back into a scrolling log. Connect work runs on a
 * private HandlerThread so the 15-second scan wait and the connect call do not block the UI
 * thread, while every view change is posted back to its view. The device is held in the public
 * adapter field, and the inner CommandSender, a KeypadConnectPresenter, is attached to it as
 * listener and turns the first line of the command box into a queued NinjaLockCommand. A Runnable
 * on the same handler polls the connection state every second while the view is shown, and onPause
 * detaches the callback, disconnects and restores the adapter's connection settings.
 */
package com.pelrario.android.ninjalock.presenters.keypadtest;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.StatusCode;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockCommand;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockDevice;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockListener;
import com.pelrario.android.ninjalock.data.network.device.OperationLog;
import com.pelrario.android.ninjalock.data.network.device.setting.SettingFlags;
import com.pelrario.android.ninjalock.presenters.KeypadConnectPresenter;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * NL2 Direct command test fragment.
 * - 输入蓝牙连接参数、指令参数, 消息推送到UI显示
 */
public final class KeypadCommandTestFragment extends PermissionFragment {
    // 蓝牙连接参数
    private Button connectButton, disconnectButton;
    /**
     * Hex text whose first byte becomes adapter.sequence on Connect; set to "00" when the view is
     * created.
     */
    EditText protocolInput;
    /**
     * pwdSeedCheckBox feeds adapter.autoAuthenticate and subscribeCheckBox feeds
     * adapter.retryOnFailure; the second box is hidden here, so its value is only whatever state
     * the layout gives it.
     */
    CheckBox pwdSeedCheckBox, subscribeCheckBox;
    /**
     * Both boxes are hidden in onViewCreated and are not read anywhere in this class.
     */
    private CheckBox setTimeCheckBox, readHistoryCheckBox;
    // 蓝牙连接状态显示
    private TextView connectionStatusView;
    // 指令参数
    private Button presetButton;
    /**
     * Holds one or more hex commands, one per line; each Send consumes only the first line and
     * writes the rest back into this box.
     */
    EditText commandInput;
    private Button sendButton;

    // 消息推送
    ScrollView logScrollView;
    /**
     * Receives every log line through appendLog or a post from the device callbacks, so text is
     * appended in the order the posts reach the UI queue.
     */
    TextView logView;

    // 标题
    private TextView headerTitleView;

    // 内部处理对象
    public NinjaLockDevice adapter;
    /**
     * Built with this fragment so the presenter can reach the views; its ninjaLock field is filled
     * in only when Connect finds a device.
     */
    public CommandSender commandSender = new CommandSender(this);
    // 独立线程,避免UI线程等待
    private HandlerThread handlerThread;
    /**
     * Bound to handlerThread's looper in onCreate, so Connect work and the status poller run on
     * that thread and not on the UI thread.
     */
    Handler handler;
    // 连接状态定时更新任务
    private Runnable connectStatusUpdater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The thread has to be started before getLooper() returns a usable looper for the Handler
        // on the next lines.
        this.handlerThread = new HandlerThread("KP1CommandTestFragmentThread");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        // Passing null drops every pending Runnable, including the self-reposting status poller,
        // before the looper is quit so no task runs after the thread ends.
        handler.removeCallbacksAndMessages(null);
        this.handlerThread.quit();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_ninjalock_nl2_command_test, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every view must be found before the listeners below are set, since those listeners and
        // appendLog reference these fields directly.
        this.headerTitleView = (TextView) view.findViewById(R.id.text_view_nl2test_header_title);
        this.protocolInput = (EditText) view.findViewById(R.id.edit_text_nl2test_connect_protocol);
        this.pwdSeedCheckBox = (CheckBox) view.findViewById(R.id.check_box_nl2test_pwd_seed);
        this.subscribeCheckBox = (CheckBox) view.findViewById(R.id.check_box_nl2test_subscribe);
        this.setTimeCheckBox = (CheckBox) view.findViewById(R.id.check_box_nl2test_set_time);
        this.readHistoryCheckBox = (CheckBox) view.findViewById(R.id.check_box_nl2test_read_history);
        this.disconnectButton = (Button) view.findViewById(R.id.button_disconnect);
        this.connectButton = (Button) view.findViewById(R.id.button_connect);
        this.connectionStatusView = (TextView) view.findViewById(R.id.text_view_nl2test_connection_status);
        this.commandInput = (EditText) view.findViewById(R.id.edit_text_nl2test_command_bytes);
        this.presetButton = (Button) view.findViewById(R.id.button_nl2test_preset_commands);
        this.sendButton = (Button) view.findViewById(R.id.button_nl2test_send);
        this.logScrollView = (ScrollView) view.findViewById(R.id.scroll_view_nl2test_log);
        this.logView = (TextView) view.findViewById(R.id.text_view_nl2test_log);

        // ------- Button Observer
        this.connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String buttonText = ((Button) v).getText().toString();
                // The click is logged on the UI thread before any connect work, so the log shows
                // the button label and a UTC timestamp even if the connect later fails.
                appendLog("\n[" + buttonText + "] Push: " + AppUtils.formatDateTimeMillisUtc(new Date()) + " (UTC)\n");
                // 强制隐藏键盘
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // Everything after the keyboard hiding runs on handlerThread because the scan loop
                // can sleep for up to about 15 seconds.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh scan is attempted only when a device is set and not already
                        // ready; clearing adapter.device first means the check after bindDevices
                        // shows whether this scan found the peripheral.
                        if (KeypadCommandTestFragment.this.adapter != null && !KeypadCommandTestFragment.this.adapter.isKeypadReady()) {
                            // 重置扫描peripheral
                            KeypadCommandTestFragment.this.adapter.device = null;
                            BleLockScanner.getInstance().bindDevices(Arrays.asList(KeypadCommandTestFragment.this.adapter));
                            if (KeypadCommandTestFragment.this.adapter.device == null) {
                                KeypadCommandTestFragment.this.activity.showProgress(getString(R.string.id_lang_keypad_lock_unlock_press_progress));
                                Date start = new Date();
                                while (true) {
                                    // The loop retries bindDevices once a second until device is
                                    // set or 15 * 1000 = 15000 ms have passed since start, which
                                    // gives roughly 15 attempts before it gives up.
                                    if (start.getTime() + (15 * 1000) > (new Date()).getTime()) {
                                        // 扫描peripheral, 未找到则sleep 1秒
                                        BleLockScanner.getInstance().bindDevices(Arrays.asList(KeypadCommandTestFragment.this.adapter));
                                        if (KeypadCommandTestFragment.this.adapter.device != null) {
                                            break;
                                        }
                                        AppUtils.sleepQuietly(1000L);
                                    } else {
                                        break;
                                    }
                                }
                                KeypadCommandTestFragment.this.activity.dismissProgress();
                            }
                        }

                        // Reached both after a scan and when the device was already ready; a null
                        // device here means the scan timed out, which goes to the "scan peripheral
                        // not found" branch.
                        if (KeypadCommandTestFragment.this.adapter != null && KeypadCommandTestFragment.this.adapter.device != null) {
                            activity.showProgress(getString(R.string.id_lang_progress_connecting));
                            // The listener is replaced on every Connect, so only the latest
                            // connection's callbacks write to the log.
                            KeypadCommandTestFragment.this.adapter.callback = new NinjaLockListener() {
                                @Override
                                public void onData(final byte[] retData) {
                                    // Incoming characteristic data is posted to logView so the
                                    // append runs on the UI thread, whatever thread delivers
                                    // onData.
                                    logView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            StringBuilder details = new StringBuilder();
                                            details.append("⬇onCharacteristicUpdated:  ").append(AppUtils.bytesToHex(retData)).append("\n");
                                            appendLog(details.toString());
                                        }
                                    });
                                }
                                @Override
                                public void onCommandComplete(final NinjaLockCommand command) {
                                    // On each completed command, logs the send time, the plain
                                    // payload and the bytes actually sent, then uploads the same
                                    // text as a hidden OperationLog under the adapter's groupId.
                                    logView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            StringBuilder details = new StringBuilder();
                                            details.append("⬆Send:  ").append(AppUtils.formatDateTimeMillisUtc(command.sentAt)).append(" (UTC)").append("\n");
                                            details.append("  Plain HEX:  ").append(AppUtils.bytesToHex(command.payload)).append("\n");
                                            details.append("  Cipher HEX:  ").append(AppUtils.bytesToHex(command.sentBytes)).append("\n");
                                            String logData = details.toString();
                                            appendLog(logData);

                                            OperationLog operationLog = OperationLog.ofInfo("(SEND TEST) " + KeypadCommandTestFragment.this.adapter.bleName + " " + logData);
                                            NinjaLockApi.uploadHiddenLog(KeypadCommandTestFragment.this.adapter.groupId, operationLog);
                                        }
                                    });
                                }
                                @Override
                                public void onCommandError(final NinjaLockCommand command, final String errMsg) {
                                    // Logs the raw response and the decrypted ack bytes; errMsg is
                                    // appended only when non-null, so a null message still
                                    // produces a log entry without the error text.
                                    logView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            StringBuilder details = new StringBuilder();
                                            details.append("⬇Receive Decrypted:  ").append(AppUtils.formatDateTimeMillisUtc(new Date())).append(" (UTC)").append("\n");
                                            details.append("  Response HEX: ").append(AppUtils.bytesToHex(command.responseBytes)).append("\n");
                                            details.append("  Decipher HEX: ").append(AppUtils.bytesToHex(command.ackBytes)).append("\n");
                                            if (errMsg != null) {
                                                details.append(errMsg);
                                            }
                                            String logData = details.toString();
                                            appendLog(logData);
                                            OperationLog operationLog = OperationLog.ofInfo("(SEND TEST) " + KeypadCommandTestFragment.this.adapter.bleName + " " + logData);
                                            NinjaLockApi.uploadHiddenLog(KeypadCommandTestFragment.this.adapter.groupId, operationLog);
                                        }
                                    });
                                }
                            };
                            // 设置参数
                            String sequence = KeypadCommandTestFragment.this.protocolInput.getText().toString();
                            // Only the first parsed byte is used: "00" gives sequence 0, and
                            // "0A1B" gives 0x0A with 0x1B ignored; empty or unparsable input stops
                            // the connect and dismisses the progress dialog.
                            byte[] sequenceBytes = AppUtils.hexToBytes(sequence);
                            if (sequenceBytes == null || sequenceBytes.length == 0) {
                                appendLog("Connect failed (invalid protocol input)\n");
                                activity.dismissProgress();
                                return;
                            }
                            KeypadCommandTestFragment.this.adapter.sequence = sequenceBytes[0];
                            // auto-auth
                            KeypadCommandTestFragment.this.adapter.autoAuthenticate = KeypadCommandTestFragment.this.pwdSeedCheckBox.isChecked();
                            // Both settings must be on the adapter before adapter.connect() below,
                            // since onPause later restores them to true.
                            KeypadCommandTestFragment.this.adapter.retryOnFailure = KeypadCommandTestFragment.this.subscribeCheckBox.isChecked();
                            // 连接
                            KeypadCommandTestFragment.this.commandSender.ninjaLock = KeypadCommandTestFragment.this.adapter;
                            // The sender gets the device and becomes its listener before connect()
                            // is called, so the presenter is attached by the time the connection
                            // starts.
                            KeypadCommandTestFragment.this.adapter.setListener(KeypadCommandTestFragment.this.commandSender);
                            // Sets the status label to "Connecting" right away; the label is
                            // corrected from the adapter's real state once connect() returns.
                            KeypadCommandTestFragment.this.checkStoragePermission(ConnectStatus.CONNECT);
                            // 进行连接
                            boolean connectResult = KeypadCommandTestFragment.this.adapter.connect();
                            // The result only chooses between the two log lines; the status label
                            // is set from isConnecting() and isKeypadReady() below, not from this
                            // value.
                            if (connectResult) {
                                appendLog("Connect success\n");
                            } else {
                                appendLog("Connect failed\n");
                            }
                            // 主动更新一次连接状态
                            if (adapter != null && adapter.isConnecting()) {
                                // The same three-way check as the poller in onResume: connecting
                                // shows "Connecting", ready shows "Connected", and anything else
                                // shows "Disconnected".
                                KeypadCommandTestFragment.this.checkStoragePermission(ConnectStatus.CONNECT);
                            } else if (adapter != null && adapter.isKeypadReady()) {
                                KeypadCommandTestFragment.this.checkStoragePermission(ConnectStatus.CONNECTED);
                            } else {
                                KeypadCommandTestFragment.this.checkStoragePermission(ConnectStatus.UNKNOWN);
                            }
                            activity.dismissProgress();
                        } else {
                            // This branch does not call dismissProgress; the scan branch above has
                            // already dismissed its own dialog.
                            appendLog("Connect failed (scan peripheral not found)\n");
                        }
                    }
                });
            }
        });

        this.disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String buttonText = ((Button) v).getText().toString();
                appendLog("\n[" + buttonText + "] Push: " + AppUtils.formatDateTimeMillisUtc(new Date()) + " (UTC)\n");
                // 强制隐藏键盘
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Disconnect runs on the UI thread and needs both the adapter and a bound device;
                // otherwise it only logs a failure.
                if (KeypadCommandTestFragment.this.adapter == null || KeypadCommandTestFragment.this.adapter.device == null) {
                    appendLog("Disconnect failed (peripheral not found)\n");
                } else {
                    // The sender is attached again before disconnecting, so the label is set to
                    // "Disconnecting" before disconnect() and then re-read from the adapter.
                    KeypadCommandTestFragment.this.adapter.setListener(KeypadCommandTestFragment.this.commandSender);
                    // 更新断开状态
                    KeypadCommandTestFragment.this.checkStoragePermission(ConnectStatus.DISCONNECT);
                    // "Disconnect success" is logged right after this call whatever the call does,
                    // and the status check below then shows the state the adapter reports.
                    KeypadCommandTestFragment.this.adapter.disconnect();
                    // 断开连接
                    appendLog("Disconnect success\n");
                    // 主动更新一次连接状态
                    if (adapter != null && adapter.isConnecting()) {
                        KeypadCommandTestFragment.this.checkStoragePermission(ConnectStatus.CONNECT);
                    } else if (adapter != null && adapter.isKeypadReady()) {
                        KeypadCommandTestFragment.this.checkStoragePermission(ConnectStatus.CONNECTED);
                    } else {
                        KeypadCommandTestFragment.this.checkStoragePermission(ConnectStatus.UNKNOWN);
                    }
                }
            }
        });

        // 快捷命令
        List<String> command_list = new ArrayList<>(Arrays.asList(TestCommand.allLabels()));
        // allLabels yields four labels and DEVELOP_TEST's label is removed, so the dialog lists
        // three: "Clear Input", "Keep Connect ON" and "Keep Connect OFF".
        command_list.remove(TestCommand.DEVELOP_TEST.label());
        final String[] ss = command_list.toArray(new String[command_list.size()]);
        this.presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // which is an index into ss, so the chosen label maps back to its TestCommand
                // through fromLabel.
                activity.showListDialog(null, ss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selValue = ss[which];
                        TestCommand command = TestCommand.fromLabel(selValue);
                        appendLog("[Spinner select] "+selValue + "\n");
                        String info = "";
                        NinjaLockDevice device = KeypadCommandTestFragment.this.adapter;
                        // Each case only builds text for the command box; nothing is sent until
                        // the user presses Send.
                        switch (command) {
                            case CLEAR:
                                info = "";
                                break;
                            case SET_CONNECT_MODE_ON:
                                // Works on the result of saved.copy() rather than on saved itself,
                                // forces flagValue to 1, and turns both wake-up options on and the
                                // LED option off.
                                SettingFlags resetFlagsOn = device.settings.saved.copy();
                                resetFlagsOn.flagValue = 1; // 强制重置为0x01
                                resetFlagsOn.keepWakeUpEnable = true;
                                resetFlagsOn.keepLedOnEnable = false;
                                resetFlagsOn.nfcSwingWakeUpEnable = true;
                                // The flags are encoded with toBytes, wrapped as a set-option
                                // command, and its payload is shown as hex; the OFF case does the
                                // same with both wake-up options off.
                                NinjaLockCommand cmdOn = NinjaLockCommand.setOptionDevice(resetFlagsOn.toBytes());
                                info = AppUtils.bytesToHex(cmdOn.payload);
                                break;
                            case SET_CONNECT_MODE_OFF:
                                SettingFlags resetFlagsOff = device.settings.saved.copy();
                                resetFlagsOff.flagValue = 1; // 强制重置为0x01
                                resetFlagsOff.keepWakeUpEnable = false;
                                resetFlagsOff.keepLedOnEnable = false;
                                resetFlagsOff.nfcSwingWakeUpEnable = false;
                                NinjaLockCommand cmdOff = NinjaLockCommand.setOptionDevice(resetFlagsOff.toBytes());
                                info = AppUtils.bytesToHex(cmdOff.payload);
                                break;
                            case DEVELOP_TEST:
                                info = "0FF1CE";
                                break;
                        }
                        // Replaces the whole command box, so any queued lines are lost; CLEAR
                        // leaves it empty.
                        KeypadCommandTestFragment.this.commandInput.setText(info);
                    }
                });
            }
        });
        // 发送指令
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String buttonText = ((Button) v).getText().toString();
                appendLog("\n[" + buttonText + "] Push: " + AppUtils.formatDateTimeMillisUtc(new Date()) + " (UTC)\n");
                // 强制隐藏键盘
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Send needs a bound device and a ready keypad; in that case
                // CommandSender.connect() is called, and its onConnected override takes the next
                // line from the command box.
                if(KeypadCommandTestFragment.this.adapter == null || KeypadCommandTestFragment.this.adapter.device == null) {
                    appendLog("Send failed (peripheral not found)\n");
                } else {
                    if (KeypadCommandTestFragment.this.adapter.isKeypadReady()) {
                        KeypadCommandTestFragment.this.commandSender.connect();
                    } else {
                        appendLog("Send failed (not connected)\n");
                    }
                }
            }
        });

        // Sets the defaults for this screen: protocol byte 00, auto-authenticate on, and three of
        // the options hidden.
        this.headerTitleView.setText("Keypad Direct Command");
        this.protocolInput.setText("00");
        this.pwdSeedCheckBox.setChecked(true);
        this.subscribeCheckBox.setVisibility(View.GONE);
        this.setTimeCheckBox.setVisibility(View.GONE);
        this.readHistoryCheckBox.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The poller is created once and reused, so removeCallbacks below can find the instance
        // already queued by an earlier resume.
        if (connectStatusUpdater == null) {
            connectStatusUpdater = new Runnable() {
                @Override
                public void run() {
                    // 主动更新一次连接状态
                    if (KeypadCommandTestFragment.this.getView() != null && KeypadCommandTestFragment.this.getView().isShown()) {
                        // Polls only while the view exists and is shown; the task reposts itself
                        // either way, so it keeps running on the handler until it is removed.
                        if (adapter != null && adapter.isConnecting()) {
                            KeypadCommandTestFragment.this.checkStoragePermission(ConnectStatus.CONNECT);
                        } else if (adapter != null && adapter.isKeypadReady()) {
                            KeypadCommandTestFragment.this.checkStoragePermission(ConnectStatus.CONNECTED);
                        } else {
                            KeypadCommandTestFragment.this.checkStoragePermission(ConnectStatus.UNKNOWN);
                        }
                    }
                    // 激活定时更新
                    if (KeypadCommandTestFragment.this.handler != null) {
                        // Reposting a delay of 1 * 1000 ms after each run gives a status refresh
                        // about once a second.
                        KeypadCommandTestFragment.this.handler.postDelayed(this, 1 * 1000);
                    }
                }
            };
        }

        // Removing before posting keeps a repeated resume from running two copies of the poller at
        // once.
        if (handler != null) {
            // 移除已有定时任务
            handler.removeCallbacks(connectStatusUpdater);
            // 首次立即激活定时更新,之后每隔1秒进行更新
            handler.post(connectStatusUpdater);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 清除连接对象
        if (adapter != null) {
            // The callback is cleared first so that log posts stop, then the device disconnects
            // and sequence, autoAuthenticate and retryOnFailure are set back to 0, true and true.
            adapter.callback = null;
            adapter.disconnect();
            adapter.sequence = 0;
            adapter.autoAuthenticate = true;
            adapter.retryOnFailure = true;
        }
    }

    /**
     * Presenter bound to this fragment that turns the command box's first line into a queued
     * command and logs any failure code.
     */
    final class CommandSender extends KeypadConnectPresenter {

        protected CommandSender(PermissionFragment fragment) {
            super(fragment);
        }


        @Override
        protected int onConnected() {
            // Splits at the first newline: "AA01\nBB02\nCC" sends AA01 and leaves "BB02\nCC" in
            // the box for the next Send; input without a newline is sent whole and the box is
            // cleared.
            String command = KeypadCommandTestFragment.this.commandInput.getText().toString();
            int sepIndex = command.indexOf("\n");
            String singleCommand;
            String processedText;
            if (sepIndex == -1) {
                singleCommand = command;
                processedText = "";
            } else {
                singleCommand = command.substring(0, sepIndex);
                int nextIndex = sepIndex + 1;
                if (command.length() > sepIndex) {
                    processedText = command.substring(nextIndex);
                } else {
                    processedText = "";
                }
            }
            // The rest of the text is written back through a post to commandInput, so the change
            // runs on the UI thread.
            final String text = processedText;
            KeypadCommandTestFragment.this.commandInput.post(new Runnable() {
                @Override
                public void run() {
                    KeypadCommandTestFragment.this.commandInput.setText(text);
                }
            });
            // An empty first line or text that hexToBytes rejects returns INVALID_COMMAND_FMT and
            // queues nothing, though the box has already been trimmed.
            byte[] cmdData = AppUtils.hexToBytes(singleCommand);
            if (cmdData == null || cmdData.length == 0) {
                return StatusCode.INVALID_COMMAND_FMT.code;
            } else {
                NinjaLockDevice device = KeypadCommandTestFragment.this.adapter;
                NinjaLockCommand parsedCommand = NinjaLockCommand.parse(cmdData);
                // The parsed command goes onto the adapter's own queue; its result comes back
                // through the onCommandComplete and onCommandError callbacks set during Connect.
                device.queue.enqueue(parsedCommand);
                return StatusCode.SUCCESS.code;
            }
        }

        @Override
        protected void finishConnect(final int code) {
            // Only non-success codes reach the log, as "ERROR_CODE=" followed by the number;
            // success adds nothing here.
            if (code != StatusCode.SUCCESS.code) {
                logView.post(new Runnable() {
                    @Override
                    public void run() {
                        logView.append("ERROR_CODE=" + code + "\n");
                    }
                });
            }
        }
    }

    /**
     * Integer codes for the status label; the protected constructor keeps it from being built as a
     * plain public object.
     */
    public static final class ConnectStatus {
        public static final int CONNECT = 1;
        public static final int CONNECTED = 2;
        public static final int DISCONNECT = 3;
        public static final int UNKNOWN = 4;
        private static final int[] stateValues = {CONNECT, CONNECTED, DISCONNECT, UNKNOWN};

        public static int[] getStates() {
            // Returns a clone, so a caller that edits the array cannot change stateValues.
            return stateValues.clone();
        }

        protected ConnectStatus() {}
    }

    /**
     * Despite its name, this only posts a status-label update to the UI thread; it can be called
     * from handlerThread or the UI thread.
     */
    private void checkStoragePermission(final int status) {
        connectionStatusView.post(new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    case ConnectStatus.CONNECT:
                        KeypadCommandTestFragment.this.connectionStatusView.setText("Connection: Connecting");
                        break;
                    case ConnectStatus.CONNECTED:
                        KeypadCommandTestFragment.this.connectionStatusView.setText("Connection: Connected");
                        break;
                    case ConnectStatus.DISCONNECT:
                        KeypadCommandTestFragment.this.connectionStatusView.setText("Connection: Disconnecting");
                        break;
                    case ConnectStatus.UNKNOWN:
                        // UNKNOWN displays as "Disconnected", and only a code outside 1–4 reaches
                        // the default "Unknown" text.
                        KeypadCommandTestFragment.this.connectionStatusView.setText("Connection: Disconnected");
                        break;
                    default:
                        KeypadCommandTestFragment.this.connectionStatusView.setText("Connection: Unknown");
                        break;
                }
            }
        });
    }

    /**
     * Safe to call from any thread because the text is posted to logView before it is appended.
     */
    private void appendLog(String text) {
        logView.post(new Runnable() {
            @Override
            public void run() {
                KeypadCommandTestFragment.this.logView.append(text);
                // scroll到底部
                KeypadCommandTestFragment.this.logScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posting again queues the scroll behind the append, so getBottom() is
                        // read on a later pass of the UI queue after the new text.
                        KeypadCommandTestFragment.this.logScrollView.scrollTo(0, KeypadCommandTestFragment.this.logView.getBottom());
                    }
                });
            }
        });
    }

    // 快捷命令
    enum TestCommand {
        /**
         * Order here fixes the order of allLabels() and so the order of the preset dialog.
         */
        CLEAR,
        SET_CONNECT_MODE_ON,
        SET_CONNECT_MODE_OFF,
        DEVELOP_TEST;

        /**
         * Linear match on label(); a label that matches no constant returns null.
         */
        public static TestCommand fromLabel(String lbl) {
            TestCommand[] vls = values();
            for (TestCommand it : vls) {
                if (it.label().equals(lbl)) {
                    return it;
                }
            }
            return null;
        }

        /**
         * Builds one label for each constant, in values() order.
         */
        public static String[] allLabels() {
            TestCommand[] vls = values();
            String[] lbls = new String[vls.length];
            for (int i = 0; i < vls.length; i++) {
                lbls[i] = vls[i].label();
            }
            return lbls;
        }

        /**
         * Labels are what the dialog shows and what fromLabel matches, so changing one changes
         * both.
         */
        public final String label() {
            switch (this) {
                case CLEAR:
                    return "Clear Input";
                case SET_CONNECT_MODE_ON:
                    return "Keep Connect ON";
                case SET_CONNECT_MODE_OFF:
                    return "Keep Connect OFF";
                case DEVELOP_TEST:
                    return "DEVELOP!";
                // Every constant has its own case, so the empty string is returned only if a
                // constant is added without a label.
                default:
                    return "";
            }
        }
    }
}
