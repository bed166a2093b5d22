/*
 * Opens a settings screen 500 ms after a setting tap and picks the lock or entrance variant from
 * the data source's entrance flag. Both screens get the original data source plus a copy made with
 * copy().
 */
package com.pelrario.android.ninjalock.presenters.direct;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.presenters.entrance.EntranceSettingPresenter;
import com.pelrario.android.ninjalock.presenters.setting.SettingTopFragment;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

final class SettingDelayedAction implements Runnable {
    final SettingClickListener owner;

    SettingDelayedAction(SettingClickListener owner) {
        this.owner = owner;
    }

    /**
     * The fixed password is fetched by device id before the copies below are made, so each copy is
     * taken after the refresh. The button is enabled again before either screen is pushed.
     */
    @Override
    public void run() {
        // 固定パスワード情報の更新
        owner.presenter.dataSource.settings.fixedPassword = NinjaLockApi.getFixedPassword(owner.presenter.dataSource.deviceId);

        // 設定ボタンのフラグリセット
        owner.presenter.settingButton.setEnabled(true);

        if (!owner.presenter.dataSource.entrance) {
            // ロック設定画面への遷移
            SettingTopFragment settingTopFragment = new SettingTopFragment();
            settingTopFragment.dataSource = owner.presenter.dataSource;
            settingTopFragment.editedLock = owner.presenter.dataSource.copy();
            // Only the lock path sets the app mode to Phase.ONE; the entrance path leaves the mode
            // unchanged.
            NinjaLockApp.getInstance().mode = NinjaLockApp.Phase.ONE;
            owner.presenter.activity.pushFragmentTitled(settingTopFragment);
        }
        else {
            // 入退室ロック設定画面への遷移
            EntranceSettingPresenter entranceSettingTopFragment = new EntranceSettingPresenter();
            entranceSettingTopFragment.dataSource = owner.presenter.dataSource;
            entranceSettingTopFragment.entrance = owner.presenter.dataSource.copy();
            owner.presenter.activity.pushFragmentTitled(entranceSettingTopFragment);
        }
    }
}
