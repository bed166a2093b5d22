/*
 * Displays the strength of the lock's signal and closes the activity with RESULT_OK from the next
 * button. Each resume starts three things: a reconnect HandlerThread, a 10-second poll posted on
 * the next button, and a 1-second Timer. The Timer task requests the remote RSSI over the GATT
 * link, and onValueReceived turns each reading into a 0 to 40 level for the progress bar. The
 * connection callbacks show or dismiss progress and reconnect through the same thread. onPause
 * stops all three and disconnects, so the handler is only usable between an onResume and the next
 * onPause.
 */
package com.pelrario.android.ninjalock.presenters.autolock;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.LockStatus;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockConnection;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.Guard;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as both the connection listener and the value callback, so link events and
 * readings arrive on the same object.
 */
public final class RssiCheckFragment
    extends PermissionFragment
    implements NinjaLockConnection.ConnectionListener, NinjaLockConnection.ValueCallback {
    /**
     * Posts work to the reconnect thread; both fields are null after onPause until the next
     * onResume recreates them.
     */
    Handler handler;
    HandlerThread handlerThread;

    /**
     * Delay of 10 000 ms, used for the first post in onResume and for every repost.
     */
    private final int pollIntervalMs = 10000;
    /**
     * Runs on the UI thread through the next button's queue and reposts itself only while the
     * button is shown and dataSource is set, so hiding the button or losing the device ends the
     * loop. Any exception goes to Guard.reset() instead of reaching the looper.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Button nextButton = (Button) getView().findViewById(R.id.button_next);
                if (nextButton != null && nextButton.isShown()) {
                    Device device = dataSource;
                    if (device != null) {
                        NinjaLockConnection connection = device.status;
                        if (connection != null) {
                            // supportsRead is only called on a link that is connected and not
                            // awaiting a latch.
                            if (connection.isConnected() && !connection.isAwaitingLatch()) {
                                connection.supportsRead();
                            }
                        }
                        nextButton.postDelayed(this, pollIntervalMs);
                    }
                }
            } catch (Exception e) {
                Guard.reset();
            }
        }
    };

    /**
     * Last ten levels from onValueReceived, oldest first; created on the first reading.
     */
    ArrayList<Double> rssiSamples;
    Timer timer;
    /**
     * Run once a second on the Timer thread from onResume; it registers this fragment for int
     * values before each readRemoteRssi request, and does nothing while the link is down.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            Device device = dataSource;
            if (device != null && device.status != null && device.status.isConnected()) {
                device.status.setIntCallback(RssiCheckFragment.this);
                NinjaLockConnection connection = device.status;
                if (connection.isConnected()) {
                    connection.gatt.readRemoteRssi();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ns_rssi_check, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The next button refreshes the scanner's lock list before finishing with RESULT_OK.
        Button nextButton = (Button) getView().findViewById(R.id.button_next);
        nextButton.setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BleLockScanner.getInstance().refreshLockList();

                activity.setResult(Activity.RESULT_OK);
                activity.finish();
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

        // The reconnect thread is created here; onPause quits it and the next resume starts a new
        // one.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("reconnect");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        // The back-to-station bar button and the connect step only apply while the app's active
        // flag is set.
        if (NinjaLockApp.getInstance().active) {
            activity.setBarLeftImageVisibility(false, View.VISIBLE);
            activity.setBarLeftVisibility(true, View.VISIBLE);
            activity.setButtonText(R.id.bar_left_button, "NinjaStationに戻る");
            activity.setLeftButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            });

            // Only after step THREE does this screen open the connection itself; progress stays up
            // until a connect callback or the not-found dialog dismisses it.
            if (NinjaLockApp.getInstance().lastResult == NinjaLockApp.Step.THREE) {
                activity.showProgress(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 一応待ってから接続
                        AppUtils.sleepQuietly(500);

                        // 接続オブジェクトが現れるまで最大20秒待つ
                        Date start = new Date();
                        // Checks every 100 ms until dataSource.status appears or 20 000 ms have
                        // passed since start, so there are at most about 200 checks; the 500 ms
                        // sleep before the loop is not counted.
                        while (true) {
                            if (dataSource.status == null) {
                                if ((new Date()).getTime() - start.getTime() < 20000) {
                                    AppUtils.sleepQuietly(100);
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }

                        // The listener is set before connect() so that the first success or
                        // failure reaches this fragment.
                        if (dataSource.status != null) {
                            dataSource.status.setConnectionListener(RssiCheckFragment.this);
                            dataSource.status.connect();
                        } else {
                            // 見つからなかったらエラーにする
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.dismissProgress();
                                    activity.showOkCancelDialog(
                                            "エラー", "NinjaLockが見つかりませんでした。",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    activity.setResult(Activity.RESULT_OK);
                                                    activity.finish();
                                                }
                                            },
                                            false, null);
                                }
                            });
                        }
                    }
                });
            }

            activity.setActionBarVisible(true);
        }

        // The first poll runs 10 s after resume; onPause removes it from the same button.
        activity.setActionBarVisible(true);
        ((Button) getView().findViewById(R.id.button_next)).postDelayed(pollRunnable, pollIntervalMs);

        // A java.util.Timer cannot run again after cancel() and a TimerTask cannot be scheduled
        // twice, so each resume schedules a fresh task on a new timer; onPause cancels the last one.
        timer = new Timer();
        // The first run comes after 1 s and then repeats every 1 s; the wrapper only delegates to
        // the timerTask field.
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timerTask.run();
                }
            }, 1000, 1000);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (NinjaLockApp.getInstance().active) {
            activity.updateBarButtons();
        }
        ((Button) getView().findViewById(R.id.button_next)).removeCallbacks(pollRunnable);

        // Cancelling stops further RSSI requests; a run already in progress on the timer thread
        // may still finish.
        timer.cancel();

        if (handlerThread != null) {
            // quit() drops queued reconnect tasks; nulling the field makes the next onResume build
            // a new thread and handler.
            handlerThread.quit();
            handlerThread = null;
        }
        // Disconnects whenever a connection object exists, whether or not this screen opened it.
        if (dataSource.status != null) {
            dataSource.status.disconnect();
        }
    }

    /**
     * Shows the connection-failed dialog; retry runs on the reconnect thread because connect()
     * may block.
     */
    @Override
    public void onConnectFailed(final NinjaLockConnection connection) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgress();
            }
        });

        activity.showConfirmDialog("エラー",
                "NinjaLockへの接続が失敗しました。再接続しますか？",
                "再接続する",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 再接続
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Retries with the connection object passed to the callback, on
                                // the reconnect thread.
                                connection.connect();
                            }
                        });
                    }
                },
                true,
                "終了する",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }
                });
    }

    @Override
    public void onConnectSucceeded(NinjaLockConnection connection) {
        // Dismisses the progress shown in onResume or onLinkLost, posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgress();
            }
        });
    }

    /**
     * A lost link triggers a reconnect, but only when the fragment is added, not hidden,
     * attached to a window and visible, so a screen in the background does not reopen the link.
     */
    @Override
    public void onLinkLost(NinjaLockConnection connection, boolean notify) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showProgress(null);
            }
        });

        // The visibility checks and the 500 ms wait run on the reconnect thread, not on the UI
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 画面が表示中なら再接続する
                if (RssiCheckFragment.this.isAdded()) {
                    boolean connect = false;
                    if (!RssiCheckFragment.this.isHidden()) {
                        if (RssiCheckFragment.this.getView() != null) {
                            if (RssiCheckFragment.this.getView().getWindowToken() != null) {
                                if (RssiCheckFragment.this.getView().getVisibility() == View.VISIBLE) {
                                    connect = true;
                                }
                            }
                        }
                    }
                    if (connect) {
                        AppUtils.sleepQuietly(500);
                        // Reconnects through dataSource.status, which can be a different object
                        // from the connection argument.
                        if (dataSource.status != null) {
                            dataSource.status.connect();
                        }
                    }
                }
            }
        });
    }

    /**
     * Converts a reading with a log-distance model: distance = 10^((-59 - rssi)/20) metres, capped
     * at 40, and level = 40 - distance. For rssi -79 the exponent is 1, giving distance 10 and
     * level 30; -59 gives distance 1 and level 39; from -92 down the cap gives level 0.
     */
    @Override
    public void onValueReceived(final int rssi) {
        try {
            if (rssiSamples == null) {
                rssiSamples = new ArrayList<>();
            }

            // 1mで-59dBmとして距離を推定する
            double distance = Math.pow(10d, (double) (-59 - rssi) / (10 * 2));
            if (distance > 40) {
                distance = 40;
            }
            final double level = 40 - distance;

            rssiSamples.add(new Double(level));
            // Keeps a sliding window of ten: adding the eleventh sample removes the oldest.
            if (rssiSamples.size() > 10) {
                rssiSamples.remove(0);
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 1mごとに1ずつ増える
                        ProgressBar progressBar = (ProgressBar) RssiCheckFragment.this.getView().findViewById(R.id.rssi_progress);
                        progressBar.setMax(40);
                        // A reading of -1 is shown as 0, although the formula would give about
                        // 39.99 for it; other readings use the level truncated to int, so 30.6
                        // shows as 30.
                        if (rssi == -1) {
                            progressBar.setProgress(0);
                        } else {
                            progressBar.setProgress((int) level);
                        }

                        // Computes, in order, the mean, population variance, standard deviation
                        // and mean absolute deviation of the window; each divides by the window
                        // size, which is at least one because a sample was just added.
                        if (true) {
                            double total = 0;
                            for (Double rssi : rssiSamples) {
                                total = total + rssi.doubleValue();
                            }
                            double average = total / rssiSamples.size();

                            total = 0;
                            for (Double rssi : rssiSamples) {
                                total = total + Math.pow(rssi.doubleValue() - average, 2);
                            }
                            double variance = total /  rssiSamples.size();
                            double stdDiv = Math.pow(variance, 0.5d);

                            total = 0;
                            for (Double rssi : rssiSamples) {
                                total = total + Math.abs(rssi.doubleValue() - average);
                            }

                            double deviation = total / rssiSamples.size();
                        }

                    } catch (Exception e) {
                        Guard.reset();
                    }
                }
            });
        } catch (Exception e) {
            Guard.reset();
        }
    }

    /**
     * Authentication failures, MTU changes and lock status updates get no handling on this screen.
     */
    @Override
    public void onAuthFailed(NinjaLockConnection connection) {

    }

    @Override
    public void onMtuChanged(NinjaLockConnection connection, int status) {

    }

    @Override
    public void onStatusChanged(NinjaLockConnection connection, LockStatus lockStatus) {

    }

}
