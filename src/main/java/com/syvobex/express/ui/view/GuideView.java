/*
 * Builds a swipeable introduction of four full-width images with a row of dot indicators and a
 * "go" link that works only on the last page. initViews creates one indicator and one page
 * ImageView per entry of guideImages and hands the prebuilt page list to GuidePagerAdapter. It
 * also attaches GuidePageChangeListener, which recolours the dots and toggles the link as pages
 * change. The callback receives "go" with a null value when the visible link area is tapped.
 */
package com.syvobex.express.ui.view;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvobex.express.R;

import java.util.ArrayList;

import unnamed.ResultCallback;

public class GuideView extends LinearLayout {
	ViewPager pager;
	LinearLayout indicatorGroup;
	TextView goButton;
	ResultCallback callback;
	private ImageView pageImage;
	/**
	 * Indexed in step with guideImages and pageViews: indicators[i] marks page i.
	 */
	private ImageView[] indicators;
	// 页面视图
	ArrayList<ImageView> pageViews;
	/**
	 * Its length sets the number of pages and dots, and the last index decides where the go link
	 * appears.
	 */
	int[] guideImages = new int[] { R.drawable.guid_1, R.drawable.guid_2,R.drawable.guid_3, R.drawable.guid_4 };

	public GuideView(Context context, ResultCallback callback) {
		super(context);
		this.callback = callback;
		initViews();
	}

	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.view_guide, this, true);
		goButton = (TextView) contentView.findViewById(R.id.tvGo);
		goButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		((View)goButton.getParent()).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener sits on the link's parent so the whole area is tappable. This
				// visibility check makes taps before the last page do nothing.
				if (goButton.getVisibility() == View.VISIBLE && callback!=null) {
					callback.execute("go",null);
				}
			}
		});

		pager = (ViewPager) contentView.findViewById(R.id.vpViewPager);
		indicatorGroup = (LinearLayout) contentView.findViewById(R.id.llViewGroup);
		
		indicators = new ImageView[guideImages.length];
		pageViews = new ArrayList<ImageView>();
		for (int i = 0; i < guideImages.length; i++) {
			// 添加指示器
			pageImage = new ImageView(getContext());
			pageImage.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			indicators[i] = pageImage;
			// Only the first dot starts orange, matching the pager's initial page 0 before any
			// onPageSelected call.
			if (i == 0) {
				indicators[i].setBackgroundResource(R.drawable.indicator_orange);
			} else {
				indicators[i].setBackgroundResource(R.drawable.indicator_gray);
			}
			indicatorGroup.addView(indicators[i]);

			// 添加页面图
			pageImage = new ImageView(getContext());
			pageImage.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			pageImage.setImageResource(guideImages[i]);
			pageImage.setScaleType(ImageView.ScaleType.FIT_START);
			pageViews.add(pageImage);

		}
		pager.setAdapter(new GuidePagerAdapter());
		pager.setOnPageChangeListener(new GuidePageChangeListener());
	}

	/**
	 * Serves the same prebuilt ImageViews for each position instead of creating new ones.
	 * instantiateItem adds pageViews[position] to the pager and returns it as the key,
	 * isViewFromObject compares by identity, and destroyItem removes it again so it can be
	 * re-added later.
	 */
	class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}
	}

	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Each pass repaints the selected dot orange and greys dot i unless it is the selected
			// one, leaving exactly one orange dot.
			for (int i = 0; i < indicators.length; i++) {
				indicators[position].setBackgroundResource(R.drawable.indicator_orange);
				if (position != i) {
					indicators[i].setBackgroundResource(R.drawable.indicator_gray);
				}
			}
			// With four images the link appears only at position 3 and hides again when the user
			// swipes back.
			goButton.setVisibility((indicators.length - 1 == position) ? View.VISIBLE : View.GONE);
		}
	}
}
