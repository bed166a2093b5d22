/*
 * Shows the users who hold rights on the current device as one list, opens an edit screen when a
 * row is tapped, and offers invite options from the action bar's plus button. On each resume a
 * handler thread fetches the user list, moves the connected user to the top, sorts the rest by
 * display name and hands the result to the adapter on the UI thread. A second handler thread then
 * fetches one image per user, stores it in the adapter's image cache keyed by user group id, and
 * redraws only that user's row if it is on screen. Both threads are started in onCreate and
 * stopped in onDestroy, so they stay alive across pause and resume.
 */
package com.pelrario.android.ninjalock.presenters.direct;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.data.network.device.Contact;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.invite.KnownUserListFragment;
import com.pelrario.android.ninjalock.presenters.invite.UserIdInputFragment;
import com.pelrario.android.ninjalock.presenters.limitation.UserAuthEditFragment;
import com.pelrario.android.ninjalock.presenters.views.GroupedListAdapter;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * ユーザ権限一覧のFragment
 */

public final class AuthUserListFragment extends PermissionFragment implements AdapterView.OnItemClickListener {

    ListView listView;
    AuthUserAdapter userAdapter;
    /**
     * Last list handed to the adapter; it is assigned only on the UI thread, inside the fetch
     * result.
     */
    List<AuthRelation> users;
    /**
     * Runs the user-list fetch posted from onResume.
     */
    HandlerThread userThread;
    Handler userHandler;
    /**
     * Runs the per-user image fetches, one queued task per user, in list order.
     */
    HandlerThread imageThread;
    Handler imageHandler;

    public AuthUserListFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // スレッドとアダプタの生成
        userThread = new HandlerThread("authUserListThread");
        // The thread must be started before getLooper, or there is no looper to build the Handler
        // on.
        userThread.start();
        userHandler = new Handler(userThread.getLooper());
        imageThread = new HandlerThread("mAuthUserList GetImageTask Thread");
        imageThread.start();
        imageHandler = new Handler(imageThread.getLooper());
        // The adapter is made here rather than in onViewCreated, so its data and image cache
        // survive when the view is destroyed and built again.
        userAdapter = new AuthUserAdapter(activity);
    }
    @Override
    public void onDestroy() {
        // Pending callbacks are removed before quitting, so queued image or list fetches for this
        // fragment do not start after it is destroyed; quitSafely lets a task that is already
        // running finish.
        imageHandler.removeCallbacksAndMessages(null);
        imageThread.quitSafely();
        userHandler.removeCallbacksAndMessages(null);
        userThread.quitSafely();
        super.onDestroy();
    }
    /**
     * このFragmentのViewを生成
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_ninjalock_auth_userlist, container, false);
    }

    /**
     * 生成したViewの初期化
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.listview_userlist);
        listView.setAdapter(userAdapter);
        // This fragment is the click listener; onItemClick checks that the event came from this
        // list.
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The bar is set up on every resume because onPause clears the right button listener and
        // hides its image.
        activity.setActionBarVisible(true);
        activity.setPlusIcon();
        activity.setRightImageButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int titleId = R.string.id_lang_invite_user_title;
                // The dialog passes the index of the tapped item, so this order is what onClick
                // below relies on: 0 to 2 open ID input, 3 opens the known-user list, 4 (cancel)
                // does nothing.
                int[] itemIds = new int[]{
                        R.string.id_lang_invite_user_with_telnumber,
                        R.string.id_lang_invite_user_with_mailaddress,
                        R.string.id_lang_invite_user_with_ninjaid,
                        R.string.id_lang_invite_user_known,
                        R.string.id_lang_common_cancel
                };
                activity.showListDialogRes(titleId, itemIds, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // 最後はキャンセルボタンなので処理しない
                        if (0 <= i && i <= 2) {
                            // The index picks the input type, e.g. tapping the mail address item
                            // gives i == 1 and so InputType.MailAddress.
                            UserIdInputFragment f = new UserIdInputFragment();
                            if (i == 0) {
                                f.inputType = UserIdInputFragment.InputType.TelNumber;
                            } else if (i == 1) {
                                f.inputType = UserIdInputFragment.InputType.MailAddress;
                            } else if (i == 2) {
                                f.inputType = UserIdInputFragment.InputType.NinjaId;
                            }
                            // The next screen gets this fragment's dataSource so it works on the
                            // same device.
                            f.dataSource = dataSource;
                            activity.pushFragmentTitled(f); // 遷移
                        } else if (i == 3) {
                            KnownUserListFragment f = new KnownUserListFragment();
                            f.dataSource = dataSource;
                            activity.pushFragmentTitled(f);
                        }
                    }
                });
            }
        });
        activity.setBarRightImageVisibility(true, 0);
        // The right image is set visible twice, first with animation id 0 and then with the
        // fade-in animation; onPause hides it again with fade-out.
        activity.setBarRightImageVisibility(true, android.R.anim.fade_in);
        // The fetch is posted to userThread so the API call and the sorting do not run on the UI
        // thread.
        userHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.showProgress(getString(R.string.id_lang_progress_connecting));
                // 取得
                final List<AuthRelation> list = NinjaLockApi.getUsers(dataSource.deviceId);
                // 接続中のユーザがリストに存在すれば、先頭に移す
                int ownerId = NinjaLockApp.getInstance().connection.id;
                // The connected user is found by comparing each userGroupId with the connection's
                // id; only the first match is taken.
                AuthRelation owner = null;
                for (AuthRelation user : list) {
                    if (user.userGroupId == ownerId) {
                        owner = user;
                        break;
                    }
                }
                if (owner != null) {
                    // Taking the connected user out before sorting keeps the comparator from
                    // moving it, e.g. ids [5, 2, 9] with connected id 9 sort as [2, 5] (by name)
                    // and then become [9, 2, 5].
                    list.remove(owner);
                }
                // ソート
                Collections.sort(list, new AuthRelation.DisplayNameComparator());
                // 接続中のユーザを先頭に挿入する
                if (owner != null) {
                    // Put back at index 0 after the sort, so the connected user is always the
                    // first row when present.
                    list.add(0, owner);
                }
                // ----------------------------------------------------------------
                // 表示の更新
                // ----------------------------------------------------------------
                activity.dismissProgress();
                // The adapter and list view are only changed on the UI thread, so the sorted list
                // is handed over there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        users = list;
                        List<List<AuthRelation>> children = new ArrayList<>();
                        // The whole list is one group, so every row's groupIndex is 0 and
                        // bindChildView reads children.get(0).
                        children.add(users);
                        userAdapter.setData(null, children);
                        userAdapter.notifyDataSetChanged();
                        for (final AuthRelation relation : users) {
                            // Once the image thread has quit, no more image tasks are posted;
                            // tasks already posted for earlier users remain in its queue.
                            if (!imageThread.isAlive()) return;
                            imageHandler.post(new Runnable() { // ユーザごとに画像を取りに行く
                                @Override
                                public void run() {
                                    // ユーザイメージの取得
                                    Contact contact = new Contact();
                                    // Only the id is set; refreshUserImage and loadUserImage look
                                    // the image up from it.
                                    contact.id = relation.userGroupId;
                                    final boolean rc = NinjaLockApi.refreshUserImage(contact);
                                    // On a failed refresh nothing is cached, so the row keeps the
                                    // default icon.
                                    if (!rc) return;
                                    Bitmap bmp = AppUtils.loadUserImage(contact);
                                    // Keyed by userGroupId, the same key bindChildView and
                                    // onItemClick use to read it back.
                                    userAdapter.imageCache.put(contact.id, bmp);
                                    // 取得できたら更新
                                    if (activity == null) {
                                        return;
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 対象セルを更新
                                            if (userAdapter == null) return;
                                            // MIN_VALUE marks "not found"; the 0 <= position check
                                            // below skips the redraw in that case.
                                            int position = Integer.MIN_VALUE;
                                            for (int i = 0; i < userAdapter.getCount(); i++) {
                                                // Rows with a negative childIndex are skipped before
                                                // getItem is cast to AuthRelation, and the first row
                                                // whose item equals this user is taken.
                                                if (0 <= userAdapter.getItemPosition(i).childIndex
                                                        && ((AuthRelation) userAdapter.getItem(i)).equals(relation)) {
                                                    position = i;
                                                    break;
                                                }
                                            }
                                            if (0 <= position) {
                                                // Only a row on screen is redrawn, e.g. first = 3
                                                // with 5 child views gives last = 7, so position 4
                                                // is child view 1; off-screen rows read the new
                                                // bitmap when they are next bound.
                                                int first = listView.getFirstVisiblePosition();
                                                int last = first + listView.getChildCount() - 1;
                                                if ((first <= position) && (position <= last)) {
                                                    View v = listView.getChildAt(position - first);
                                                    if (v != null) {
                                                        // Passing the existing child view lets the adapter
                                                        // rebind it in place, which picks up the bitmap just
                                                        // put in imageCache.
                                                        listView.getAdapter().getView(position, v, listView);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        });
        // 条件を満たす場合、「NinjaStationに戻る」ボタンを設定する
        NinjaLockApp app = NinjaLockApp.getInstance();
        // The left button is set up only when the app is active and its last result is Step.FOUR.
        if (app.active && (NinjaLockApp.Step.FOUR == app.lastResult)) {
            activity.setButtonText(R.id.bar_left_button, "NinjaStation\u306b\u623b\u308b");
            activity.setBarLeftVisibility(true, 0);
            activity.setLeftButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // RESULT_OK is set before finish so the caller that started this activity
                    // receives it.
                    activity.setResult(Activity.RESULT_OK); // 結果コードの指定
                    activity.finish();
                }
            });
            // The left image is hidden so only the text button shows on the left.
            activity.setBarLeftImageVisibility(false, 0);
            hasStoragePermission();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes onResume's bar setup; clearing the listener stops the invite dialog opening from
        // whatever screen is shown next.
        activity.setBarRightImageVisibility(false, android.R.anim.fade_out);
        activity.setRightImageButtonListener(null);
        activity.updateBarButtons();
    }

    /**
     * ListViewセルがタップされた際に呼ばれる (For リスナー)
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapterView == listView) {
            // The row position is used as-is with getItem, so the cast holds only while every row
            // is an AuthRelation child.
            AuthRelation item = (AuthRelation)userAdapter.getItem(i);
            UserAuthEditFragment f = new UserAuthEditFragment();
            f.dataSource = dataSource;
            f.originalAuth = item;
            // The edit screen gets the listed object as originalAuth and the result of copy() as
            // editedAuth.
            f.editedAuth = item.copy();
            // Null when that user's image has not been fetched yet.
            f.userImage = userAdapter.imageCache.get(item.userGroupId);
            activity.pushFragmentTitled(f);
        }
    }

    @Override
    public String getTitle() {
        return "80ec6a4c3c9bf9d9";
    }

    // ----------------------------------------------------------------
    // ユーザリストセルのView/ViewHolder
    // ----------------------------------------------------------------
    final class AuthUserAdapter extends GroupedListAdapter<String, AuthRelation, String> {
        /**
         * Bitmaps by userGroupId; filled from the image thread and read when rows are bound.
         */
        Map<Integer, Bitmap> imageCache = new HashMap<>();
        AuthUserAdapter(Context context) { super(context); }
        /**
         * ListView内の各セルを生成する。
         *
         * @param convertView 再利用可能なセル
         * @param item 対象データの位置
         */
        @Override
        public View bindChildView(View convertView, ItemPosition item) {
            View view = convertView;
            final AuthUserViewHolder holder;
            // A new cell is inflated only when there is no view to reuse; the holder saved in its
            // tag spares the findViewById calls on reuse.
            if (convertView == null) {
                view = inflater.inflate(R.layout.listview_cell_auth_userlist, null);
                holder = new AuthUserViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.image_user_icon);
                holder.name = (TextView) view.findViewById(R.id.text_user_name);
                holder.detail = (TextView) view.findViewById(R.id.text_detail);
                holder.limit = (TextView) view.findViewById(R.id.text_limit);
                view.setTag(holder);
            } else {
                holder = (AuthUserViewHolder)view.getTag();
            }
            // The row's data is read from the adapter's children by group and child index.
            AuthRelation user = children.get(item.groupIndex).get(item.childIndex);
            // --------------------------------------------------------------------
            // ユーザアイコン
            // --------------------------------------------------------------------
            Bitmap bmp = imageCache.get(user.userGroupId);
            // The default icon is set when nothing is cached, so a reused cell does not keep the
            // previous user's bitmap.
            if (bmp != null) {
                holder.icon.setImageBitmap(bmp);
            } else {
                holder.icon.setImageResource(R.drawable.account_icon_2x);
            }
            // --------------------------------------------------------------------
            // ユーザ名
            // --------------------------------------------------------------------
            holder.name.setText(user.userGroupName);
            // --------------------------------------------------------------------
            // ユーザ権限詳細1行目 (オーナー or ゲスト、一時無効なら追記)
            // --------------------------------------------------------------------
            String detail = user.isAllEnabled() ? getString(R.string.id_lang_common_owner) : getString(R.string.id_lang_common_guest);
            // The first line reads owner when isAllEnabled is true and guest otherwise; an
            // unavailable user gets the temporarily-invalid text added after it.
            if (!user.available) {
                detail += getString(R.string.id_lang_common_temp_invalid);
            }
            holder.detail.setText(detail);
            // --------------------------------------------------------------------
            // ユーザ権限詳細2行目 (制限なし / 期間指定 / 曜日指定)
            // --------------------------------------------------------------------
            String limit = "";
            // The second line depends on the limit type; a type not handled below leaves it empty.
            AuthRelation.LimitType type = user.getLimitType();
            switch (type) {
                case NO_LIMIT:
                    limit = getString(R.string.id_lang_common_no_limit);
                    break;
                case LIMIT_PERIOD: {
                    // 期間指定の場合は、設定期間をデバイスのタイムゾーンで表示
                    TimeZone tz = TimeZone.getTimeZone(dataSource.timeZone);
                    // Both ends of the period are moved into the device's time zone, named by
                    // dataSource.timeZone, before formatting.
                    Date from = AppUtils.toTimeZoneTime(user.limitDateFrom, tz);
                    // If that zone equals the phone's default, only the dates are shown as "from",
                    // "|", "to" on three lines; otherwise the zone's display name is added as a
                    // first line.
                    Date to = AppUtils.toTimeZoneTime(user.limitDateTo, tz);
                    // 端末のタイムゾーンと異なる場合は、タイムゾーン名を先頭に表示
                    // ** Timezone
                    limit = tz.equals(TimeZone.getDefault()) ?
                            "" : AppUtils.getTimeZoneDisplayName(tz) + "\n";
                    // ** Date Information
                    limit += AppUtils.formatDateTimeUtc(from) + "\n|\n"
                                + AppUtils.formatDateTimeUtc(to);
                    }
                    break;
                case LIMIT_PER_WEEKDAY:
                    limit = getString(R.string.id_lang_common_limit_weekday);
                    break;
            }
            holder.limit.setText(limit);
            return view;
        }
        final class AuthUserViewHolder {
            ImageView icon;
            TextView name;
            TextView detail;
            TextView limit;
        }
    }
}
