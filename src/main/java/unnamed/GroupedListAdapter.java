/*
 * Feeds an ExpandableListView from two parallel lists: groupList holds the groups, and childList
 * holds each group's children at the same index. Row views are not built here; every group and
 * child view is delegated to the ViewUpdater, and without one the recycled convertView is returned
 * as is. Ids are plain positions and are declared unstable.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.syvobex.express.common.ViewCallbacks.ViewUpdater;

import java.util.ArrayList;

/**
 * 分组列表的Adapter。
 *
 */
public class GroupedListAdapter extends BaseExpandableListAdapter {
    
    private ArrayList<Object> groupList;
    /**
     * childList.get(i) must exist for every group index i, or getChildrenCount and getChild throw.
     */
    private ArrayList<ArrayList<Object>> childList;
    
    ViewUpdater updateListener = null;
    public LayoutInflater inflater;
    
    public GroupedListAdapter(Context context, ArrayList<Object> groupList, ArrayList<ArrayList<Object>> childList, ViewUpdater viewUpdater) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.groupList = groupList;
        this.childList = childList;
        this.updateListener = viewUpdater;
    }
    
    /**
     * Replaces both lists by reference and redraws; the new lists must keep the same parallel
     * shape.
     */
    public void notifyDataSetChanged(ArrayList<Object> grpList, ArrayList<ArrayList<Object>> cldList) {
        this.groupList = grpList;
        this.childList = cldList;
        super.notifyDataSetChanged();
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        // With no updater this returns convertView, which may be null when there is no view to
        // recycle.
        return updateListener != null ? updateListener.update(groupPosition, childPosition, isLastChild, convertView, parent) : convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        return updateListener != null ? updateListener.update(groupPosition, isExpanded, convertView, parent) : convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
