/*
 * Draws a vertical index of A to Z plus "#" as 27 slots that share the view's height, and turns
 * touches on it into letter choices. dispatchTouchEvent maps each touch's y to a slot. When the
 * slot changes it tells the listener, shows the letter in the optional dialog view and sets
 * touchedIndex, which onDraw reads to highlight that slot. Lifting or cancelling clears the
 * highlight and hides the dialog.
 */
package com.syvobex.express.component.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 右侧A-Z字母索引栏：按下或滑动到某个字母时通知监听器，并在提示框中显示该字母
 */
public class SideBar extends View {

	/**
	 * 触摸的字母变化时的回调
	 */
	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private int touchedIndex = -1; // 当前触摸的字母，-1表示没有
	private Paint paint = new Paint();
	private TextView textDialog; // 显示当前字母的提示框

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView textDialog) {
		this.textDialog = textDialog;
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	/**
	 * The letters share the height evenly, each centred in its slot; the touched one is drawn
	 * highlighted.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		if (height <= 0)
			return;
		float singleHeight = (float) height / LETTERS.length;
		float density = getResources().getDisplayMetrics().density;
		paint.setAntiAlias(true);
		// Text is 80% of a slot, capped at 14dp: 540px over 27 slots gives 20px slots and 16px
		// text.
		paint.setTextSize(Math.min(singleHeight * 0.8f, 14 * density));
		for (int i = 0; i < LETTERS.length; i++) {
			if (i == touchedIndex) {
				paint.setColor(Color.parseColor("#1E90D6"));
				paint.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				paint.setColor(Color.parseColor("#666666"));
				paint.setTypeface(Typeface.DEFAULT);
			}
			float x = width / 2f - paint.measureText(LETTERS[i]) / 2f;
			// Subtracting half of descent plus the negative ascent centres the glyphs on the
			// slot's middle.
			float y = singleHeight * i + singleHeight / 2f - (paint.descent() + paint.ascent()) / 2f;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	/**
	 * Handles touches here without calling super, so onTouchEvent and any OnTouchListener are
	 * bypassed; returning true keeps the whole gesture coming here.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final int oldTouchedIndex = touchedIndex;
		final int height = getHeight();
		if (height <= 0)
			return true;
		// y maps to the letter slot under the finger.
		final int index = (int) (event.getY() / height * LETTERS.length);

		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			// Going back to -1 makes a later touch on the same letter count as a change.
			touchedIndex = -1;
			invalidate();
			if (textDialog != null) {
				textDialog.setVisibility(View.INVISIBLE);
			}
			break;

		default:
			setBackgroundColor(Color.parseColor("#33000000"));
			// Acts only when the slot changes, so resting on one letter calls the listener once. A
			// y of 105 on a 540px bar gives 5.25, which is index 5, "F". The cast truncates toward
			// zero, so y just above the top still gives "A", while y past the bottom is skipped.
			if (oldTouchedIndex != index && index >= 0 && index < LETTERS.length) {
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
				}
				if (textDialog != null) {
					textDialog.setText(LETTERS[index]);
					textDialog.setVisibility(View.VISIBLE);
				}
				touchedIndex = index;
				invalidate();
			}
			break;
		}
		return true;
	}
}
