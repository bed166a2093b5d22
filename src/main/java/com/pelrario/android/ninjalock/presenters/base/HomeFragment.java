/*
 * Lists the user's locks and routes taps to screens opened from the root. onResume registers the
 * fragment with NinjaLockApp and BleLockScanner, starts scanning and reloads the lock list on a
 * fresh HandlerThread; onPause unregisters and quits that thread. showLocks() rebuilds the list
 * from the scanner's saved and nearby locks and posts the adapter update to the UI thread. Scanner
 * callbacks call it again when locks change. A tap opens the lock screen, or the request screen
 * for a type-2 lock with no writeBuffer; a long tap toggles a favourite.
 */
package com.pelrario.android.ninjalock.presenters.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrario.android.ninjalock.NinjaLockApp;
import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.BleLockScanner;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaLock2Connection;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.presenters.activities.MainActivity;
import com.pelrario.android.ninjalock.presenters.base.account.TelNumberFragment;
import com.pelrario.android.ninjalock.presenters.base.account.UsernameFragment;
import com.pelrario.android.ninjalock.presenters.direct.KeyboxListFragment;
import com.pelrario.android.ninjalock.presenters.direct.LockPresenter;
import com.pelrario.android.ninjalock.presenters.direct.PresenterRequest;
import com.pelrario.android.ninjalock.presenters.history.EventHistoryPresenter;
import com.pelrario.android.ninjalock.presenters.register.ScanNinjaLockFragment;
import com.pelrario.android.ninjalock.presenters.views.GroupedListAdapter;
import com.pelrario.android.ninjalock.util.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * MainActivity's root: the user's locks and entrances (tap opens it, long tap toggles favourite)
 * and a button per screen opened from here.
 */
public final class HomeFragment extends PermissionFragment
        implements BleLockScanner.ScanListener, NinjaLockApp.IntListener, View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * One group with a null header; its children are the devices from showLocks().
     */
    GroupedListAdapter<String, Device, String> adapter;
    Button noticeButton;
    /**
     * Created in each onResume and quit in onPause; pending reloads are dropped on pause.
     */
    HandlerThread listThread;
    Handler listHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rows come from children, indexed by groupIndex then childIndex.
        adapter = new GroupedListAdapter<String, Device, String>(activity) {
            @Override
            public View bindChildView(View convertView, ItemPosition position) {
                if (convertView == null) {
                    // A recycled row is reused; a layout is inflated only for a new one.
                    convertView = inflater.inflate(R.layout.listview_cell_doublelock_target_keylist, null);
                }
                Device item = children.get(position.groupIndex).get(position.childIndex);
                ImageView icon = (ImageView) convertView.findViewById(R.id.image_ninjalock_icon);
                // A device without a thumbnail gets the default icon.
                if (item.thumbnail != null) {
                    icon.setImageBitmap(item.thumbnail);
                } else {
                    icon.setImageResource(R.drawable.shuriken_small_icon_light_2x);
                }
                ((TextView) convertView.findViewById(R.id.text_ninjalock_name)).setText(item.displayName);
                // the check mark shows a favourite
                convertView.findViewById(R.id.check_mark).setVisibility(AppPreferences.isFavoriteKey(item.deviceId) ? View.VISIBLE : View.INVISIBLE);
                return convertView;
            }
        };
        ListView listView = (ListView) view.findViewById(R.id.listview_home);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        noticeButton = (Button) view.findViewById(R.id.button_notices);
        int[] buttons = {R.id.button_display_setting, R.id.button_username, R.id.button_telnumber,
                R.id.button_notices, R.id.button_register, R.id.button_keybox, R.id.button_logout};
        for (int id : buttons) {
            view.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // the root has nothing to go back to
        activity.setActionBarVisible(true);
        activity.setBarLeftImageVisibility(false, 0);
        // The fragment listens only while resumed; onPause sets both listeners back to null.
        NinjaLockApp.getInstance().listener = this;
        BleLockScanner.getInstance().listener = this;
        BleLockScanner.getInstance().startScanning();
        // The list comes from the server, so it is reloaded off the UI thread.
        listThread = new HandlerThread("HomeListThread");
        listThread.start();
        listHandler = new Handler(listThread.getLooper());
        listHandler.post(new Runnable() {
            @Override
            public void run() {
                // The server request runs on listThread so the UI thread is not held; showLocks
                // then posts the result back.
                BleLockScanner.getInstance().refreshLockList();
                showLocks();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        NinjaLockApp.getInstance().listener = null;
        BleLockScanner.getInstance().listener = null;
        activity.setBarLeftImageVisibility(true, 0);
        // Pending reloads are removed before the looper quits.
        listHandler.removeCallbacksAndMessages(null);
        listThread.quit();
    }

    /**
     * Saved locks (entrances only if shown) then the other locks, each already sorted by the
     * scanner with the list sort preference.
     */
    void showLocks() {
        final List<Device> locks = new ArrayList<>();
        for (Device lock : BleLockScanner.getInstance().savedLocks) {
            // Entrances appear only with their preference on; with it off, saved [A, entrance B]
            // plus nearby [C] shows A, C.
            if (!lock.entrance || AppPreferences.isNinjaEntranceShown()) {
                locks.add(lock);
            }
        }
        // Nearby locks follow the saved ones unfiltered.
        locks.addAll(BleLockScanner.getInstance().nearbyLocks);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter is changed only on the UI thread, and the single list becomes one
                // group.
                adapter.setData(null, Collections.singletonList(locks));
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onLockUpdated(Device updated) {
        // Any scanner change redraws the whole list.
        showLocks();
    }

    @Override
    public void onLocksChanged(List<Device> found, List<Device> lost) {
        showLocks();
    }

    /**
     * Unread notice count, from MainActivity's poll thread.
     */
    @Override
    public void onStatus(final int status) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // E.g. status 3 shows the notices label followed by " (3)".
                noticeButton.setText(getString(R.string.id_lang_notices) + " (" + status + ")");
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Device device = (Device) adapter.getItem(position);
        // A type-2 lock that no longer advertises its registration has lost its key (a reset):
        // it is re-initialized first.
        if (device.status instanceof NinjaLock2Connection && device.status.writeBuffer == null) {
            // The request screen gets the device, and the lock screen is not opened.
            PresenterRequest request = new PresenterRequest();
            request.dataSource = device;
            activity.pushFragmentTitled(request);
            return;
        }
        // The lock screen gets the device and its members from findMembers().
        LockPresenter fragment = new LockPresenter();
        fragment.dataSource = device;
        fragment.devices = device.findMembers();
        activity.pushFragmentTitled(fragment);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Device device = (Device) adapter.getItem(position);
        // Stores the flipped favourite flag, re-sorts the scanner's lists with the current sort
        // preference and redraws; returning true consumes the long tap, so onItemClick does not
        // also run.
        AppPreferences.setFavoriteKey(device.deviceId, !AppPreferences.isFavoriteKey(device.deviceId));
        BleLockScanner.getInstance().sortLocks(AppPreferences.getListSortMode());
        showLocks();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_display_setting:
                activity.pushFragmentTitled(new DisplaySettingFragment());
                break;
            case R.id.button_username:
                activity.pushFragmentTitled(new UsernameFragment());
                break;
            case R.id.button_telnumber:
                activity.pushFragmentTitled(new TelNumberFragment());
                break;
            case R.id.button_notices:
                activity.pushFragmentTitled(new EventHistoryPresenter());
                break;
            case R.id.button_register:
                // Normal mode starts at the scan; AgendaFragment is the station's guide.
                activity.pushFragmentTitled(new ScanNinjaLockFragment());
                break;
            case R.id.button_keybox:
                activity.pushFragmentTitled(new KeyboxListFragment());
                break;
            // Logout casts the host to MainActivity, so this screen must be hosted there.
            case R.id.button_logout:
                ((MainActivity) activity).logout();
                break;
        }
    }
}
