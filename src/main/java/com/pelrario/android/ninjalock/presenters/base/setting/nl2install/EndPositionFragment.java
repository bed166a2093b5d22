/*
 * Records the lock's end position during setup. The next button starts a connect task that asks
 * the lock for its current position, then writes back the turn direction and angle it reports and
 * saves the lock to the server. EndPositionTask does this work in onConnected, which blocks on a
 * semaphore until the command callback has answered, then retries the server sync. stopConnection
 * pushes the work-check screen only on SUCCESS. While the screen is resumed, a 10-second loop
 * polls the open connection, and the action bar's left button and back handling are swapped in,
 * then restored on pause. A lost link shows an error dialog that drops the connection and leaves
 * the flow.
 */
package com.pelrario.android.ninjalock.presenters.base.setting.nl2install;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.StatusCode;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLock2Connection;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockCommand;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockConnection;
import com.pelrario.android.ninjalock.data.network.device.LockSettings;
import com.pelrario.android.ninjalock.data.network.device.TimerConfig;
import com.pelrario.android.ninjalock.presenters.NinjaLockConnectPresenter;
import com.pelrario.android.ninjalock.presenters.activities.NavigationActivity;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.nio.ByteOrder;
import java.util.concurrent.Semaphore;

public final class EndPositionFragment extends PermissionFragment {

    /**
     * Built in the constructor, so the start-position screen can make this task the connection
     * listener before this fragment is shown.
     */
    public EndPositionTask task;
    private Button nextButton;

    public EndPositionFragment() {
        this.task = new EndPositionTask(this);
    }

    // region PermissionFragment Methods

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        if (!NinjaLockApp.getInstance().active) {
            return inflater.inflate(R.layout.fragment_ninjalocksetting_nl2install_end_position, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_ns_ninjalocksetting_nl2install_end_position, container, false);
        }
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.nextButton = (Button) view.findViewById(R.id.button_next);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap calls connect on the task; the lock commands themselves are sent from
                // onConnected.
                EndPositionFragment.this.task.connect();
            }
        });
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onResume() {
        super.onResume();

        this.activity.setActionBarVisible(true);
        this.activity.setBarLeftImageVisibility(false, android.R.anim.fade_out);
        this.activity.setButtonText(R.id.bar_left_button, getString(R.string.id_lang_common_cancel));
        this.activity.setLeftButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dataSource.status != null) {
                    dataSource.status.setConnectionListener(null);
                    dataSource.status.disconnect();
                }
                activity.popToNameIfPresent("0a790319b36c4f30");
            }
        });
        this.activity.setBarLeftVisibility(true, android.R.anim.fade_in);
        // In the active flow at step ONE, the left button only pops this screen, under a fixed
        // label, instead of cancelling the setup.
        if (NinjaLockApp.getInstance().active && (NinjaLockApp.getInstance().lastResult == NinjaLockApp.Step.ONE)) {
            this.activity.setButtonText(R.id.bar_left_button, "戻る");
            this.activity.setLeftButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.popFragment();
                }
            });
        }

        this.activity.backInterceptor = new NavigationActivity.BackInterceptor() {
            @Override
            public boolean shouldPopOnBack() {
                return false;
            }
        };

        // Starts the polling loop; onPause removes it, so it does not run while the screen is
        // paused.
        this.nextButton.postDelayed(this.refreshRunnable, this.refreshDelayMs);
    }

    @Override
    public final void onPause() {
        super.onPause();

        this.activity.setBarLeftVisibility(false, android.R.anim.fade_out);
        this.activity.setLeftButtonListener(null);
        this.activity.setBarLeftImageVisibility(true, android.R.anim.fade_in);
        this.activity.backInterceptor = null;

        this.nextButton.removeCallbacks(this.refreshRunnable);
    }

    // region EndPositionFragment Methods

    private final int refreshDelayMs = 10000;
    /**
     * Runs every 10 s while the button is on screen and calls supportsRead on a link that is open
     * and not awaiting a latch. Once the button is hidden or the data source is null, it stops
     * rescheduling itself.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            if ((EndPositionFragment.this.nextButton != null) && EndPositionFragment.this.nextButton.isShown() && (EndPositionFragment.this.dataSource != null)) {
                NinjaLockConnection status = EndPositionFragment.this.dataSource.status;
                if ((status != null) && status.isConnected() && !status.isAwaitingLatch()) {
                    status.supportsRead();
                }
                EndPositionFragment.this.nextButton.postDelayed(this, EndPositionFragment.this.refreshDelayMs);
            }
        }
    };

    final class EndPositionTask extends NinjaLockConnectPresenter {
        protected EndPositionTask(final PermissionFragment fragment) {
            super(fragment);
        }

        @Override
        public final void onLinkLost(final NinjaLockConnection connection, final boolean isBecauseError) {
            super.onLinkLost(connection, isBecauseError);

            // The dialog's button clears the listener, closes the link and pops to the same named
            // entry as Cancel.
            EndPositionFragment.this.activity.showDialogRes(R.string.id_lang_common_error, R.string.id_lang_ninjalock_connect_failed_suggest_retry, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int button) {
                    if (EndPositionFragment.this.dataSource.status != null) {
                        EndPositionFragment.this.dataSource.status.setConnectionListener(null);
                        EndPositionFragment.this.dataSource.status.disconnect();
                    }
                    EndPositionFragment.this.activity.popToNameIfPresent("0a790319b36c4f30");
                }
            }, false);
        }

        @Override
        protected final int onConnected() {
            final NinjaLock2Connection connection = (NinjaLock2Connection) this.host.dataSource.status;
            // The semaphore starts with one permit, and that permit is taken at once, so the
            // second acquire below blocks until the response callback releases it.
            final Semaphore awaitResponse = new Semaphore(1);

            // Starts as SUCCESS; the callback, awaitResult and the sync retries below may
            // overwrite it.
            final Holder responseCode = new Holder(StatusCode.SUCCESS.code);

            awaitResponse.acquireUninterruptibly();
            NinjaLockCommand.CommandCallback callback = new NinjaLockCommand.CommandCallback() {
                @Override
                public void onResponse(NinjaLockCommand command, int code) {
                    // A usable reply needs more than four ack bytes. Byte 2 is the turn direction
                    // (0 means right, anything else means left), and byte 3 is the angle in
                    // 5-degree steps, read unsigned, so 18 gives 90 degrees and 200 gives 1000.
                    if ((command.ackBytes != null) && (command.ackBytes.length > 4)) {
                        Byte turnMode = command.ackBytes[2];
                        Byte turnAngle = command.ackBytes[3];
                        LockSettings.TurnMode turnMode1 = (turnMode == 0x00) ? LockSettings.TurnMode.RIGHT : LockSettings.TurnMode.LEFT;
                        int turnAngle1 = (turnAngle & 0xff) * 5;
                        boolean isTurnDirectionLeft = turnMode1 == LockSettings.TurnMode.LEFT ? true : false;

                        // Direction flag and angle in 5-degree steps, one byte each
                        NinjaLockCommand degreeCommand = new NinjaLockCommand().setCommandType(NinjaLockCommand.CommandType.SET_LOCK_DEGREE);
                        byte[] directionBytes = AppUtils.intToBytes(isTurnDirectionLeft ? 1 : 0, ByteOrder.LITTLE_ENDIAN, 1);
                        // Dividing by five restores the raw step count, so the angle sent equals
                        // the byte that was read; for example, 90 becomes 18 again.
                        byte[] angleBytes = AppUtils.intToBytes(turnAngle1 / 5, ByteOrder.LITTLE_ENDIAN, 1);
                        degreeCommand.payload = AppUtils.concatBytes(degreeCommand.payload, directionBytes, angleBytes);
                        connection.queue.enqueue(degreeCommand);

                        // When auto-lock is on, its time is sent again, this time with true as the
                        // first argument, while the start-position step sends false.
                        if (EndPositionFragment.this.dataSource.settings.autoLock) {
                            connection.setAutoLockTime(true, EndPositionFragment.this.dataSource.settings.autoLockTime);
                        }
                        // Local settings are updated to match what the lock reported; the cast
                        // requires settings to be a TimerConfig.
                        EndPositionFragment.this.dataSource.settings.turnMode = turnMode1;
                        ((TimerConfig) EndPositionFragment.this.dataSource.settings).turnAngle = turnAngle1;
                        responseCode.value = StatusCode.SUCCESS.code;
                    } else {
                        responseCode.value = StatusCode.BT_FAIL.code;
                    }
                    // Released on both paths, so the waiting acquire resumes whichever way the
                    // response is judged.
                    awaitResponse.release();
                }
            };
            NinjaLockCommand command = new NinjaLockCommand().setCommandType(NinjaLockCommand.CommandType.GET_CURRENT_POSITION);
            command.responseCallback = callback;
            connection.queue.enqueue(command);
            // Blocks until the callback has run; the following release just returns the permit.
            awaitResponse.acquireUninterruptibly();
            awaitResponse.release();

            // Even after a good response, a false awaitResult turns the whole task into BT_FAIL.
            if (!connection.awaitResult()) {
                responseCode.value = StatusCode.BT_FAIL.code;
            }

            if (responseCode.value == StatusCode.SUCCESS.code) {
                boolean syncSuccess = false;
                // The server sync is tried up to three times, with a 2-second pause after each
                // failed try. If every try fails, the result becomes BT_SUCCESS_SERVER_FAIL, and
                // stopConnection then does not move on.
                for (int i = 0; i < 3; i++) {
                    syncSuccess = NinjaLockApi.updateNinjaLockAndSync(EndPositionFragment.this.dataSource);
                    if (syncSuccess) {
                        break;
                    }
                    AppUtils.sleepQuietly(2000L);
                }
                if (!syncSuccess) {
                    responseCode.value = StatusCode.BT_SUCCESS_SERVER_FAIL.code;
                }
            }
            return responseCode.value;
        }

        @Override
        protected final void stopConnection(final int taskResult) {
            // Detaches the task from the connection before stopping its thread; any result other
            // than SUCCESS leaves the user on this screen.
            if (this.host.dataSource.status != null) {
                this.host.dataSource.status.setConnectionListener(null);
            }

            this.stopThread();

            if (taskResult == StatusCode.SUCCESS.code) {
                final NL2InstallWorkCheckFragment workCheckFragment = new NL2InstallWorkCheckFragment();
                workCheckFragment.dataSource = this.host.dataSource;

                // The check reads this fragment's data source, but the clear goes through the new
                // fragment's, which was assigned the same object just above.
                if (EndPositionFragment.this.dataSource.status != null) {
                    workCheckFragment.dataSource.status.setConnectionListener(null);
                }
                EndPositionFragment.this.activity.pushFragmentTitled(workCheckFragment);
            }
        }
    }


    // endregion EndPositionFragment Methods

    // endregion PermissionFragment Methods
}
