/*
 * Lists every dated entry of two schedule types, sorted together, and opens the edit screen to add
 * an entry or change a tapped one. Each onResume posts a ScheduleLoaderRunnable to a private
 * HandlerThread. That runnable reads both lists from the TimerConfig in dataSource.settings and
 * passes the merged dates and a date-to-type map to ScheduleListUpdater on the UI thread, which
 * stores them in dates and typeByDate and fills the adapter. Reloading on every resume picks up
 * changes the edit screen made to the shared config. Callers set firstType and secondType before
 * onCreate.
 */
package com.pelrario.android.ninjalock.presenters.setting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.views.GroupedListAdapter;
import com.pelrario.android.ninjalock.util.AppUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public final class ScheduleDateTimeListFragment extends PermissionFragment implements AdapterView.OnItemClickListener {
    com.pelrario.android.ninjalock.data.network.device.TimerConfig.ScheduleType firstType;
    com.pelrario.android.ninjalock.data.network.device.TimerConfig.ScheduleType secondType;
    com.pelrario.android.ninjalock.data.network.device.TimerConfig lockSchedules;
    /**
     * Maps each listed date to the type list it came from; filled by ScheduleListUpdater.
     */
    Map<Date, com.pelrario.android.ninjalock.data.network.device.TimerConfig.ScheduleType> typeByDate;
    /**
     * The merged, sorted dates of both types from the last load.
     */
    List<Date> dates;
    ScheduleDateAdapter adapter;
    /**
     * Background looper for the loader; created in onCreate and stopped in onDestroy.
     */
    HandlerThread loaderThread;
    Handler loaderHandler;

    private TextView titleView;
    private ListView listView;
    TextView noItemText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loaderThread = new HandlerThread("DoubleLockTargetKeyListThread");
        loaderThread.start();
        loaderHandler = new Handler(loaderThread.getLooper());

        lockSchedules = (com.pelrario.android.ninjalock.data.network.device.TimerConfig) dataSource.settings;
        adapter = new ScheduleDateAdapter(activity);
    }

    @Override
    public void onDestroy() {
        // Pending loads are dropped before the thread quits, so no queued load starts after the
        // fragment is destroyed.
        loaderHandler.removeCallbacksAndMessages(null);
        loaderThread.quit();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ninjalocksetting_schedule_datetime_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) view.findViewById(R.id.navigation_bar_title);

        listView = (ListView) view.findViewById(R.id.schedule_datetime_listview);
        noItemText = (TextView) view.findViewById(R.id.no_item_textview);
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

        activity.setBarLeftImageVisibility(true, 0);
        activity.updateBarButtons();
        activity.setRightImageButtonListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The combined cap of 20 covers both types; the edit screen also caps each type at
                // 10.
                if (dates.size() < 20) {
                    ScheduleDateTimeEditFragment fragment = new ScheduleDateTimeEditFragment();
                    // No original date or type is set, so the edit screen opens as a new entry.
                    fragment.dataSource = dataSource;
                    fragment.firstType = firstType;
                    fragment.secondType = secondType;
                    activity.pushFragmentTitled(fragment);
                } else {
                    activity.showMessageDialogRes(R.string.id_lang_common_error, R.string.id_lang_error_schedule_data_full);
                }
            }
        });
        activity.setViewEnabled(R.id.bar_right_image_button, true);
        activity.setBarRightImageVisibility(true, android.R.anim.fade_in);

        // Uses the same label choice as the edit screen; the label stays empty for any other
        // firstType.
        String typeLabel = "";
        if (firstType == com.pelrario.android.ninjalock.data.network.device.TimerConfig.ScheduleType.UNLOCK) {
            typeLabel = getString(R.string.id_lang_scheduled_lock_unlock);
        } else if (firstType == com.pelrario.android.ninjalock.data.network.device.TimerConfig.ScheduleType.AUTOLOCK_OFF) {
            typeLabel = getString(R.string.id_lang_scheduled_autolock);
        }

        // For lock/unlock, the title reads the lock/unlock label followed by the specify-date
        // label in parentheses.
        String title = String.format("%s (%s)", typeLabel,
                getString(R.string.id_lang_common_specify_date));
        titleView.setText(title);

        // The list is reloaded on every resume, including the return from the edit screen.
        loaderHandler.post(new ScheduleLoaderRunnable(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the add button and detaches its listener, so taps stop reaching this screen while
        // it is paused.
        activity.setBarRightImageVisibility(false, android.R.anim.fade_out);
        activity.setRightImageButtonListener(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only taps from this screen's list view open the edit screen.
        if (parent == listView) {
            Date date = (Date) adapter.getItem(position);

            ScheduleDateTimeEditFragment fragment = new ScheduleDateTimeEditFragment();
            fragment.dataSource = dataSource;
            fragment.firstType = firstType;
            fragment.secondType = secondType;

            fragment.originalDate = date;
            // The tapped date serves both as the key to remove on save or delete and as the type
            // lookup. A date listed under both types maps to secondType, since the loader writes
            // that type last.
            fragment.originalType = typeByDate.get(date);

            activity.pushFragmentTitled(fragment);
        }
    }

    /**
     * Binds each date cell from the grouped data; inflater and children come from
     * GroupedListAdapter.
     */
    final class ScheduleDateAdapter extends GroupedListAdapter<String, Date, String> {
        public ScheduleDateAdapter(Context context) { super(context); }

        @Override
        public View bindChildView(View convertView, ItemPosition itemPosition) {
            ScheduleCellHolder holder;

            // Recycles row views with a holder kept in the view tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_cell_schedule_datetime, null);
                holder = new ScheduleCellHolder();
                holder.dateText = (TextView) convertView.findViewById(R.id.schedule_datetime_textview);
                holder.typeText = (TextView) convertView.findViewById(R.id.schedule_type_textview);
                convertView.setTag(holder);
            } else {
                holder = (ScheduleCellHolder) convertView.getTag();
            }

            // ScheduleListUpdater passes a single group holding all dates.
            Date date = children.get(itemPosition.groupIndex).get(itemPosition.childIndex);
            // Dates are shown in the lock's time zone, taken from dataSource.timeZone, not in the
            // device's zone.
            Date localTime = AppUtils.toTimeZoneTime(date, TimeZone.getTimeZone(dataSource.timeZone));
            holder.dateText.setText(AppUtils.formatDateTimeMinuteUtc(localTime));

            // The type label comes from typeByDate, which the same load filled.
            String typeText = typeByDate.get(date).getLabel();
            holder.typeText.setText(typeText);
            return convertView;
        }

        final class ScheduleCellHolder {
            TextView dateText;
            TextView typeText;
        }
    }
}
