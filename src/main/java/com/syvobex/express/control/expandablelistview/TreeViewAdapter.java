/*
 * Supplies an ExpandableListView with rows from a list of TreeGroup objects, where each group's
 * data is the group row and its items are the child rows. Row views are not built here:
 * getGroupView and getChildView pass the recycled view to the ViewUpdater callback and return
 * whatever it gives back. Replacing the group list through updateTreeNode or notifyDataSetChanged
 * also discards the selection map, which holds flags keyed by integer index.
 */
package com.syvobex.express.control.expandablelistview;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.syvobex.express.common.ViewCallbacks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TreeViewAdapter extends BaseExpandableListAdapter
{
	/**
	 * Row height for views made by getTextView, passed straight to the layout params as a raw
	 * pixel value.
	 */
	public static final int ROW_HEIGHT = 80;

	public static final int DEFAULT_INDENT = 20;
	/**
	 * Set by the first constructor; the second constructor leaves it at 0.
	 */
	public int paddingLeft = 0;
	List<TreeGroup> nodes;
	public Context context;
	public LayoutInflater inflater;
	public ExpandableListView.OnChildClickListener childClickListener;
	private ViewCallbacks.ViewUpdater updateListener;
	/**
	 * Flags keyed by integer index, reset to an empty map whenever the group list is replaced.
	 */
	private HashMap<Integer, Boolean> selectedItems;

	public TreeViewAdapter(Context context, int paddingLeft) {
		this.nodes = new ArrayList<TreeGroup>();
		this.context = context;
		this.paddingLeft = paddingLeft;
		this.selectedItems = new HashMap<Integer,Boolean>();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public TreeViewAdapter(Context context, ViewCallbacks.ViewUpdater updateViewListener) {
		this.nodes = new ArrayList<TreeGroup>();
		this.context = context;
		this.paddingLeft = 0;
		this.selectedItems = new HashMap<Integer,Boolean>();
		this.updateListener = updateViewListener;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setOnChildClickListener(ExpandableListView.OnChildClickListener listener){
		this.childClickListener = listener;
	}

	public void setUpdateViewListener(ViewCallbacks.ViewUpdater updateViewListener){
		this.updateListener = updateViewListener;
	}

	public List<TreeGroup> getTreeNode(){
		return this.nodes;
	}

	/**
	 * Swaps the list and clears selections but does not call notifyDataSetChanged, so the view
	 * redraws only after a later notify.
	 */
	public void updateTreeNode(List<TreeGroup> nodes){
		this.nodes = nodes;
		selectedItems = new HashMap<Integer,Boolean>();
	}

	/**
	 * Same swap and reset as updateTreeNode, then asks the base adapter to refresh the view.
	 */
	public void notifyDataSetChanged(List<TreeGroup> nodes) {
		this.nodes = nodes;
		selectedItems = new HashMap<Integer,Boolean>();
		super.notifyDataSetChanged();
	}

	/**
	 * Empties the current list in place, so a list handed in by the caller is emptied too;
	 * selections are kept.
	 */
	public void removeAll() {
		this.nodes.clear();
	}

	/**
	 * Throws IndexOutOfBoundsException for a group or child position outside the current list.
	 */
	public Object getChild(int groupPosition, int childPosition){
		return nodes.get(groupPosition).items.get(childPosition);
	}

	/**
	 * The id is the child position alone, so children at the same position in different groups
	 * share an id.
	 */
	public long getChildId(int groupPosition, int childPosition){
		return (long) (childPosition);
	}

	/**
	 * Builds a full-width TextView of ROW_HEIGHT with text centred vertically and aligned left.
	 */
	public static TextView getTextView(Context context) {
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW_HEIGHT);
		TextView textView = new TextView(context);
		textView.setLayoutParams(lp);
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		return textView;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Child rows are built by the update listener; without one the recycled view is returned as is
		if (updateListener != null){
			convertView = updateListener.update(groupPosition, childPosition, isLastChild, convertView, parent);
		}
		return convertView;
	}

	public int getChildrenCount(int groupPosition){
		return nodes.get(groupPosition).items.size();
	}

	public Object getGroup(int groupPosition){
		return nodes.get(groupPosition).data;
	}

	public int getGroupCount(){
		return nodes.size();
	}

	public long getGroupId(int groupPosition){
		return (long) groupPosition;
	}

	/**
	 * Same pattern as getChildView, using the group overload of update.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent){
		if (updateListener != null){
			convertView = updateListener.update(groupPosition, isExpanded, convertView, parent);
		}
		return convertView;
	}

	public boolean hasStableIds(){
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition){
		return true;
	}

	/**
	 * Stores the caller's map itself; a null map is replaced on the next addSelectedItem.
	 */
	public void setSelectedItems(HashMap<Integer,Boolean> isSelectedMap){
		this.selectedItems = isSelectedMap;
	}

	/**
	 * Adding an index again overwrites its earlier flag.
	 */
	public void addSelectedItem(Integer idx, Boolean isSelected){
		if (selectedItems == null){
			selectedItems = new HashMap<Integer, Boolean>();
		}
		selectedItems.put(idx, isSelected);
	}
}
