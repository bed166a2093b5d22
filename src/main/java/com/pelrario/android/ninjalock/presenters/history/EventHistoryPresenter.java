/*
 * Lists event log entries in two grouped sections, system and other, and loads more pages as the
 * user scrolls to the end. The first page is fetched in onCreate. onResume starts a private
 * HandlerThread and posts the grouping of the loaded entries to it, and each scroll to the bottom
 * posts a fetch of the next page that appends to logs and regroups everything. Results reach the
 * adapter only through runOnUiThread, while logs, page and loading are shared between the UI and
 * loader threads. onPause drops pending work, stops the thread and marks all entries read.
 */
package com.pelrario.android.ninjalock.presenters.history;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrario.android.ninjalock.R;
import com.pelrario.android.ninjalock.data.network.device.EventLog;
import com.pelrario.android.ninjalock.presenters.base.PermissionFragment;
import com.pelrario.android.ninjalock.presenters.views.GroupedListAdapter;
import com.pelrario.android.ninjalock.util.AppUtils;
import com.pelrario.android.ninjalock.util.NinjaLockApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class EventHistoryPresenter extends PermissionFragment implements AdapterView.OnItemClickListener {
  /*
   * Properties
   */
  EventHistoryAdapter adapter;
  /**
   * Holds all entries fetched so far in page order; the loader thread appends to it and reads it
   * to rebuild both sections.
   */
  List<EventLog> logs;
  ListView listView;
  HandlerThread loaderThread;
  Handler loaderHandler;
  /**
   * Number of the last page merged into logs; it starts at 1 and grows only when a fetch returns
   * entries.
   */
  int page;
  /**
   * True while a next-page fetch is queued or running, so repeated onScroll calls at the bottom
   * post only one fetch.
   */
  boolean loading;
  
  /*
   * Lifecycles
   */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    adapter = new EventHistoryAdapter(this.activity);
    page = 1;
    // This first fetch runs on the thread calling onCreate, before the loader thread exists; its
    // result is grouped later in onResume.
    logs = NinjaLockApi.getInformationsPage(page);
  }
  
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_event_history, container, false);
  }
  
  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    this.listView = (ListView) view.findViewById(R.id.listview_history);
    this.listView.setAdapter(adapter);
    this.listView.setOnItemClickListener(this);
    
    // Load more when last visible item is the list's last item.
    this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        return;
      }
      
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first visible item 10 plus 5 visible items equals a total of 15, so the end has
        // been reached. A total of 0 is excluded so an empty list never triggers a fetch.
        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
          if (!loading) {
            loading = true;
            loaderHandler.post(new Runnable() {
              @Override
              public void run() {
                // page + 1 is requested, but page itself changes only on a non-empty result, so a
                // null or empty reply makes the next bottom scroll ask for the same page again.
                final List<EventLog> logs = NinjaLockApi.getInformationsPage(page + 1);
                if (logs != null && logs.size() > 0) {
                  page++;
                  EventHistoryPresenter.this.logs.addAll(logs);
                  
                  // The sections are rebuilt from the whole logs list, not just the new page, so
                  // the adapter always receives the complete data.
                  final List<List<EventLog>> data = new ArrayList<List<EventLog>>();
                  final List<String> section = new ArrayList<String>();
                  final List<EventLog> system = new ArrayList<EventLog>();
                  final List<EventLog> common = new ArrayList<EventLog>();
                  
                  // Segmentize log info to system and common parts.
                  if (EventHistoryPresenter.this.logs != null) {
                    for (EventLog e : EventHistoryPresenter.this.logs) {
                      if (e.system) {
                        system.add(e);
                      } else {
                        common.add(e);
                      }
                    }
                  }
                  
                  // Each section is added only when it has entries, system first, so section names
                  // and data lists stay index-aligned. Example: with no system entries there is
                  // one section, other, at index 0.
                  if (system.size() > 0) {
                    section.add(getString(R.string.id_lang_event_history_section_system));
                    data.add(system);
                  }
                  
                  if (common.size() > 0) {
                    section.add(getString(R.string.id_lang_event_history_section_other));
                    data.add(common);
                  }
                  
                  // Adapter changes are made on the UI thread; the lists captured here are new and
                  // the loader does not touch them again.
                  EventHistoryPresenter.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      adapter.setData(section, data);
                      adapter.notifyDataSetChanged();
                    }
                  });
                }
                
                // Cleared whether or not entries came back, so the next bottom scroll can post
                // another fetch.
                loading = false;
              }
            });
          }
        }
      }
    });
  }
  
  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }
  
  @Override
  public final void onResume() {
    super.onResume();
    this.activity.setActionBarVisible(true);
    // A new thread is made on every resume, since onPause quits the previous one and a Java thread
    // cannot be started twice.
    this.loaderThread = new HandlerThread("LogLoadingThread");
    loaderThread.start();
    this.loaderHandler = new Handler(loaderThread.getLooper());
    // Groups the entries fetched so far off the UI thread, using the same split as the scroll
    // loader; logs is null-checked because a page fetch can return null.
    this.loaderHandler.post(new Runnable() {
      @Override
      public void run() {
        final List<List<EventLog>> data = new ArrayList<List<EventLog>>();
        final List<String> section = new ArrayList<String>();
        final List<EventLog> system = new ArrayList<EventLog>();
        final List<EventLog> common = new ArrayList<EventLog>();
        
        // Segmentize log info to system and common parts.
        if (logs != null) {
          for (EventLog e : logs) {
            if (e.system) {
              system.add(e);
            } else {
              common.add(e);
            }
          }
        }
        
        if (system.size() > 0) {
          section.add(getString(R.string.id_lang_event_history_section_system));
          data.add(system);
        }
        
        if (common.size() > 0) {
          section.add(getString(R.string.id_lang_event_history_section_other));
          data.add(common);
        }
        
        EventHistoryPresenter.this.activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            adapter.setData(section, data);
            adapter.notifyDataSetChanged();
          }
        });
      }
    });
  }
  
  @Override
  public final void onPause() {
    super.onPause();
    // Pending posts are dropped before the looper is told to quit; a task that is already running
    // still finishes and may post its adapter update afterwards.
    this.loaderHandler.removeCallbacksAndMessages(null);
    this.loaderThread.quit();
    // Every entry is marked read when the screen is left, while single entries are marked read
    // only when clicked.
    NinjaLockApi.markAllInformationsRead();
  }
  
  /**
   * Adapter with String section headers and EventLog rows, read from the groups and children
   * fields of GroupedListAdapter.
   */
  final class EventHistoryAdapter extends GroupedListAdapter<String, EventLog, String> {
    final class HeaderHolder {
      TextView headerText;
    }
    
    final class CellHolder {
      /*
       * Properties
       */
      TextView dateText;
      TextView titleText;
      ImageView availableMark;
      ImageView disclosureImage;
    }
    
    /*
     * Lifecycles
     */
    public EventHistoryAdapter(final Context context) {
      super(context);
    }
    
    /**
     * Reuses a header view through the holder stored in its tag, inflating and tagging a new one
     * only when no view is passed in; the text is the section name at groupPosition.
     */
    @Override
    public final View bindGroupView(View view, int groupPosition) {
      HeaderHolder holder = null;
      if (view != null) {
        Object object = view.getTag();
        if (object instanceof HeaderHolder) {
          holder = (HeaderHolder) object;
        }
      }
      
      if (view == null) {
        view = inflater.inflate(R.layout.listview_cell_information_header, null);
        holder = new HeaderHolder();
        holder.headerText = (TextView) view.findViewById(R.id.text_section_header);
        view.setTag(holder);
      }
      
      String secion = this.groups.get(groupPosition);
      if (holder.headerText != null) {
        holder.headerText.setText(secion);
      }
      
      return view;
    }
    
    /**
     * Uses the same holder reuse as the headers. availableMark is shown when the entry is not
     * available and hidden when it is, and the date goes through the same conversion and
     * formatting as on the detail screen.
     */
    @Override
    public final View bindChildView(View view, ItemPosition position) {
      CellHolder holder = null;
      if (view != null) {
        Object object = view.getTag();
        if (object instanceof CellHolder) {
          holder = (CellHolder) object;
        }
      }
      
      if (view == null) {
        view = inflater.inflate(R.layout.listview_cell_information, null);
        holder = new CellHolder();
        holder.dateText = (TextView) view.findViewById(R.id.text_date);
        holder.titleText = (TextView) view.findViewById(R.id.text_title);
        holder.availableMark = (ImageView) view.findViewById(R.id.image_available_mark);
        holder.disclosureImage = (ImageView) view.findViewById(R.id.image_disclosure);
        view.setTag(holder);
      }
      
      EventLog item = children.get(position.groupIndex).get(position.childIndex);
      holder.titleText.setText(item.title);
      Date timestamp = AppUtils.toDeviceLocalTime(item.time);
      holder.dateText.setText(AppUtils.formatDateTimeUtc(timestamp));
      holder.availableMark.setVisibility(item.available ? View.INVISIBLE : View.VISIBLE);
      // Show disclosure icon when the item has a URL link or a detailed message.
      if (item.detail == null && item.url == null) {
        holder.disclosureImage.setVisibility(View.INVISIBLE);
      } else {
        holder.disclosureImage.setVisibility(View.VISIBLE);
      }
      
      return view;
    }
  }
  
  /*
   * AdapterView.OnItemClickListener implementations
   */
  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Only clicks from this list are handled. A row with a URL opens it through ACTION_VIEW, and a
    // row with only a detail opens EventHistoryDetailPresenter. A row with neither does nothing
    // and stays unread, and because url is checked first, an entry with both opens the link.
    if (parent == this.listView) {
      EventLog entry = (EventLog) adapter.getItem(position);
      if (entry.url != null) {
        // Hyperlinked entry
        NinjaLockApi.markInformationRead(entry);
        Uri uri = Uri.parse(entry.url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        this.startActivity(intent);
      } else if (entry.detail != null) {
        // Entry with attached detailed message.
        NinjaLockApi.markInformationRead(entry);
        EventHistoryDetailPresenter detail = new EventHistoryDetailPresenter();
        detail.entry = entry;
        this.activity.pushFragmentTitled(detail);
      }
    }
  }
}
