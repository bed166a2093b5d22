package com.pelrario.android.ninjalock.data.network;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.EventLog;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <pre>
 *   お知らせの読み込みサービス
 *
 */
public class InformationService extends Service {

    // タイマーオブジェクト
    Timer timer;
    HandlerThread workerThread;
    Handler handler;
    InformationCheckTask checkTask;
    // 最小更新間隔は10分
    final long basePeriod = 1000 * 60 * 10;
    final long maxPeriod = 1000 * 60 * 60;
    // 現在のスケジュール設定
    long schedulePeriod;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        this.workerThread = new HandlerThread("Information Thread");
        this.workerThread.start();
        this.handler = new Handler(this.workerThread.getLooper());
        //タイマー起動.10分間隔
        this.timer = new Timer(true);
        this.checkTask = new InformationCheckTask();
        schedulePeriod = basePeriod;
        this.timer.schedule(checkTask, this.schedulePeriod, this.schedulePeriod);
        return Service.START_STICKY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * InformationCheckTask
     *
     */
    final class InformationCheckTask extends TimerTask {
        /**
         * {@inheritDoc}
         */
        @Override
        public final void run() {
            InformationService.this.handler.post(new Runnable() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final void run() {
                    try {
                        if (NinjaLockApp.getInstance().active || AppUtils.getVersionName().contains("NS")) {
                            InformationService.this.timer.cancel();
                            InformationService.this.workerThread.quitSafely();
                            InformationService.this.stopSelf();
                            return;
                        }
                    } catch (Exception ignored) {
                    }

                    // フラグが立っていれば更新間隔を最小に戻す
                    boolean bUpdate = InformationCheckTask.takeUpdateFlag();
                    if (bUpdate) {
                        NinjaLockApp.getInstance().ready = false;
                        if (InformationService.this.schedulePeriod != basePeriod) {
                            InformationService.this.schedulePeriod = basePeriod;
                            InformationService.this.checkTask = new InformationCheckTask();
                            InformationService.this.timer.schedule(InformationService.this.checkTask, InformationService.this.schedulePeriod, InformationService.this.schedulePeriod);
                            InformationCheckTask.this.cancel();
                        }
                    } else {
                        final List<EventLog> items = NinjaLockApi.getInformations();
                        if (items != null) {
                            for (final EventLog item : items) {
                                AppUtils.showNotification(NinjaLockApp.getInstance(), getString(R.string.id_lang_ninjalock), item.message, true);
                            }
                        }
                        // 未読件数を更新
                        final int count = NinjaLockApi.getInformationCount();
                        if (count != -1) {
                            AppUtils.updateBadgeCount(InformationService.this, count);
                            NinjaLockApp.getInstance().notifyListener(count);
                        }

                        if (items == null || items.size() <= 0) {
                            // お知らせが無い場合、更新間隔を延ばす
                            long newSchedulePeriod = Math.min(InformationService.this.schedulePeriod + basePeriod, maxPeriod);
                            if (InformationService.this.schedulePeriod != newSchedulePeriod) {
                                InformationService.this.schedulePeriod = newSchedulePeriod;
                                InformationService.this.checkTask = new InformationCheckTask();
                                InformationService.this.timer.schedule(InformationService.this.checkTask, InformationService.this.schedulePeriod, InformationService.this.schedulePeriod);
                                InformationCheckTask.this.cancel();
                            }
                        } else {
                            //読み込んだお知らせ有の場合、10分間隔にして終了
                            long newSchedulePeriod = basePeriod;
                            if (InformationService.this.schedulePeriod != newSchedulePeriod) {
                                InformationService.this.schedulePeriod = newSchedulePeriod;
                                InformationService.this.checkTask = new InformationCheckTask();
                                InformationService.this.timer.schedule(InformationService.this.checkTask, InformationService.this.schedulePeriod, InformationService.this.schedulePeriod);
                                InformationCheckTask.this.cancel();
                            }
                        }
                    }
                }
            });
        }

        /**
         * 更新間隔を最小に戻すフラグを取得し、フラグを戻す
         *
         * @return フラグ取得
         */
        public static boolean takeUpdateFlag() {
            boolean readyEnabled = false;
            try {
                readyEnabled = NinjaLockApp.getInstance().ready;
                NinjaLockApp.getInstance().ready = false; //使用後フラグは戻す.
            } catch (Exception ignored) {
            }
            return readyEnabled;
        }
    }
}
