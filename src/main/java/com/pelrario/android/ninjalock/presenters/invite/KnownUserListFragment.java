/*
 * Lists users who hold access on the saved and nearby locks but not on the lock in dataSource,
 * lets the user tick several of them, and passes the chosen ids to the invite input screen.
 * onCreate starts two background HandlerThreads. onResume posts the collection work to the list
 * thread, which fetches users per device, drops those already on the current lock, sorts the rest
 * and hands the list to the UI thread. Each listed user then gets an icon request queued on the
 * image thread; its result goes into the adapter's imageCache and redraws only that row if it is
 * visible. selectedIds is shared by click handling, row binding and the confirm button. onDestroy
 * clears both queues and stops both threads.
 */
package com.pelrario.android.ninjalock.presenters.invite;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.device.AuthRelation;
import com.pelrario.android.ninjalock.data.network.device.Contact;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.views.GroupedListAdapter;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class KnownUserListFragment extends PermissionFragment implements AdapterView.OnItemClickListener {
	/**
	 * Looper thread for the user collection posted from onResume, so the per-device NinjaLockApi
	 * calls run off the UI thread.
	 */
	HandlerThread listThread;
	Handler listHandler;
	/**
	 * Separate looper for icon requests, so icon downloads queue on their own and do not hold up
	 * list collection.
	 */
	HandlerThread imageThread;
	Handler imageHandler;
	ListView listView;
	
	List<AuthRelation> users;
	KnownUserAdapter userAdapter;
	/**
	 * userGroupId values of ticked rows, in click order; bindChildView reads them for check marks
	 * and the confirm action joins them with commas.
	 */
	List<Integer> selectedIds;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listThread = new HandlerThread("KnownUserList Thread");
		listThread.start();
		listHandler = new Handler(listThread.getLooper());
		imageThread = new HandlerThread("KnownUserList GetImageTask Thread");
		imageThread.start();
		imageHandler = new Handler(imageThread.getLooper());
		
        users = new ArrayList<>();
        selectedIds = new ArrayList<>();
        userAdapter = new KnownUserAdapter(activity);
	}

	@Override
	public void onDestroy() {
		// Pending callbacks are removed before quitSafely, so queued list or icon tasks do not
		// start after the fragment is destroyed.
		imageHandler.removeCallbacksAndMessages(null);
		imageThread.quitSafely();
		listHandler.removeCallbacksAndMessages(null);
		listThread.quitSafely();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_userinvite_known_userlist, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView)view.findViewById(R.id.listview_known_userlist);
		listView.setAdapter(userAdapter);
		listView.setOnItemClickListener(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		activity.setBarLeftImageVisibility(true, 0);
        activity.setButtonText(R.id.bar_right_button, getString(R.string.id_lang_common_confirm));
        // The confirm action sends the selection as a comma-joined id string, e.g. ids 12 and 40
        // become "12,40", with the UserIdList invite type.
        activity.setRightButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 遷移；KnownUserList -> UserInviteInput
				UserInviteInputFragment targetFragment = new UserInviteInputFragment();
				targetFragment.dataSource = dataSource;
				targetFragment.inviteType = UserIdInputFragment.InputType.UserIdList;
				targetFragment.inviteUserId = TextUtils.join(",", selectedIds);
				activity.pushFragmentTitled(targetFragment);
			}
		});
        // Confirm is enabled only while at least one user is ticked; this also covers returning
        // from the next screen with earlier selections still held.
        updateConfirmButton();
        activity.setBarRightVisibility(true, android.R.anim.fade_in);
        
        listHandler.post(new Runnable() {
			@Override
			public void run() {
				activity.showProgress(getString(R.string.id_lang_progress_connecting));
				List<Device> devices = new ArrayList<>();
				// Saved and nearby locks are combined; a lock present in both lists is queried
				// twice, but the maps keyed by userGroupId keep a single entry per user.
				devices.addAll(BleLockScanner.getInstance().savedLocks);
				devices.addAll(BleLockScanner.getInstance().nearbyLocks);
		        // 収集
		        final Map<Integer, AuthRelation> userMap = new HashMap<>();
		        final Map<Integer, AuthRelation> sameMap = new HashMap<>();
		        for (Device nowDevice : devices) {
		        	List<AuthRelation> items = NinjaLockApi.getUsers(nowDevice.deviceId);
		        	for (AuthRelation item : items) {
		        		// Users of the current lock go to sameMap only so they can be excluded;
		        		// for a user found on several other locks, the AuthRelation seen last
		        		// wins.
		        		if (nowDevice.deviceId == dataSource.deviceId) {
		        			sameMap.put(item.userGroupId, item);
		        		} else {
			        		userMap.put(item.userGroupId, item);
		        		}
		        	}
		        }
		        // 自身と重複するユーザーを削除
		        for (Integer userGroupId : sameMap.keySet()) {
		        	userMap.remove(userGroupId);
		        }
		        // ソート
		        final List<AuthRelation> sortedUsers = new ArrayList<>(userMap.values());
		        Collections.sort(sortedUsers, new AuthRelation.DisplayNameComparator());
		        activity.dismissProgress();
		        // 収集終了
		        activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// リスト更新
						users = sortedUsers;
				        List<List<AuthRelation>> dataSet = new ArrayList<>();
				        dataSet.add(users);
				        userAdapter.setData(null, dataSet);
				        userAdapter.notifyDataSetChanged();
				        // ユーザーアイコン取得
				        for (final AuthRelation item : users) {
							// Once onDestroy has stopped the image thread, the remaining icon
							// requests are not posted.
							if (!imageThread.isAlive()) {
								return;
							}
				        	imageHandler.post(new Runnable() {
								@Override
								public void run() {
									Contact contact = new Contact();
									contact.id = item.userGroupId;
									// The image is loaded and cached only when refreshUserImage
									// reports true; otherwise the row keeps the default icon.
									if (NinjaLockApi.refreshUserImage(contact)) {
										Bitmap bitmap = AppUtils.loadUserImage(contact);
										userAdapter.imageCache.put(contact.id, bitmap);
										// 画面更新
										if (activity != null) {
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (userAdapter == null) {
														return;
													}
													// 対象ユーザーの行位置を検索
													int pos = Integer.MIN_VALUE;
													for (int i = 0; i < userAdapter.getCount(); i++) {
														if (userAdapter.getItemPosition(i).childIndex >= 0 && ((AuthRelation)userAdapter.getItem(i)).equals(item)) {
															pos = i;
															break;
														}
													}
													if (pos < 0) {
														return;
													}
													// Rows outside the visible range are skipped,
													// because they bind from imageCache when scrolled
													// in. Example: first visible 5 with 8 children gives
													// 5..12, so pos 14 returns.
													int start = listView.getFirstVisiblePosition();
													int end = start + listView.getChildCount() - 1;
													if (pos < start || end < pos) {
														return;
													}
													View childView = listView.getChildAt(pos - start);
													if (childView == null) {
														return;
													}
													// Re-binds the existing row view in place, so only
													// this row is refreshed instead of notifying the
													// whole list.
													listView.getAdapter().getView(pos, childView, listView);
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
        });
	}

	@Override
	public void onPause() {
		super.onPause();
		// While paused, the confirm button is hidden and its listener detached; onResume sets both
		// again.
		activity.setBarRightVisibility(false, android.R.anim.fade_out);
        activity.setRightButtonListener(null);
	}
	
	private void updateConfirmButton() {
		if (selectedIds.size() > 0) {
			activity.setViewEnabled(R.id.bar_right_button, true);
		} else {
			activity.setViewEnabled(R.id.bar_right_button, false);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == listView) {
			// メインリスト
			AuthRelation item = (AuthRelation)userAdapter.getItem(position);
			if (selectedIds.contains(item.userGroupId)) {
				// The cast to Integer makes this call remove(Object), which removes the id value
				// rather than the element at that index.
				selectedIds.remove((Integer)item.userGroupId);
			} else {
				selectedIds.add(item.userGroupId);
			}
			// Re-binds the clicked row so its check mark follows the new selection state at once.
			listView.getAdapter().getView(position, view, listView);
			updateConfirmButton();
		}
	}
	
	/**
	 * Grouped adapter for the user rows. Children holds the AuthRelation rows, and imageCache
	 * supplies icons fetched by the image thread.
	 */
	final class KnownUserAdapter extends GroupedListAdapter<String, AuthRelation, String> {
		
		/** ユーザーアイコン用サムネイルキャッシュ(Key:ユーザーグループID, Value:アイコン) */
		Map<Integer, Bitmap> imageCache;
		
		public KnownUserAdapter(Context context) {
			super(context);
			imageCache = new HashMap<>();
		}

		@Override
		public View bindChildView(View convertView, ItemPosition itemRef) {
			KnownUserHolder holder;
            if (convertView == null) {
                // A new row is inflated only when no recycled view is given; the holder kept in
                // the tag saves repeated findViewById calls.
                convertView = inflater.inflate(R.layout.listview_cell_known_userlist, null);
                holder = new KnownUserHolder();
                holder.userIcon = (ImageView)convertView.findViewById(R.id.image_user_icon);
                holder.userName = (TextView)convertView.findViewById(R.id.text_user_name);
                holder.checkMark = (ImageView)convertView.findViewById(R.id.check_mark);
                convertView.setTag(holder);
            } else {
                holder = (KnownUserHolder)convertView.getTag();
            }
            AuthRelation item = children.get(itemRef.groupIndex).get(itemRef.childIndex);
            // Image
            Bitmap image = imageCache.get(item.userGroupId);
            if (image != null) {
            	holder.userIcon.setImageBitmap(image);
            } else {
            	// The default icon must be set explicitly, because a recycled row may still show
            	// another user's icon.
            	holder.userIcon.setImageResource(R.drawable.account_image_2x);
            }
            // Text
            holder.userName.setText(item.userGroupName);
            // Check Mark
            if (selectedIds.contains(item.userGroupId)) {
            	holder.checkMark.setVisibility(View.VISIBLE);
            } else {
            	// INVISIBLE rather than GONE keeps the row layout the same whether or not the user
            	// is ticked.
            	holder.checkMark.setVisibility(View.INVISIBLE);
            }
            return convertView;
		}
		
		final class KnownUserHolder {
            ImageView userIcon;
            TextView userName;
            ImageView checkMark;
		}
	}
}
