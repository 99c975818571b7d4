/*
 * A two-tab row from mobile_view_tab_buttom2_list that marks the selection by color only. Every
 * line view stays visible, and swithTab switches its background between tab_line_selected and
 * tab_line_normal while switching the texts between tab_text_selected and tab_text_normal. Each
 * text is tagged with its index and clicks on it reach onClick. onClick calls swithTab for an
 * unselected tab, and swithTab then reports the index to OnTabClickListener. tabIndexes, lineIds
 * and tabIds must match in length, and tabIndexes must run 0..n-1, since each value also indexes
 * the arrays.
 */
package com.syvobex.express.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvobex.express.R;

public class MobileTabButtom2View extends LinearLayout implements View.OnClickListener {

    private Context context;

    private LinearLayout tabLayout;

    /**
     * Values serve as tags and as array indexes in every loop.
     */
    public int[] tabIndexes = {0, 1};

    public TextView[] tabViews;
    private View[] lineViews;

    private int[] lineIds = {R.id.line_0, R.id.line_1};
    private int[] tabIds = {R.id.tab_0, R.id.tab_1};

    private int selectedIndex;

    private TextView selectedView;

    private OnTabClickListener tabChangeListener;

    public MobileTabButtom2View(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        View inflatedView = LayoutInflater.from(context).inflate(
                R.layout.mobile_view_tab_buttom2_list, null);

        if (inflatedView != null) {
            tabLayout = (LinearLayout) inflatedView;

            // The inflated row is added at full width and wrapped height (-1, -2).
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            addView(tabLayout, layoutParams);
        }

        tabViews = new TextView[tabIndexes.length];
        lineViews = new View[tabIndexes.length];

        for (int i : tabIndexes) {
            lineViews[i] = tabLayout.findViewById(lineIds[i]);

            tabViews[i] = (TextView) tabLayout.findViewById(tabIds[i]);
            tabViews[i].setTag(tabIndexes[i]);
            tabViews[i].setOnClickListener(this);
        }

        // Tab 0 starts as selected, but its colors are only set once swithTab runs.
        selectedIndex = tabIndexes[0];
        selectedView = tabViews[0];
    }

    @Override
    public void onClick(View v) {
        // A click on the current tab is skipped; the tag gives the index of any other tab.
        if (selectedView != v) {
            swithTab((Integer) v.getTag());
        }
    }

    public void swithTab(int index) {

        selectedIndex = index;
        selectedView = tabViews[index];

        for (int i : tabIndexes) {
            // The line is recolored rather than hidden, so every tab keeps a visible line in
            // either the selected or the normal color.
            lineViews[i].setBackgroundColor(context.getResources().getColor(
                    i == index ? R.color.tab_line_selected
                            : R.color.tab_line_normal));
            tabViews[i].setTextColor(getResources().getColor(
                    i == index ? R.color.tab_text_selected
                            : R.color.tab_text_normal));
        }

        if (tabChangeListener != null)
            tabChangeListener.onTabClicked(selectedIndex);
    }

    public void setTabChangeListener(OnTabClickListener listener) {
        this.tabChangeListener = listener;
    }

    public void setTabName(String[] tabNames) {
        // Applied only when exactly two names are given, assigned in order; otherwise nothing
        // changes.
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
