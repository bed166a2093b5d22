/*
 * Lets the user choose the thumb-turn direction and, for type 1 devices, the turn angle. The
 * choices are written straight into dataSource.settings. The register button starts RegisterTask
 * on the shared connection. Once connected, RegisterTask creates the device on the server, copies
 * the chosen settings onto it, syncs it and uploads a log of the changes. On success it either
 * moves on to auto-lock setup or returns to the root. Every onPause drops the connection listener
 * and disconnects.
 */
package com.pelrario.android.ninjalock.presenters.register;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.StatusCode;
import com.pelrario.android.ninjalock.common.internal.mutable.holder.Holder;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.data.network.device.LockConfig;
import com.pelrario.android.ninjalock.data.network.device.LockSettings;
import com.pelrario.android.ninjalock.data.network.device.OperationLog;
import com.pelrario.android.ninjalock.data.network.device.TimerConfig;
import com.pelrario.android.ninjalock.presenters.NinjaLockConnectPresenter;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.autolock.AutoLockFragment;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.List;
import java.util.TimeZone;

/**
 * 登録 > サムターンの回転方向・角度設定画面
 */
public final class LockOrientationFragment extends PermissionFragment {

    Button ccwButton, cwButton;
    private Spinner degreeSpinner;
    private Button registerButton;
    /**
     * Created along with the fragment, and bound to this fragment for the whole of its life.
     */
    RegisterTask registerTask = new RegisterTask(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalock_register_new_ninjalock_lock_orientation, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ccwButton = (Button) view.findViewById(R.id.thumb_turn_ccw_button);
        cwButton = (Button) view.findViewById(R.id.thumb_turn_cw_button);
        degreeSpinner = (Spinner) view.findViewById(R.id.thumbturn_degree_spinner);
        registerButton = (Button) view.findViewById(R.id.button_register);

        ccwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counter-clockwise maps to TurnMode.LEFT and clockwise to RIGHT. Each handler
                // also swaps the two button backgrounds so exactly one looks selected.
                dataSource.settings.turnMode = LockSettings.TurnMode.LEFT;
                ccwButton.setBackgroundResource(R.drawable.thumb_turn_ccw_selected_2x);
                cwButton.setBackgroundResource(R.drawable.thumb_turn_cw_2x);
            }
        });

        cwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataSource.settings.turnMode = LockSettings.TurnMode.RIGHT;
                ccwButton.setBackgroundResource(R.drawable.thumb_turn_ccw_2x);
                cwButton.setBackgroundResource(R.drawable.thumb_turn_cw_selected_2x);
            }
        });
        // Each time the view is created, this resets the direction to LEFT, replacing any turnMode
        // already in dataSource.
        ccwButton.performClick();

        // 開閉角度の選択リスト作成
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
                activity, R.layout.spinner_dropdown_item_center);
        // Type 1 fills the list with TurnAngle labels, and type 2 leaves it empty. Any other type
        // returns here, so the spinner gets no adapter and the register button gets no listener.
        switch (dataSource.getType()) {
            case 1:
                for (LockConfig.TurnAngle turnAngle : LockConfig.TurnAngle.values()) {
                    spinnerAdapter.add(turnAngle.getLabel());
                }
                break;
            case 2:
                break;
            default:
                return;
        }
        degreeSpinner.setAdapter(spinnerAdapter);
        degreeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first child is the view showing the current selection. It is restyled on
                // every selection.
                TextView tv = (TextView) parent.getChildAt(0);
                tv.setTextColor(ContextCompat.getColor(activity, R.color.button_text_color));
                tv.setGravity(Gravity.CENTER);
                switch (dataSource.getType()) {
                    case 1:
                        ((LockConfig) dataSource.settings).turnAngle = LockConfig.TurnAngle.fromDegrees(position + 1);
                        break;
                    case 2:
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // The Deg90 ordinal is used as a row index. This works because the rows were added in
        // TurnAngle.values() order, so ordinal n is row n.
        degreeSpinner.setSelection(LockConfig.TurnAngle.Deg90.ordinal());

        // 登録
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the connection. The registration work itself happens in
                // RegisterTask.onConnected.
                registerTask.connect();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        //バーの表示
        activity.setActionBarVisible(true);
        if (NinjaLockApp.getInstance().active) {
            activity.setBarLeftImageVisibility(false, 0);
            activity.setButtonText(R.id.bar_left_button, "前の画面に戻る");
            activity.setBarRightImageVisibility(true, 0);
            activity.setLeftButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.popFragment();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (NinjaLockApp.getInstance().active) {
            activity.updateBarButtons();
        }

        // ble切断
        if (this.dataSource.status != null) {
            // The listener is cleared before disconnecting. This runs on every pause, including
            // when a later screen is pushed on top.
            this.dataSource.status.setConnectionListener(null);
            this.dataSource.status.disconnect();
        }
    }

    /**
     * Supplies the work to run once connected (onConnected returns a StatusCode code) and the
     * handling of a final status code (stopConnection).
     */
    final class RegisterTask extends NinjaLockConnectPresenter {

        RegisterTask(final PermissionFragment fragment) {
            super(fragment);
        }

        @Override
        protected int onConnected() {
            // ファームバージョン取得
            float firmwareVersion = NinjaLockApi.getFirmwareVersion(dataSource.status.device.getName());
            // The negated comparison is also true for zero, negative values and NaN. All of these
            // return SERVER_REGISTERED before anything is created on the server.
            if (!(firmwareVersion > 0.0)) {
                return StatusCode.SERVER_REGISTERED.code;
            }

            // TimeZone取得
            TimeZone timeZone = TimeZone.getDefault();

            // アドレス取得(最大100回、100ms間隔で待つ)
            for (int i = 0; i < 100; i++) {
                if (dataSource.status.statusData.address != null) {
                    break;
                }
                AppUtils.sleepQuietly(100L);
            }
            // Checked again because the loop also ends when the attempts run out.
            if (dataSource.status.statusData.address == null) {
                return StatusCode.BT_FAIL.code;
            }

            // Serverに登録
            // APIサーバーに新規作成
            Holder statusCode = new Holder(0);
            Device device = NinjaLockApi.createNinjaLock(
                    dataSource.displayName, dataSource.status.device.getName(),
                    dataSource.status.statusData.address,
                    dataSource.status.statusData.version,
                    timeZone.getID(), statusCode);
            if (device == null) {
                return statusCode.value;
            }
            // デバイス情報を端末に保持
            dataSource.deviceId = device.deviceId;
            // サムネイル画像を保存
            if (dataSource.thumbnail != null) {
                NinjaLockApi.uploadNinjaLockImage(dataSource);
            }
            // 設定セット
            device.settings.turnMode = dataSource.settings.turnMode; // 回転方向

            switch (dataSource.getType()) {
                case 1:
                    ((LockConfig) device.settings).turnAngle = ((LockConfig) dataSource.settings).turnAngle; // 回転角度
                    break;
                case 2:
                    ((TimerConfig) device.settings).turnAngle = ((TimerConfig) dataSource.settings).turnAngle; // 回転角度
                    break;
            }

            // 変更箇所を差分から取得
            List<OperationLog> compareResult = dataSource.diffCommands(device);
            dataSource.settings = device.settings; // 設定保存
            // Sends the new settings to the connection with a null previous value.
            dataSource.status.updateLockInfoWithPrevious(dataSource.settings, null);

            // 名前の更新
            if (!AppUtils.areEqual(dataSource.bleName, device.bleName)) {
                // 登録名と本体に保存されている名前が違う場合、新しい名前に更新する
                dataSource.status.setBleName(device.bleName);
            }

            // Deviceを更新する
            NinjaLockApi.updateNinjaLockAndSync(dataSource);
            // ログを送信する
            NinjaLockApi.uploadOperationLogs(dataSource.deviceId, compareResult);
            // 成功
            return StatusCode.SUCCESS.code;
        }

        @Override
        protected void stopConnection(final int statusCode) {
            super.stopConnection(statusCode);
            // Only a success code navigates anywhere; any other code is handled by super alone.
            if (statusCode == StatusCode.SUCCESS.code) {
                // 登録終了
                if (!NinjaLockApp.getInstance().active) {
                    activity.popToRootIfNeeded();
                } else {
                    if (NinjaLockApp.getInstance().lastResult == NinjaLockApp.Step.ONE) {
                        // 自動施錠設定に進む
                        AutoLockFragment fragment = new AutoLockFragment();
                        fragment.dataSource = LockOrientationFragment.this.dataSource;
                        activity.pushFragmentTitled(fragment);
                    } else {
                        activity.popToRootIfNeeded();
                    }
                }
            }
        }
    }
}
