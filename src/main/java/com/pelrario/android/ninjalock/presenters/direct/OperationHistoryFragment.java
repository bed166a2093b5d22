/*
 * Shows a device's operation log as a paged list that grows when the user scrolls to the bottom.
 * Each resume starts a handler thread; the first resume loads page 1 into entries, and later
 * resumes reuse the entries already loaded and hand them back to the adapter. Reaching the last
 * row posts a fetch of the next page to the same thread, guarded by the loading flag, and
 * non-empty results are appended on the UI thread. onPause drops pending tasks and quits the
 * thread, so each resume needs a new one. The adapter builds each row's icon, name, description
 * and its color, time and trigger label from one OperationLog.
 */
package com.pelrario.android.ninjalock.presenters.direct;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.OperationLog;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.views.GroupedListAdapter;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 操作履歴ページ
 */

public final class OperationHistoryFragment extends PermissionFragment {

    ListView listView;
    HistoryAdapter historyAdapter;

    /**
     * All loaded log entries across pages; the adapter's single group points at this list.
     */
    List<OperationLog> entries = new ArrayList<>();
    HandlerThread logThread;
    Handler logHandler;
    /**
     * Number of pages loaded so far; 0 means nothing has been fetched yet.
     */
    int page;
    /**
     * True while a next-page fetch is pending, so only one is queued at a time.
     */
    boolean loading;

    public OperationHistoryFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // リスト生成
        historyAdapter = new HistoryAdapter(activity);
        // Operation Log読み込みはonResumeのスレッドで行う。最初は最初の1ページのみ
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalock_operation_history, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ListViewの作成
        listView = (ListView) view.findViewById(R.id.listview_history);
        listView.setAdapter(historyAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible, e.g. first 10 + 8 visible == 18 total; the
                // totalItemCount != 0 check keeps an empty list from starting a fetch before page
                // 1 is shown.
                if (firstVisibleItem + visibleItemCount == totalItemCount  && totalItemCount != 0) {
                    if (loading == false) {
                        // Set on the UI thread before posting, so the many onScroll calls made
                        // while the bottom stays visible queue only one fetch.
                        loading = true;
                        logHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Asks for page + 1 without changing page; page only advances when
                                // something comes back, so an empty page is asked for again the
                                // next time the bottom is reached.
                                final List<OperationLog> nextEntries = NinjaLockApi.getOperationLogs(dataSource.deviceId, page + 1);
                                if (nextEntries.size() > 0) {
                                    page += 1;
                                    final List<List<OperationLog>> children = new ArrayList<>();
                                    // The entries list the adapter holds is appended to on the
                                    // UI thread, together with the notify.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            entries.addAll(nextEntries);
                                            // A fresh children list holds the same entries list,
                                            // now with the new page added.
                                            children.add(entries);
                                            historyAdapter.setData(null, children);
                                            historyAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                                // Cleared after the UI update is posted, whether or not any
                                // entries came back, so the next scroll to the bottom can fetch
                                // again.
                                loading = false;
                            }
                        });
                    }
                }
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
        activity.setActionBarVisible(true);
        // A new thread is made on each resume because onPause quits the previous one.
        logThread = new HandlerThread("LogLoadingThread");
        logThread.start();
        logHandler = new Handler(logThread.getLooper());
        // Page 1 is fetched on the first resume only; after that the list is not refetched and
        // the pages already loaded are simply pushed back into the adapter on each resume.
        logHandler.post(new Runnable() {
            @Override
            public void run() {
                // The first page is loaded only while page is still 0; later resumes skip the
                // fetch.
                if (page == 0) {
                    // Operation Log読み込み。最初は最初の1ページのみ
                    entries = NinjaLockApi.getOperationLogs(dataSource.deviceId, 1);
                    page = 1;
                }
                // Runs on every resume, so the adapter is given the current entries again even
                // when nothing was fetched.
                final List<List<OperationLog>> children = new ArrayList<>();
                children.add(entries);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        historyAdapter.setData(null, children);
                        historyAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pending fetches are dropped before the thread quits, so none start while the fragment is
        // paused.
        logHandler.removeCallbacksAndMessages(null);
        logThread.quit();
    }

    // ----------------------------------------------------------------
    // 操作履歴ListViewのViewHolder。
    // ----------------------------------------------------------------
    final class HistoryAdapter extends GroupedListAdapter<String, OperationLog, String> {
        public HistoryAdapter(Context context) { super(context); }
        @Override
        public View bindExtraView(View convertView, int position) {
            // Adds nothing; extra rows are built by the base adapter.
            return super.bindExtraView(convertView, position);
        }

        @Override
        public View bindChildView(View convertView, ItemPosition item) {
            View view = convertView;
            final HistoryViewHolder holder;
            // A cell is inflated only when there is none to reuse; the holder in its tag keeps the
            // view lookups.
            if (convertView == null) {
                view = inflater.inflate(R.layout.listview_cell_history, null);
                holder = new HistoryViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.image_operation_icon);
                holder.name = (TextView) view.findViewById(R.id.text_user_name);
                holder.detail = (TextView) view.findViewById(R.id.text_detail);
                holder.time = (TextView) view.findViewById(R.id.text_time);
                holder.trigger = (TextView) view.findViewById(R.id.text_trigger);
                view.setTag(holder);
            } else {
                holder = (HistoryViewHolder)view.getTag();
            }

            // The entry is read from the adapter's children by group and child index.
            OperationLog log = children.get(item.groupIndex).get(item.childIndex);
            // 背景
            view.setBackgroundColor(ContextCompat.getColor(NinjaLockApp.getInstance(),
                    R.color.white_listview_cell_background));
            // アイコン (操作種別の序数で選択)
            int iconResId = R.drawable.log_setting_icon_2x;
            // The icon is picked by the operation type's ordinal, e.g. ordinal 41 gives the closed
            // key, 40 the open key, 7 the keypad and 2 falls to the default; a null type keeps the
            // settings icon.
            if (log.operationType != null) {
                switch (log.operationType.ordinal()) {
                    case 0:
                    case 41:
                    case 43:
                    case 44:
                    case 46:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        iconResId = R.drawable.key_closed_small_2x;
                        break;
                    case 1:
                    case 40:
                    case 42:
                    case 45:
                    case 47:
                    case 58:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                        iconResId = R.drawable.key_open_small_2x;
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 14:
                    case 16:
                        iconResId = R.drawable.keypad_small_2x;
                        break;
                    default:
                        break;
                }
            }
            // Set on every bind so a reused cell does not keep the previous entry's icon.
            holder.icon.setImageResource(iconResId);
            // OperationLogエントリに対する表示名(ユーザ名 or キーパッドのパスワード名)
            if (log.trigger == OperationLog.Trigger.KEYPAD) {
                // キーパッドの場合、サイクルパスワードか否かで表示を切り替える。
                if ((log.operationType == OperationLog.OperationType.LOCK_BY_OD_CYCLE_PWD) ||
                        (log.operationType == OperationLog.OperationType.UNLOCK_BY_OD_CYCLE_PWD)) {
                    // サイクルパスワード
                    holder.name.setText(R.string.id_lang_keypad_pin_cycle_password);
                } else {
                    // キーパッドのパスワード名
                    holder.name.setText(log.forOptionDevicePassName);
                }
            } else {
                // ユーザ名
                holder.name.setText(log.userGroupName);
            }
            // 説明文の表示、成功/失敗に応じて色を変える
            if (log.success) {
                // Successful entries show the description in the sub-text color; the color is set
                // in both branches so a reused cell does not stay red.
                holder.detail.setText(log.getDescription());
                int color = ContextCompat.getColor(getContext(),
                        R.color.white_listview_text_sub);
                holder.detail.setTextColor(color);
            } else {
                // Failed entries get a warning sign before the description and are shown in red.
                holder.detail.setText("\u26a0 " + log.getDescription());
                int color = ContextCompat.getColor(getContext(),
                        R.color.ios_color_red);
                holder.detail.setTextColor(color);
            }
            // 時間の表示
            Date deviceTm = AppUtils.toDeviceLocalTime(log.operationDate);
            // The time is shown only when conversion gives a date after 2000-01-01 00:00:00 parsed
            // as UTC; a null or earlier date shows the time-unknown warning instead.
            if (deviceTm != null && deviceTm.after(AppUtils.parseDateTimeUtc("2000-01-01 00:00:00"))) {
                String str = AppUtils.formatDateTimeUtc(deviceTm);
                holder.time.setText(str);
            } else {
                String msg = " \u26a0 " + getString(R.string.id_lang_error_ninjalock_time_unknown);
                holder.time.setText(msg);
            }
            // TRIGGERの表示
            if (log.trigger != null) {
                // The trigger label comes from the app's resources; a trigger not listed below
                // gives an empty label.
                Resources resources = NinjaLockApp.getInstance().getResources();
                String triggerText;
                switch (log.trigger) {
                    case APP:
                        triggerText = resources.getString(R.string.id_lang_history_trigger_app);
                        break;
                    case AUTOLOCK:
                        triggerText = resources.getString(R.string.id_lang_history_trigger_autolock);
                        break;
                    case MANUAL_OPERATION:
                        triggerText = resources.getString(R.string.id_lang_history_trigger_manual);
                        break;
                    case BROWSER:
                        triggerText = resources.getString(R.string.id_lang_history_trigger_browser);
                        break;
                    case TELEPHONE:
                        triggerText = resources.getString(R.string.id_lang_history_trigger_telephone);
                        break;
                    case APP_FORBIZ:
                        triggerText = resources.getString(R.string.id_lang_history_trigger_forbiz);
                        break;
                    case KEYBOX:
                        triggerText = resources.getString(R.string.id_lang_history_trigger_keybox);
                        break;
                    case TIMER:
                        triggerText = resources.getString(R.string.id_lang_history_trigger_timer);
                        break;
                    case KEYPAD:
                        triggerText = resources.getString(R.string.id_lang_history_trigger_keypad);
                        break;
                    default:
                        triggerText = "";
                        break;
                }
                holder.trigger.setText(triggerText);
            } else {
                // Set to empty rather than left alone so a reused cell does not keep an old label.
                holder.trigger.setText("");
            }
            return view;
        }
        final class HistoryViewHolder {
            ImageView icon;
            TextView name;
            TextView detail;
            TextView time;
            TextView trigger;
        }
    }
}
