/*
 * First step of the position setup. The next button starts a connect task that sends the
 * set-start-position command and, on success, moves on to the end-position screen with the same
 * lock data. StartPositionTask sends the command from onConnected, waits on awaitResult and turns
 * the outcome into a status code that stopConnection reads. Before pushing the next screen, it
 * makes that screen's task the listener of the shared connection. As on the end-position screen, a
 * 10-second loop polls the link while the screen is visible, and the bar and back handling are set
 * on resume and undone on pause.
 */
package com.pelrario.android.ninjalock.presenters.base.setting.nl2install;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.StatusCode;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLock2Connection;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockCommand;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockConnection;
import com.pelrario.android.ninjalock.presenters.NinjaLockConnectPresenter;
import com.pelrario.android.ninjalock.presenters.activities.NavigationActivity;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;

public final class StartPositionFragment extends PermissionFragment {

    public StartPositionTask task;
    private Button nextButton;

    public StartPositionFragment() {
        this.task = new StartPositionTask(this);
    }

    // region PermissionFragment Methods

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        if (!NinjaLockApp.getInstance().active) {
            return inflater.inflate(R.layout.fragment_ninjalocksetting_nl2install_start_position, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_ns_ninjalocksetting_nl2install_start_position, container, false);
        }
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.nextButton = (Button) view.findViewById(R.id.button_next);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartPositionFragment.this.task.connect();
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
        // In the active flow at step ONE, the left button finishes the whole activity with
        // RESULT_OK, under a fixed label, instead of cancelling back to the named entry.
        if (NinjaLockApp.getInstance().active && (NinjaLockApp.getInstance().lastResult == NinjaLockApp.Step.ONE)) {
            this.activity.setButtonText(R.id.bar_left_button, "NinjaStationに戻る");
            this.activity.setLeftButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            });
        }
        this.activity.setBarLeftVisibility(true, android.R.anim.fade_in);

        // Back never pops this screen while it is resumed; onPause removes the interceptor.
        this.activity.backInterceptor = new NavigationActivity.BackInterceptor() {
            @Override
            public boolean shouldPopOnBack() {
                return false;
            }
        };
        // Starts the polling loop; onPause removes it again.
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

    @Override
    public final String getTitle() {
        // A fixed string is returned as is, not read from resources.
        return "463444bdbdf489b7";
    }

    // region StartPositionFragment Methods

    private final int refreshDelayMs = 10000;
    /**
     * Every 10 s, while the button is on screen, calls supportsRead on an open link that is not
     * awaiting a latch. It stops rescheduling once the button is hidden or the data source is
     * null.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            if ((StartPositionFragment.this.nextButton != null) && StartPositionFragment.this.nextButton.isShown() && (StartPositionFragment.this.dataSource != null)) {
                NinjaLockConnection status = StartPositionFragment.this.dataSource.status;
                if ((status != null) && status.isConnected() && !status.isAwaitingLatch()) {
                    status.supportsRead();
                }
                StartPositionFragment.this.nextButton.postDelayed(this, StartPositionFragment.this.refreshDelayMs);
            }
        }
    };

    public final class StartPositionTask extends NinjaLockConnectPresenter {
        protected StartPositionTask(final PermissionFragment fragment) {
            super(fragment);
        }

        @Override
        public final void onLinkLost(final NinjaLockConnection connection, final boolean isBecauseError) {
            super.onLinkLost(connection, isBecauseError);

            // On a lost link, the dialog's button clears the listener, closes the connection and
            // pops to the same named entry as Cancel.
            StartPositionFragment.this.activity.showDialogRes(R.string.id_lang_common_error, R.string.id_lang_ninjalock_connect_failed_suggest_retry, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int button) {
                    if (StartPositionFragment.this.dataSource.status != null) {
                        StartPositionFragment.this.dataSource.status.setConnectionListener(null);
                        StartPositionFragment.this.dataSource.status.disconnect();
                    }
                    StartPositionFragment.this.activity.popToNameIfPresent("0a790319b36c4f30");
                }
            }, false);
        }

        @Override
        protected final int onConnected() {
            NinjaLock2Connection connection = (NinjaLock2Connection) this.host.dataSource.status;

            // If auto-lock is on, its time is sent with false before the start-position command is
            // queued; the end-position step later sends it with true.
            if (StartPositionFragment.this.dataSource.settings.autoLock) {
                connection.setAutoLockTime(false, StartPositionFragment.this.dataSource.settings.autoLockTime);
            }
            NinjaLockCommand startLocationCommand = new NinjaLockCommand().setCommandType(NinjaLockCommand.CommandType.SET_START_POSITION);
            connection.queue.enqueue(startLocationCommand);
            // The outcome rests on awaitResult alone: true maps to SUCCESS and false to BT_FAIL.
            if (connection.awaitResult()) {
                return StatusCode.SUCCESS.code;
            } else {
                return StatusCode.BT_FAIL.code;
            }
        }

        @Override
        protected final void stopConnection(final int taskResult) {
            // Detaches this task before stopping its thread; on failure the user stays on this
            // screen.
            if (this.host.dataSource.status != null) {
                this.host.dataSource.status.setConnectionListener(null);
            }

            this.stopThread();

            if (taskResult == StatusCode.SUCCESS.code) {
                final EndPositionFragment nextFragment = new EndPositionFragment();
                nextFragment.dataSource = this.host.dataSource;
                // The next screen's task becomes both the connection listener and the bound
                // listener before it is pushed, so events from the shared connection reach
                // EndPositionTask instead of this task.
                nextFragment.dataSource.status.setConnectionListener(nextFragment.task);
                nextFragment.dataSource.status.bindListener(nextFragment.task);
                StartPositionFragment.this.activity.pushFragmentTitled(nextFragment);
            }
        }
    }

    // endregion StartPositionFragment Methods

    // endregion PermissionFragment Methods
}
