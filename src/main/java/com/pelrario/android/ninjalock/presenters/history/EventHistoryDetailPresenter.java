/*
 * Shows a single event log entry: its title, its time converted with AppUtils.toDeviceLocalTime
 * and then formatted, and its detail text. The caller must set entry before pushing the fragment,
 * as EventHistoryPresenter does on item click, because onActivityCreated reads it without a null
 * check.
 */
package com.pelrario.android.ninjalock.presenters.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.EventLog;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.util.AppUtils;

import java.util.Date;

public final class EventHistoryDetailPresenter extends PermissionFragment {
  /*
   * Data source
   */
  EventLog entry;
  
  /*
   * Properties
   */
  private TextView titleText;
  private TextView dateText;
  private TextView detailText;
  
  /*
   * Lifecycles
   */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_event_history_detail, container, false);
  }
  
  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    titleText = (TextView) view.findViewById(R.id.text_title);
    dateText = (TextView) view.findViewById(R.id.text_date);
    detailText = (TextView) view.findViewById(R.id.text_detailed);
  }
  
  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The views are filled here, after onViewCreated has looked them up; a null title or detail
    // just leaves that TextView empty.
    titleText.setText(entry.title);
    Date timestamp = AppUtils.toDeviceLocalTime(entry.time);
    dateText.setText(AppUtils.formatDateTimeUtc(timestamp));
    detailText.setText(entry.detail);
  }
  
  @Override
  public final void onResume() {
    super.onResume();
    // Makes sure the action bar is shown each time this screen comes back to the front.
    this.activity.setActionBarVisible(true);
  }
  
  @Override
  public final void onPause() {
    super.onPause();
  }
}
