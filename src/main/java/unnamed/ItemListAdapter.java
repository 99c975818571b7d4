/*
 * Backs a ListView with a list of items whose rows are drawn by a ViewUpdater, and tracks a
 * selection as a map from row position to a flag. Callers mark rows with addSelectedItem or
 * setSelectedItems, and getSelectedItems then resolves the positions marked true against the
 * current items. Supplying new data resets the selection, because positions in the old map would
 * point at different items.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syvobex.express.common.ViewCallbacks.ViewUpdater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * ListView是基于Adapter来填充数据的，所以继承BaseAdapter来定制一个Adapter，适应自己所需的数据展示。
 *
 */
public class ItemListAdapter extends BaseAdapter {

    private ArrayList<Object> items = null;
    public LayoutInflater inflater;
    /**
     * Keys are row positions in items; a false value means unselected.
     */
    private HashMap<Integer, Boolean> selectedMap;

    private ViewUpdater updateListener = null;
 
    public ItemListAdapter(Context context, ArrayList<Object> items, ViewUpdater viewUpdater) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.updateListener = viewUpdater;
        this.selectedMap = new HashMap<Integer, Boolean>();
    }

    public void notifyDataSetChanged(ArrayList<Object> items) {
        this.items = items;
        this.selectedMap = new HashMap<Integer, Boolean>();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list is shown as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Null when there is no list or the position is at or beyond its end.
        return items != null && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Delegates to the updater's two-argument update; without an updater, convertView is
        // returned unchanged.
        return updateListener != null ? updateListener.update(position, convertView) : convertView;
    }

    /**
     * Items marked true come back in reverse of the map's iteration order, which for a HashMap is
     * unspecified; the selection is emptied after reading.
     */
    public ArrayList<Object> getSelectedItems() {
        ArrayList<Object> selectedItems = new ArrayList<Object>();
        Iterator<Map.Entry<Integer, Boolean>> iter = selectedMap.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<Integer, Boolean> entry = iter.next();
            // An entry marked false is an unselected item.
            if (Boolean.TRUE.equals(entry.getValue()))
                selectedItems.add(0, items.get(entry.getKey()));
        }

        selectedMap.clear();

        return selectedItems;
    }

    public void setSelectedItems(HashMap<Integer, Boolean> selectedMap) {
        // Keeps the caller's map itself, so a later getSelectedItems clears that map too.
        this.selectedMap = selectedMap;
    }

    public void addSelectedItem(Integer position, Boolean value) {
        // Storing false for a position keeps it out of getSelectedItems.
        selectedMap.put(position, value);
    }
}
