/*
 * A four-tab row with icons, built from mobile_view_tab_buttom4_list. The text and icon of each
 * tab carry the tab index as a tag, and both forward clicks to onClick. swithTab restyles every
 * tab: the line background color, the text color, the drawable taken from selectedIcons or
 * unselectedIcons at that index, and the background of the text's grandparent view, which is a
 * fixed highlight color for the chosen tab and white for the rest. It then passes the index to
 * OnTabClickListener. All the id and icon arrays are parallel to tabIndexes, which must be 0..n-1.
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
 * 历史记录
 */
public class MobileTabButtom4View extends LinearLayout implements View.OnClickListener {

    private Context context;

    private LinearLayout tabLayout;

    /**
     * Used as the tags on texts and icons and as the index into each parallel array.
     */
    public int[] tabIndexes = {0, 1, 2, 3};

    public TextView[] tabViews;
    private View[] lineViews;
    public ImageView[] tabIcons;

    private int[] lineIds = {R.id.line_0, R.id.line_1, R.id.line_2, R.id.line_3};

    private int[] tabIds = {R.id.tab_0, R.id.tab_1, R.id.tab_2, R.id.tab_3};
    private int[] tabImgIds = {R.id.tab_img_0, R.id.tab_img_1, R.id.tab_img_2, R.id.tab_img_3};

    private int selectedIndex;

    private TextView selectedView;

    private OnTabClickListener tabChangeListener;

    /**
     * One drawable per tab in each array, matched by index to the tab's position.
     */
    private int[] selectedIcons = {R.drawable.his_send, R.drawable.his_uncall, R.drawable.his_unback, R.drawable.his_mark};
    private int[] unselectedIcons = {R.drawable.his_send_d, R.drawable.his_uncall_d, R.drawable.his_unback_d, R.drawable.his_mark_d};

    public MobileTabButtom4View(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        View inflatedView = LayoutInflater.from(context).inflate(
                R.layout.mobile_view_tab_buttom4_list, null);

        if (inflatedView != null) {
            tabLayout = (LinearLayout) inflatedView;

            // Adds the inflated row at full width and wrapped height (-1, -2), centered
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

        // selectedView is always a text view; tab 0 gets its selected styling only when swithTab
        // is first called.
        selectedIndex = tabIndexes[0];
        selectedView = tabViews[0];
    }

    @Override
    public void onClick(View v) {
        // Clicks on the current tab's text are skipped, but a click on its icon still reaches
        // swithTab and notifies the listener again, since the icon is never selectedView.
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
            // The icon for tab i comes from whichever array matches its state, so both arrays need
            // four entries.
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
        // Exactly four names are required, applied to the tabs in order; null or another length
        // leaves the texts unchanged.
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
