/*
 * Shows a list of groups, each with its own list of children, as one flat Android list in which
 * each group becomes a gray, non-clickable header row followed by its children's rows. setData
 * flattens both lists once into ItemPosition entries. getCount, getItem, getItemViewType and
 * getView all read that flat list, so setData must run before the list asks for rows. Each entry's
 * childIndex picks the row kind: -1 for a header, -2 for an extra row, and 0 or more for a child.
 */
package com.pelrario.android.ninjalock.presenters.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrario.android.ninjalock.util.Guard;

import java.util.ArrayList;
import java.util.List;

public class GroupedListAdapter<T1, T2, T3> extends BaseAdapter {
    protected Context      context;
    protected LayoutInflater inflater;
    protected List<T1>       groups;
    protected List<List<T2>> children;
    protected List<T3> extras;
    /**
     * Flat row table built by setData. It stays null until then, and getCount treats null as zero
     * rows.
     */
    private   List<ItemPosition>                         items;

    public final class ItemPosition {
        public int groupIndex;
        public int childIndex;
    }

    public GroupedListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public final void setData(List<T1> groups, List<List<T2>> children) {
        this.groups = groups;
        this.children = children;
        this.extras = null;
        List<ItemPosition> items = new ArrayList<ItemPosition>();
        int max = (groups == null || groups.size() == 0) ? 1 : groups.size(); // Without groups, only the first child list is shown.
        // Example: groups [A, B] with children [[a1], [b1, b2]] give (0,-1), (0,0), (1,-1), (1,0),
        // (1,1), which is five rows. children needs at least max lists, so at least one when
        // groups is null or empty.
        for (int i = 0; i < max; i++) {
	        if (groups != null && groups.size() != 0) { // Header rows only exist when there is group data
	            ItemPosition pos = new ItemPosition();
	            pos.groupIndex = i;
	            pos.childIndex = -1;
	            items.add(pos);
	        }

            List<T2> sub_child = children.get(i);
            for (int j = 0; j < sub_child.size(); j++) {
                ItemPosition pos = new ItemPosition();
                pos.groupIndex = i;
                pos.childIndex = j;
                items.add(pos);
            }
        }
        this.items = items;
    }

    @Override
    public int getViewTypeCount() {
        // Headers (type 0) and children (type 1) get separate recycling pools, so a gray header
        // view is only handed back for another header.
        return 2;
    }

    @Override
    public int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public Object getItem(int i) {
        ItemPosition pos = this.items.get(i);
        if (isGroupItem(pos)) {
            return this.groups.get(pos.groupIndex);
        } else if (isExtraItem(pos)) {
            return this.extras.get(pos.groupIndex);
        } else {
            return this.children.get(pos.groupIndex).get(pos.childIndex);
        }
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow row order and change whenever setData
        // shifts rows.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        try {
	        ItemPosition pos = this.items.get(position);
	        if (isGroupItem(pos)) {
	            return bindGroupView(convertView, pos.groupIndex);
	        } else if (isExtraItem(pos)) {
	            return bindExtraView(convertView, pos.groupIndex);
	        } else {
	            return bindChildView(convertView, pos);
	        }
        } catch (Exception e) {
        	// On any exception during lookup or binding, Guard.reset() runs and the recycled view
        	// is returned as is, which is null when there was none.
        	Guard.reset();
        	return convertView;
        }
    }

    public View bindGroupView(View convertView, int position) {
        View view = convertView;
        // Colors are set only when a view is inflated. A recycled header view keeps them because
        // the view types keep header and child views apart.
        if (view == null) {
            view = inflater.inflate( android.R.layout.simple_list_item_1, null);
            TextView textView = (TextView) view;
            textView.setBackgroundColor(Color.GRAY);
            textView.setTextColor(Color.WHITE);
        }
        ((TextView) view).setText(groups.get(position).toString());
        return view;
    }

    public View bindExtraView(View convertView, int position) {
        View view = convertView;
        if (view == null) {
	        view = inflater.inflate(android.R.layout.simple_list_item_1, null);
	        TextView textView = (TextView) view;
	        textView.setBackgroundColor(Color.GRAY);
	        textView.setTextColor(Color.WHITE);
        }
        ((TextView) view).setText(extras.get(position).toString());
        return view;
    }

    public View bindChildView(View convertView, ItemPosition position) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(android.R.layout.simple_list_item_1, null);
        }
        ((TextView) view).setText(children.get(position.groupIndex).get(position.childIndex).toString());
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        if(isGroupPosition(position)){
            return 0;
        }else if(isExtraItem(items.get(position))){
            // -1 is the platform's ignore value, so views for extra rows are not kept for reuse.
            return -1;
        }else{
            return 1;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        if(isGroupPosition(position)){
            // Header rows can't be clicked or selected. Every other row falls back to
            // BaseAdapter's default.
            return false;
        }
        return super.isEnabled(position);
    }

    public final ItemPosition getItemPosition(int i){
        return this.items.get(i);
    }

    private boolean isGroupPosition(int position){
        return isGroupItem(this.items.get(position));
    }



    private boolean isGroupItem(ItemPosition pos) {
        // Only -1 marks a header. -2 and every child index return false.
        if(-1 == pos.childIndex){
            return true;
        }else if(-2 == pos.childIndex){
            return false;
        }
        return false;
    }

    private boolean isExtraItem(ItemPosition pos){
        if(-1 == pos.childIndex){
            return false;
        }else if(-2 == pos.childIndex){
            return true;
        }else{
            return false;
        }
    }
}
