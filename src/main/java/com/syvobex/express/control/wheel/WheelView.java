/*
 * Draws a picker column with the adapter's item at currentItem on a tinted middle band and its
 * neighbours above and below. A drag adds finger movement to scrollingOffset and calls step each
 * time the offset passes half a row. A tap outside the band steps one row, and a fling steps
 * several rows on release. step and setCurrentItem notify the listeners, while setAdapter only
 * clamps the index. Text and row sizes follow scale, which comes from display density or
 * setLevelDPI.
 */
package com.syvobex.express.control.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件：中间一行是当前项，上下各显示两项；拖动、快速滑动或点按上下方的项可切换，
 * 当前项变化时通知监听器。标签（如“点”、“分”）画在当前项的右边。
 */
public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 5; // 显示的行数
	private static final float TEXT_SIZE = 18f; // 字号（按mdpi计）
	/**
	 * setLevelDPI picks a scale here: level 2 gives 1.5, so 27px item text and 59px rows (18 × 1.5
	 * × 2.2 = 59.4, truncated).
	 */
	private static final float[] LEVEL_SCALES = { 0.75f, 1f, 1.5f, 2f, 3f }; // ldpi..xxhdpi

	private WheelAdapter adapter;
	private int currentItem = 0; // 当前项
	private boolean cyclic = false; // 是否循环
	private String label; // 当前项后的标签
	private float scale; // 尺寸倍数
	/**
	 * An ArrayList, so a listener added twice is told twice, and remove takes out one occurrence.
	 */
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint bandPaint = new Paint();

	// 拖动状态
	private float downY;
	private float lastY;
	private boolean dragging = false;
	/**
	 * A positive value moves the drawn rows down. Each move keeps it within half a row either
	 * side, and setting an item, a down event or the end of a touch resets it to 0.
	 */
	private float scrollingOffset = 0; // 拖动中当前项偏离中线的距离
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int minFlingVelocity;

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		scale = context.getResources().getDisplayMetrics().density;
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		itemPaint.setColor(Color.parseColor("#999999"));
		centerPaint.setColor(Color.parseColor("#333333"));
		centerPaint.setTypeface(Typeface.DEFAULT_BOLD);
		bandPaint.setColor(Color.parseColor("#E3F0FA"));
		updateTextSize();
	}

	/**
	 * Sizes text and rows for the screen density level from DisplayUtil.getLevelDPI (0 ldpi to 4
	 * xxhdpi).
	 */
	public void setLevelDPI(int level) {
		if (level < 0)
			level = 0;
		if (level >= LEVEL_SCALES.length)
			level = LEVEL_SCALES.length - 1;
		scale = LEVEL_SCALES[level];
		updateTextSize();
		requestLayout();
		invalidate();
	}

	private void updateTextSize() {
		itemPaint.setTextSize(TEXT_SIZE * scale);
		centerPaint.setTextSize(TEXT_SIZE * scale * 1.1f);
	}

	private int getItemHeight() {
		// At scale 1, 18 × 2.2 = 39.6, which gives 39px rows.
		return (int) (TEXT_SIZE * scale * 2.2f);
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	public String getLabel() {
		return label;
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public boolean isCyclic() {
		return cyclic;
	}

	/**
	 * The current index is kept, clamped to the new item count. Listeners are not told.
	 */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		int count = getItemsCount();
		// A current index of 10 with a new 5-item adapter becomes 4; an empty or null adapter
		// gives 0.
		if (currentItem >= count)
			currentItem = Math.max(0, count - 1);
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Makes index current and tells the changing listeners, also when it was current already. On
	 * a cyclic wheel an index outside the items wraps round (-1 is the last item); otherwise it is
	 * ignored.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0)
			return;
		if (index < 0 || index >= count) {
			if (!cyclic)
				return;
			// With 5 items, -1 wraps to 4 and 7 wraps to 2.
			index = wrap(index, count);
		}
		int old = currentItem;
		currentItem = index;
		scrollingOffset = 0;
		invalidate();
		notifyChangingListeners(old, currentItem);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		changingListeners.remove(listener);
	}

	protected void notifyChangingListeners(int oldValue, int newValue) {
		// Iterates a copy, so a listener may add or remove listeners from its callback without
		// breaking the loop.
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	private int getItemsCount() {
		return adapter != null ? adapter.getItemsCount() : 0;
	}

	private static int wrap(int index, int count) {
		// Java's % keeps the dividend's sign, so -6 % 5 is -1; adding count and taking % again
		// gives 4.
		return ((index % count) + count) % count;
	}

	/**
	 * Moves the current item by delta rows from a touch; returns false at the end of a
	 * non-cyclic wheel. Listeners are told only when the item changes.
	 */
	private boolean step(int delta) {
		int count = getItemsCount();
		if (count == 0 || delta == 0)
			return false;
		int index = currentItem + delta;
		if (index < 0 || index >= count) {
			if (!cyclic)
				return false;
			index = wrap(index, count);
		}
		// On a cyclic wheel, a delta that is a whole multiple of count lands on the same index:
		// there is no notification, yet true is returned.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			notifyChangingListeners(old, currentItem);
		}
		return true;
	}

	/**
	 * The text of the item delta rows from the current one, or null where there is none.
	 */
	private String getItemText(int delta) {
		int count = getItemsCount();
		if (count == 0)
			return null;
		int index = currentItem + delta;
		if (index < 0 || index >= count) {
			if (!cyclic)
				return null;
			index = wrap(index, count);
		}
		return adapter.getItem(index);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is the widest item's character count times the width of "0", plus the label and
		// three paddings of 10×scale; with no adapter, two characters are assumed.
		int maxLength = adapter != null ? Math.max(adapter.getMaximumLength(), 1) : 2;
		float textWidth = centerPaint.measureText("0") * maxLength;
		float labelWidth = label != null ? centerPaint.measureText(label) : 0;
		int padding = (int) (10 * scale);
		int desiredWidth = (int) (textWidth + labelWidth + padding * 3) + getPaddingLeft() + getPaddingRight();
		int desiredHeight = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
				resolveSize(desiredHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		int itemHeight = getItemHeight();
		float centerY = height / 2f;

		// 中间选中行的底色
		canvas.drawRect(0, centerY - itemHeight / 2f, width, centerY + itemHeight / 2f, bandPaint);

		// half is 3, so rows -3 to 3 are drawn, one beyond each edge of the five visible rows, and
		// a row entering during a drag is already there.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			String text = getItemText(i);
			if (text == null)
				continue;
			Paint paint = i == 0 ? centerPaint : itemPaint;
			float y = centerY + i * itemHeight + scrollingOffset;
			float baseline = y - (paint.descent() + paint.ascent()) / 2f;
			float textWidth = paint.measureText(text);
			float x = (width - textWidth) / 2f;
			canvas.drawText(text, x, baseline, paint);
			if (i == 0 && label != null) {
				// The label follows the current item's text at 4×scale in the centre paint, so it
				// shifts with that text's width.
				canvas.drawText(label, x + textWidth + 4 * scale, baseline, centerPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0)
			return false;
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);
		int itemHeight = getItemHeight();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = event.getY();
			dragging = false;
			scrollingOffset = 0;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;

		case MotionEvent.ACTION_MOVE:
			float y = event.getY();
			// Until the finger leaves the down point by more than touchSlop, moves are not drags,
			// and the gesture may still end as a tap.
			if (!dragging && Math.abs(y - downY) > touchSlop)
				dragging = true;
			if (dragging) {
				// With 40px rows, an offset that grows to 25 passes 20, steps back one item and
				// becomes -15. When step fails at a non-cyclic end, the offset is pinned at half a
				// row.
				scrollingOffset += y - lastY;
				// Dragging down brings the previous items to the middle, dragging up the next.
				while (scrollingOffset > itemHeight / 2f) {
					if (!step(-1)) {
						scrollingOffset = itemHeight / 2f;
						break;
					}
					scrollingOffset -= itemHeight;
				}
				while (scrollingOffset < -itemHeight / 2f) {
					if (!step(1)) {
						scrollingOffset = -itemHeight / 2f;
						break;
					}
					scrollingOffset += itemHeight;
				}
				invalidate();
			}
			lastY = y;
			break;

		case MotionEvent.ACTION_UP:
			if (!dragging) {
				// A tap above the middle row moves one back, below it one on.
				float centerY = getHeight() / 2f;
				// A tap above the band goes back one item and a tap below it goes on one; a tap on
				// the band changes nothing.
				if (event.getY() < centerY - itemHeight / 2f) {
					step(-1);
				} else if (event.getY() > centerY + itemHeight / 2f) {
					step(1);
				}
				performClick();
			} else {
				velocityTracker.computeCurrentVelocity(1000);
				float velocity = velocityTracker.getYVelocity();
				if (Math.abs(velocity) > minFlingVelocity) {
					// A fling moves on by one row for every quarter second of travel.
					int rows = (int) (-velocity / (itemHeight * 4));
					int count = getItemsCount();
					if (!cyclic) {
						// Keeps the target within the items: from item 3 of 10, rows 12 becomes 6
						// and lands on index 9.
						rows = Math.max(-currentItem, Math.min(count - 1 - currentItem, rows));
					}
					step(rows);
				}
			}
			endTouch();
			break;

		case MotionEvent.ACTION_CANCEL:
			endTouch();
			break;
		}
		return true;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/**
	 * Shared by up and cancel. The tracker is recycled here and obtained again on the next touch.
	 */
	private void endTouch() {
		dragging = false;
		scrollingOffset = 0;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		invalidate();
	}
}
