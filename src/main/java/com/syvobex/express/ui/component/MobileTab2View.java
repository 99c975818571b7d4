/*
 * A two-tab header row: it inflates mobile_view_tab2_list, finds each tab's text and underline by
 * fixed ids, tags each text with its index and listens for its clicks. A click on an unselected
 * tab calls swithTab. swithTab shows only the chosen underline, recolors every text and passes the
 * index to OnTabClickListener. Because swithTab is public, calling it from code also fires the
 * listener. tabIndexes, lineIds and tabIds must have the same length, and tabIndexes must run
 * 0..n-1, since each value also serves as an array index.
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

public class MobileTab2View extends LinearLayout implements View.OnClickListener {

    private Context context;

    private LinearLayout tabLayout;

    /**
     * Each value is both the tag set on a tab and the array slot used in every loop.
     */
    public int[] tabIndexes = {0, 1};

    public TextView[] tabViews;
    private View[] lineViews;

    private int[] lineIds = {R.id.line_0, R.id.line_1};

    private int[] tabIds = {R.id.tab_0, R.id.tab_1};

    private int selectedIndex;

    private TextView selectedView;

    private OnTabClickListener tabChangeListener;

    public MobileTab2View(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Inflated with no parent, then added with match_parent width and wrap_content height (-1,
        // -2).
        View inflatedView = LayoutInflater.from(context).inflate(
                R.layout.mobile_view_tab2_list, null);

        if (inflatedView != null) {
            tabLayout = (LinearLayout) inflatedView;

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

        // Tab 0 is taken as selected, but its underline and colors are only applied on the first
        // swithTab call.
        selectedIndex = tabIndexes[0];
        selectedView = tabViews[0];
    }

    @Override
    public void onClick(View v) {
        // A click on the tab already selected does nothing; otherwise the tag set in the
        // constructor supplies the index.
        if (selectedView != v) {
            swithTab((Integer) v.getTag());
        }
    }

    public void swithTab(int index) {

        selectedIndex = index;
        selectedView = tabViews[index];

        for (int i : tabIndexes) {
            // Hidden underlines use INVISIBLE rather than GONE, so they keep their space and the
            // row does not shift.
            lineViews[i].setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
            tabViews[i].setTextColor(getResources().getColor(i == index ? R.color.tab_text_selected2
                    : R.color.tab_text_normal2));
        }

        if (tabChangeListener != null)
            tabChangeListener.onTabClicked(selectedIndex);
    }

    public void setTabChangeListener(OnTabClickListener listener) {
        this.tabChangeListener = listener;
    }

    public void setTabName(String[] tabNames) {
        // Ignored unless there is exactly one name per tab, two here; the names go to the tabs in
        // order.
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
