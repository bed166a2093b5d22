/*
 * Searches for keyboxes with a typed password. The search tap resets the fields of the shared
 * KeyboxManager singleton and makes this fragment its listener. It then starts
 * NinjaEntranceService and posts a KeyboxLoader for that manager to a background HandlerThread
 * five seconds later. The result returns through onKeyboxesLoaded, which replaces keyboxes, marks
 * each one selected and redraws the list. A row tap opens the device at that index in a
 * LockPresenter, so keyboxes and the ListView rows must stay in the same order.
 */
package com.pelrario.android.ninjalock.presenters.direct;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.KeyboxLoader;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.KeyboxManager;
import com.pelrario.android.ninjalock.data.network.NinjaLockAdapter.NinjaEntranceService;
import com.pelrario.android.ninjalock.data.network.device.Device;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Keybox mode: with a keybox password, lists the nearby entrances (their beacons, looked up by
 * NinjaEntranceService) and locks (KeyboxLoader) that the server accepts with it; a tap opens one.
 */
public final class KeyboxListFragment extends PermissionFragment
        implements KeyboxManager.KeyboxListener, AdapterView.OnItemClickListener {
    EditText passwordEdit;
    ListView listView;
    /**
     * Starts empty, so the first showKeyboxes draws an empty list; each result replaces it as a
     * whole rather than adding to it.
     */
    List<Device> keyboxes = new ArrayList<>();
    HandlerThread loaderThread;
    Handler loaderHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loaderThread = new HandlerThread("KeyboxLoaderThread");
        loaderThread.start();
        // KeyboxLoader runs on this looper, off the UI thread.
        loaderHandler = new Handler(loaderThread.getLooper());
    }

    @Override
    public void onDestroy() {
        // Pending loaders are removed first, so a search tapped less than five seconds before
        // leaving never runs after the fragment is gone.
        loaderHandler.removeCallbacksAndMessages(null);
        loaderThread.quit();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_keybox_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        passwordEdit = (EditText) view.findViewById(R.id.edittext_keybox_password);
        listView = (ListView) view.findViewById(R.id.listview_keybox);
        listView.setOnItemClickListener(this);
        view.findViewById(R.id.button_keybox_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboxManager manager = KeyboxManager.getInstance();
                // The typed text is taken as the keybox id. Each search starts with new lists, so
                // serials and keyboxes from an earlier search do not carry over.
                manager.keyboxId = passwordEdit.getText().toString();
                manager.usedSerials = new ArrayList<>();
                manager.keyboxes = new ArrayList<>();
                manager.listener = KeyboxListFragment.this;
                manager.loading = true;
                // While loading, the beacons the service ranges are looked up as keyboxes; the
                // nearby locks are looked up after the scan window.
                activity.startService(new Intent(activity, NinjaEntranceService.class));
                activity.showProgress(getString(R.string.id_lang_searching_ninjalock));
                // 5000 ms is the scan window the service gets before KeyboxLoader runs; each tap
                // posts another loader.
                loaderHandler.postDelayed(new KeyboxLoader(manager), 5000);
            }
        });
        showKeyboxes();
    }

    @Override
    public void onKeyboxesLoaded(final List<Device> found) {
        // The listener may be called from the loader thread, so the list and dialogs are touched
        // only inside this UI-thread runnable.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.dismissProgress();
                // A copy, so later changes to the caller's list do not change the rows. null
                // becomes an empty list and, below, the not-found dialog; an empty list just shows
                // no rows.
                keyboxes = (found == null) ? new ArrayList<Device>() : new ArrayList<>(found);
                for (Device keybox : keyboxes) {
                    // A selected device is opened as a keybox by LockPresenter.
                    keybox.selected = true;
                }
                showKeyboxes();
                if (found == null) {
                    activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_ninjalock_not_found);
                }
            }
        });
    }

    void showKeyboxes() {
        List<String> names = new ArrayList<>();
        for (Device keybox : keyboxes) {
            names.add(keybox.displayName);
        }
        // Rows follow the order of keyboxes, which onItemClick relies on to map a position back to
        // its device.
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LockPresenter fragment = new LockPresenter();
        fragment.dataSource = keyboxes.get(position);
        activity.pushFragmentTitled(fragment);
    }
}
