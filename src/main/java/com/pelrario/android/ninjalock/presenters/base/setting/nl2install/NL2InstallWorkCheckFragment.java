/*
 * Shows a lock operation panel tied to the single device in dataSource during installation setup.
 * Two other classes handle this screen's buttons: the thumbturn-case link goes to
 * ThumbturnCaseClickListener and the next button goes to NextClickListener. Both read dataSource
 * and activity from this fragment. onActivityCreated makes the panel the device's connection
 * listener, then posts a task. That task either binds and refreshes the panel when the device is
 * already connected or starts a connection. onResume sets up the left bar button and a back
 * interceptor, and onPause removes them.
 */
package com.pelrario.android.ninjalock.presenters.base.setting.nl2install;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLock2Connection;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLockConnection;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.activities.NavigationActivity;
import com.pelrario.android.ninjalock.presenters.views.NinjaLockOperationView;

import java.util.Arrays;

public final class NL2InstallWorkCheckFragment extends PermissionFragment {

    private Button thumbturnCaseButton;
    private Button nextButton;
    private NinjaLockOperationView operationView;


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The app-wide active flag picks one of two layouts. Both must contain the operation view
        // and the two buttons looked up in onViewCreated.
        boolean activeMode = NinjaLockApp.getInstance().active;
        if (!activeMode) {
            return inflater.inflate(R.layout.fragment_ninjalocksetting_nl2install_work_check, container, false);
        }

        return inflater.inflate(R.layout.fragment_ns_ninjalocksetting_nl2install_work_check, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These views must be found here, because onActivityCreated uses operationView and
        // thumbturnCaseButton straight away.
        this.operationView = view.findViewById(R.id.view_ninjalock_operation);
        this.thumbturnCaseButton = view.findViewById(R.id.button_nl2_setup_secure_thumbturn_case);
        this.nextButton = view.findViewById(R.id.button_next);

        this.thumbturnCaseButton.setOnClickListener(new ThumbturnCaseClickListener(this));
        this.nextButton.setOnClickListener(new NextClickListener(this));
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The panel is disabled and reset before it is wired, so it starts blank. Its locks list
        // then holds exactly this one device.
        this.operationView.operationEnabled = false;
        this.operationView.reset();
        // The panel becomes the receiver of connection events from the device's status, which is
        // how it learns the result of connect() below.
        this.dataSource.status.setConnectionListener(this.operationView);
        this.operationView.locks = Arrays.asList(new Device[]{this.dataSource});

        // 操作パネル準備
        Handler h = new Handler();
        // A Handler made with no arguments posts to the current thread's looper. The connection
        // check therefore runs after this lifecycle call has returned.
        h.post(new Runnable() {
            @Override
            public final void run() {
                // When the device is already connected, no connect event will arrive. The panel is
                // bound and told of success directly, then refreshed one second later. Otherwise
                // connect() is called and the result comes through the listener set above.
                if (NL2InstallWorkCheckFragment.this.dataSource.status.isConnected()) {
                    NL2InstallWorkCheckFragment.this.dataSource.status.bindListener(NL2InstallWorkCheckFragment.this.operationView);
                    NL2InstallWorkCheckFragment.this.operationView.onConnectSucceeded(NL2InstallWorkCheckFragment.this.dataSource.status);

                    // 操作パネルを更新して状態を反映。
                    NL2InstallWorkCheckFragment.this.operationView.postDelayed(new Runnable() {
                                                                                   @Override
                                                                                   public final void run() {
                                                                                       // statusData is read when this runs, 1000 ms after
                                                                                       // posting, not when the task was scheduled.
                                                                                       NL2InstallWorkCheckFragment.this.operationView.onStatusChanged(NL2InstallWorkCheckFragment.this.dataSource.status, NL2InstallWorkCheckFragment.this.dataSource.status.statusData);
                                                                                   }
                                                                               },
                            1000);
                } else {
                    NL2InstallWorkCheckFragment.this.dataSource.status.connect();
                }
                ((NinjaLock2Connection) NL2InstallWorkCheckFragment.this.dataSource.status).setFlags(0);
            }
        });


        // OR-ing in UNDERLINE_TEXT_FLAG keeps the button's existing paint flags and adds an
        // underline.
        this.thumbturnCaseButton.setPaintFlags(this.thumbturnCaseButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public final void onResume() {
        super.onResume();

        this.activity.setActionBarVisible(true);
        this.activity.setBarLeftImageVisibility(false, android.R.anim.fade_out);
        this.activity.setButtonText(R.id.bar_left_button, getString(R.string.id_lang_common_cancel));
        this.activity.setLeftButtonListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The listener is cleared before disconnecting, so the panel is detached from the
                // connection before it closes and before the screen is popped.
                if (NL2InstallWorkCheckFragment.this.dataSource.status != null) {
                    NL2InstallWorkCheckFragment.this.dataSource.status.setConnectionListener(null);
                    NL2InstallWorkCheckFragment.this.dataSource.status.disconnect();
                }
                NL2InstallWorkCheckFragment.this.activity.popToNameIfPresent("0a790319b36c4f30");
            }
        });


        // キャンセルボタン処理
        if (NinjaLockApp.getInstance().active && NinjaLockApp.getInstance().lastResult == NinjaLockApp.Step.ONE) {
            this.activity.setButtonText(R.id.bar_left_button, "設定をやりなおす");
            this.activity.setLeftButtonListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    NL2InstallWorkCheckFragment.this.activity.popToName("463444bdbdf489b7");
                }
            });
        }

        this.activity.setBarLeftVisibility(true, android.R.anim.fade_in);

        // Returning false keeps back from popping this screen.
        this.activity.backInterceptor = new NavigationActivity.BackInterceptor() {
            @Override
            public final boolean shouldPopOnBack() {
                return false;
            }
        };
    }

    /**
     * Undoes what onResume set on the bar, including the back interceptor, so the next fragment
     * does not inherit them.
     */
    @Override
    public final void onPause() {
        super.onPause();

        this.activity.setBarLeftVisibility(false, android.R.anim.fade_out);
        this.activity.setLeftButtonListener(null);
        this.activity.setBarLeftImageVisibility(true, android.R.anim.fade_in);

        this.activity.backInterceptor = null;
    }
}
