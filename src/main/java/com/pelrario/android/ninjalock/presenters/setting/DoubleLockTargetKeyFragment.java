/*
 * Lets the user pick at most one other nearby lock as the double-lock target and saves the choice
 * to dataSource.settings.doubleKeyIds on confirm. onCreate starts a list thread and an icon thread
 * and seeds selectedIds from the first saved id. Each onResume has the list thread copy the
 * scanner's nearby locks minus this device, hands that list to the adapter on the UI thread, then
 * queues one icon task per lock; each icon task refreshes and caches a bitmap and rebinds only the
 * matching visible row. Taps toggle the single selection, the confirm button is enabled only while
 * one id is selected, and onDestroy drops queued work and quits both threads.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.views.GroupedListAdapter;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own item-click listener; the listView check in onItemClick ignores clicks from any
 * other list.
 */
public final class DoubleLockTargetKeyFragment
        extends PermissionFragment
        implements AdapterView.OnItemClickListener {
    // UIパーツ
    ListView listView;

    // ロック一覧と選択中のID
    List<Device> targetList;
    /**
     * Holds zero or one device id; the adapter reads it when binding rows, and it becomes the
     * saved setting on confirm.
     */
    ArrayList<Integer> selectedIds;

    // アダプター
    TargetKeyAdapter adapter;

    // 非同期処理ハンドラ
    HandlerThread listThread;
    /**
     * Handlers for the two threads built in onCreate; list work and icon work are queued on
     * separate loopers, so icon tasks wait only behind other icon tasks.
     */
    Handler listHandler;
    HandlerThread imageThread;
    Handler imageHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 作成
        listThread = new HandlerThread("DoubleLockTargetKeyListThread");
        listThread.start();
        listHandler = new Handler(listThread.getLooper());

        imageThread = new HandlerThread("DoubleLockTargetKey GetImageTask Thread");
        imageThread.start();
        imageHandler = new Handler(imageThread.getLooper());

        // 選択可能リスト
        targetList = new ArrayList<>();

        // 現在の選択状態（常に1件または0件）
        selectedIds = new ArrayList<>();
        // Only the first saved id is kept, matching the single-selection rule; a null or empty
        // list starts with nothing selected.
        if (dataSource.settings.doubleKeyIds != null && dataSource.settings.doubleKeyIds.size() > 0) {
            selectedIds.add(dataSource.settings.doubleKeyIds.get(0));
        }

        // アダプター
        adapter = new TargetKeyAdapter(activity);
    }

    @Override
    public void onDestroy() {
        // Queued tasks are removed before each looper stops, so no list build or icon fetch starts
        // after destroy; a task already running is not interrupted.
        imageHandler.removeCallbacksAndMessages(null);
        imageThread.quitSafely();
        listHandler.removeCallbacksAndMessages(null);
        listThread.quit();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_basic_doublelock_targetkey, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(R.id.listview_doublelock_target_keylist);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.setActionBarVisible(true);
        activity.setButtonText(R.id.bar_right_button, getString(R.string.id_lang_common_confirm));
        activity.setRightButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the selectedIds list object itself, not a copy.
                dataSource.settings.doubleKeyIds = selectedIds;
                activity.popFragment();
            }
        });
        // Sets the button's enabled state from the current selection before the button slides in.
        updateConfirmButton();
        activity.setBarRightVisibility(true, android.R.anim.fade_in);

        // ロック一覧を更新して表示
        listHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.showProgress(getString(R.string.id_lang_progress_connecting));
                {
                    // 近くのロック一覧を取得
                    final List<Device> list = new ArrayList<>();
                    for (Device lock : BleLockScanner.getInstance().nearbyLocks) {
                        // 自分自身以外
                        if (lock.deviceId != dataSource.deviceId) {
                            list.add(lock);
                        }
                    }

                    activity.dismissProgress();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // targetList and the adapter data are replaced on the UI thread, which
                            // keeps them in step with the list view.
                            targetList = list;
                            // The adapter receives a single group holding all locks, with null
                            // group data.
                            List<List<Device>> groupedList = new ArrayList<>();
                            groupedList.add(targetList);
                            adapter.setData(null, groupedList);
                            adapter.notifyDataSetChanged();

                            // アイコン画像を取得
                            for (final Device device : targetList) {
                                // Stops queuing icon tasks once onDestroy has quit the image
                                // thread.
                                if (!imageThread.isAlive()) {
                                    break;
                                }

                                imageHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A bitmap is loaded and cached only when the refresh
                                        // returns true; otherwise the row keeps its default icon.
                                        if (NinjaLockApi.refreshNinjaLockImage(device)) {
                                            final Bitmap bitmap = AppUtils.loadNinjaLockImage(device);
                                            adapter.bitmapCache.put(device.deviceId, bitmap);

                                            if (activity != null) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (adapter == null) {
                                                            return;
                                                        }

                                                        // MIN_VALUE marks "not found"; any real position is
                                                        // 0 or more.
                                                        int updatePosition = Integer.MIN_VALUE;

                                                        // ひとつずつ確認
                                                        for (int i = 0; i < adapter.getCount(); i++) {
                                                            GroupedListAdapter<String, Device, String>.ItemPosition position = adapter.getItemPosition(i);
                                                            if (position.childIndex >= 0) {
                                                                Device item = (Device) adapter.getItem(i);
                                                                if (item.equals(device)) {
                                                                    updatePosition = i;
                                                                    break;
                                                                }
                                                            }
                                                        }

                                                        // 見つかった場合だけ更新
                                                        if (updatePosition >= 0) {
                                                            int firstVisibleItem = listView.getFirstVisiblePosition();
                                                            // Example: a first visible position of 5 with 4
                                                            // children gives a last visible position of 8, and
                                                            // position 7 maps to child view 2.
                                                            int lastVisibleItem = firstVisibleItem + listView.getChildCount() - 1;

                                                            if (firstVisibleItem <= updatePosition && updatePosition <= lastVisibleItem) {
                                                                View updateChildView = listView.getChildAt(updatePosition - firstVisibleItem);
                                                                if (updateChildView != null) {
                                                                    // Passing the existing row view to getView rebinds
                                                                    // it in place, so it picks up the cached bitmap
                                                                    // without a full notifyDataSetChanged.
                                                                    listView.getAdapter().getView(updatePosition, updateChildView, listView);
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        activity.setBarRightVisibility(false, android.R.anim.fade_out);
        activity.setRightButtonListener(null);
    }

    // 決定ボタン表示の更新
    private void updateConfirmButton() {
        // Enabled only when an id is selected, so confirm cannot save an empty choice.
        if (selectedIds.size() > 0) {
            activity.setViewEnabled(R.id.bar_right_button, true);
        } else {
            activity.setViewEnabled(R.id.bar_right_button, false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == listView) {
            // Tapping the selected lock clears the selection, and tapping another lock replaces
            // it. With id 3 selected, tapping 3 leaves the list empty and tapping 5 leaves [5].
            Device item = (Device) adapter.getItem(position);
            boolean selected = false;
            if (selectedIds.contains(item.deviceId)) {
                selected = true;
            }

            // 一件だけしか保存しない
            selectedIds.clear();
            if (!selected) {
                selectedIds.add(item.deviceId);
            }

            // Redraws every row so the check marks move, then updates the confirm button.
            adapter.notifyDataSetChanged();
            updateConfirmButton();
        }
    }

    // 内部クラス: キー一覧のアダプター
    final class TargetKeyAdapter extends GroupedListAdapter<String, Device, String> {
        /**
         * Icons keyed by device id, filled by the icon tasks and read in bindChildView; a missing
         * entry shows the default drawable.
         */
        Map<Integer, Bitmap> bitmapCache = new HashMap<>();

        public TargetKeyAdapter(Context context) {
            super(context);
        }

        @Override
        public View bindChildView(View convertView, GroupedListAdapter<String, Device, String>.ItemPosition position) {
            TargetKeyViewHolder holder;
            // A holder is inflated and tagged only for a new row; recycled rows reuse the views
            // held by their holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_cell_doublelock_target_keylist, null);
                holder = new TargetKeyViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.image_ninjalock_icon);
                holder.name = (TextView) convertView.findViewById(R.id.text_ninjalock_name);
                holder.checkMark = (ImageView) convertView.findViewById(R.id.check_mark);
                convertView.setTag(holder);
            } else {
                holder = (TargetKeyViewHolder) convertView.getTag();
            }

            final Device item = children.get(position.groupIndex).get(position.childIndex);
            Bitmap image = bitmapCache.get(item.deviceId);
            if (image != null) {
                holder.icon.setImageBitmap(image);
            } else {
                holder.icon.setImageResource(R.drawable.shuriken_small_icon_light_2x);
            }
            holder.name.setText(item.displayName);

            if (selectedIds.contains(item.deviceId)) {
                holder.checkMark.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the check mark's space, so names stay aligned whether or not a
                // row is selected.
                holder.checkMark.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        // 内部クラス: アイコンとロック名を持つセルのホルダー
        final class TargetKeyViewHolder {
            ImageView icon;
            TextView name;
            ImageView checkMark;
        }
    }
}
