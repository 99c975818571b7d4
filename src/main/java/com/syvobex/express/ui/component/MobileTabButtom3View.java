/*
 * A three-tab row with icons, from mobile_view_tab_buttom3_list. Each tab's text and icon are
 * tagged with the tab index and both send clicks to onClick. swithTab marks the chosen tab four
 * ways: the line color, the text color, a selected or unselected drawable from the arrays for that
 * index, and the background of the view two levels above the text, which gets a fixed highlight
 * color while the others get white. It then reports the index to OnTabClickListener. tabIndexes,
 * lineIds, tabIds, tabImgIds and both icon arrays must line up by index.
 */
package com.syvobex.express.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvobex.express.R;

/**
 * 按钮带图标
 */
public class MobileTabButtom3View extends LinearLayout implements View.OnClickListener {

    private Context context;

    private LinearLayout tabLayout;

    /**
     * Each value is the tag on a tab's text and icon and the index into every array here.
     */
    public int[] tabIndexes = {0, 1, 2};

    public TextView[] tabViews;
    private View[] lineViews;
    public ImageView[] tabIcons;

    private int[] lineIds = {R.id.line_0, R.id.line_1, R.id.line_2};

    private int[] tabIds = {R.id.tab_0, R.id.tab_1, R.id.tab_2};
    private int[] tabImgIds = {R.id.tab_img_0, R.id.tab_img_1, R.id.tab_img_2};

    private int selectedIndex;

    private TextView selectedView;

    private OnTabClickListener tabChangeListener;

    /**
     * Drawables for each tab, matched by index: selectedIcons for the chosen tab and
     * unselectedIcons for the rest.
     */
    private int[] selectedIcons = {R.drawable.his_send, R.drawable.his_uncall, R.drawable.his_mark};
    private int[] unselectedIcons = {R.drawable.his_send_d, R.drawable.his_uncall_d, R.drawable.his_mark_d};

    public MobileTabButtom3View(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        View inflatedView = LayoutInflater.from(context).inflate(
                R.layout.mobile_view_tab_buttom3_list, null);

        if (inflatedView != null) {
            tabLayout = (LinearLayout) inflatedView;

            // The inflated row is added at full width and wrapped height (-1, -2), centered
            // vertically.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            addView(tabLayout, layoutParams);
        }

        tabViews = new TextView[tabIndexes.length];
        lineViews = new View[tabIndexes.length];
        tabIcons = new ImageView[tabIndexes.length];

        for (int i : tabIndexes) {
            lineViews[i] = tabLayout.findViewById(lineIds[i]);

            tabViews[i] = (TextView) tabLayout.findViewById(tabIds[i]);
            tabIcons[i] = (ImageView) tabLayout.findViewById(tabImgIds[i]);

            tabViews[i].setTag(tabIndexes[i]);
            tabViews[i].setOnClickListener(this);

            tabIcons[i].setTag(tabIndexes[i]);
            tabIcons[i].setOnClickListener(this);
        }

        // selectedView only ever holds a text view, and tab 0's icon and colors are not set until
        // the first swithTab.
        selectedIndex = tabIndexes[0];
        selectedView = tabViews[0];
    }

    @Override
    public void onClick(View v) {
        // Because selectedView is a text view, a click on the selected tab's icon passes this
        // check, so swithTab runs again and the listener is notified again.
        if (selectedView != v) {
            swithTab((Integer) v.getTag());
        }
    }

    public void swithTab(int index) {
        selectedIndex = index;
        selectedView = tabViews[index];

        for (int i : tabIndexes) {
            lineViews[i].setBackgroundColor(context.getResources().getColor(i == index ? R.color.tab_line_selected : R.color.tab_line_normal));
            tabViews[i].setTextColor(getResources().getColor(i == index ? R.color.tab_text_selected : R.color.tab_text_normal));
            // Picks the drawable for tab i from the array matching its state, so the icon arrays
            // must have one entry per tab.
            tabIcons[i].setImageResource(i == index ? selectedIcons[i] : unselectedIcons[i]);
            ((View) tabViews[i].getParent().getParent()).setBackgroundColor(i == index ? Color.parseColor("#053B9C0D") : Color.parseColor("#FFFFFF"));
        }

        if (tabChangeListener != null)
            tabChangeListener.onTabClicked(selectedIndex);
    }

    public void setTabChangeListener(OnTabClickListener listener) {
        tabChangeListener = listener;
    }

    public void setTabName(String[] tabNames) {
        // Only three names, one per tab in order, are applied; null or any other count is ignored.
        if (tabNames == null || tabIndexes.length != tabNames.length)
            return;

        for (int i : tabIndexes) {
            tabViews[i].setText(tabNames[i]);
        }
    }

    public interface OnTabClickListener {

        public void onTabClicked(int curIndex);
    }

}
