/*
 * Shows a full-screen popup with two cyclic wheels for picking a time between 8 and 21 o'clock,
 * and reports the pick through the callback as a text deadline. The hour wheel holds 8 to 21 as
 * indexes 0 to 13. Its change listener swaps the minute wheel's choices: half-hour steps at 8, 19
 * and 20, only 0 at 21, and ten-minute steps from 9 to 18. The OK handler applies the same hour
 * ranges to turn the minute index back into minutes, so the two tables must stay in step. One
 * static instance is reused per activity and cleared on dismiss.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.control.wheel.ArrayWheelAdapter;
import com.syvobex.express.control.wheel.NumericWheelAdapter;
import com.syvobex.express.control.wheel.OnWheelChangedListener;
import com.syvobex.express.control.wheel.WheelView;
import com.syvobex.express.util.DisplayUtil;
import com.syvobex.express.util.ScreenUtil;

import java.util.Date;

public class TimeSelectPopup extends PopupWindow {
	private static final String TAG = "TimeSelectPopup";
	public static final String CONFIRM_VALUE = "1";
	/**
	 * The live popup, reset to null by dismiss.
	 */
	private static TimeSelectPopup instance = null;
    
	private View contentView;
	private Activity activity;
	Button okButton, cancelButton;
	LinearLayout regionLayout;
	WheelView hourWheel, minuteWheel;
	/**
	 * Ten-minute choices for hours 9 to 18; index times 10 gives the minute.
	 */
	String[] minuteValues = { "0", "10", "20", "30", "40", "50" };
	/**
	 * Optional; when it is null, the default positions below are skipped.
	 */
	Date defaultDate;
    
	ResultCallback callback;
    
	public TimeSelectPopup(Activity context, Date defaultDate, ResultCallback callback) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.view_time_select, null);
        
		setContentView(contentView);
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		setBackgroundDrawable(new BitmapDrawable());
        
		activity = context;
		this.callback = callback;
		this.defaultDate = defaultDate;
        
		initViews();
		setupWheels();
		bindListeners();
        
		AnalyticsHelper.onPopupCreate(this);
	}
    
	public static void show(Activity context, Date defaultDate, ResultCallback callback) {
		// Reused only for the same activity, in which case the new defaultDate and callback are
		// ignored.
		if (instance == null || instance.activity != context) {
			instance = new TimeSelectPopup(context, defaultDate, callback);
		}
		instance.showPopupWindow();
	}
    
	public void showPopupWindow() {
		if (!isShowing()) {
			showAtLocation(activity.getWindow().getDecorView(), Gravity.CLIP_VERTICAL, 0, ScreenUtil.getStatusBarHeight(activity));
		}
	}
    
	@Override
	public void dismiss() {
		AnalyticsHelper.onPopupDismiss(this);
		super.dismiss();
		if (instance != null) {
			instance = null;
		}
	}
    
	private void initViews() {
		regionLayout = (LinearLayout) contentView.findViewById(R.id.llUserRegion);
		hourWheel = (WheelView) contentView.findViewById(R.id.wvHour);
		minuteWheel = (WheelView) contentView.findViewById(R.id.wvMinute);
		okButton = (Button) contentView.findViewById(R.id.btnOk);
		cancelButton = (Button) contentView.findViewById(R.id.btnCancel);
		TextView titleTextView = (TextView)contentView.findViewById(R.id.tvAppTitle);
		titleTextView.setText("选择时间");
		// The logo container is hidden, so this popup has no header back button; cancel or a tap
		// on the backdrop closes it.
		ImageView ivLogo = (ImageView)contentView.findViewById(R.id.ivLogo);
		((View)ivLogo.getParent()).setVisibility(View.INVISIBLE);
	}
    
	private void setupWheels() {
		int levelDpi = DisplayUtil.getLevelDPI(activity);
		hourWheel.setLevelDPI(levelDpi);
		minuteWheel.setLevelDPI(levelDpi);
        
		hourWheel.setLabel("点");
		hourWheel.setCyclic(true);
		
		minuteWheel.setLabel("分");
		minuteWheel.setCyclic(true);
		
		// Hours 8 to 21 inclusive, so index = hour - 8.
		hourWheel.setAdapter(new NumericWheelAdapter(8, 21));
		minuteWheel.setAdapter(new ArrayWheelAdapter<String>(minuteValues));
        
		bindWheelListener(minuteWheel, "分");
		bindWheelListener(hourWheel, "点");

		if (defaultDate != null) {
			// Example: for 14:25 the hour index is 6 and the minute index is 25/10 = 2, showing
			// 20. For 19:45 the index is 11 and 45/30 = 1, showing 30.
			hourWheel.setCurrentItem(defaultDate.getHours() - 8);
			int hour = hourWheel.getCurrentItem() + 8;
			if (hour == 8 || hour == 19 || hour == 20) {
				minuteWheel.setCurrentItem(defaultDate.getMinutes() / 30);
			} else if (hour == 21) {
				minuteWheel.setCurrentItem(0);
			} else if (hour >= 9 && hour <= 18) {
				minuteWheel.setCurrentItem(defaultDate.getMinutes() / 10);
			}
		}
	}
    
	private void bindWheelListener(final WheelView wheel, final String label) {
		wheel.addChangingListener(new OnWheelChangedListener() {
            
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The same listener is attached to both wheels, but only an hour change rebuilds
				// the minute choices.
				if (hourWheel == wheel) {
					int hour = hourWheel.getCurrentItem() + 8;
					if (hour == 8 || hour == 19 || hour == 20) {
						minuteWheel.setAdapter(new ArrayWheelAdapter<String>(new String[] { "0", "30" }));
						if (defaultDate != null)
							minuteWheel.setCurrentItem(defaultDate.getMinutes() / 30);
					} else if (hour == 21) {
						minuteWheel.setAdapter(new ArrayWheelAdapter<String>(new String[] { "0" }));
						minuteWheel.setCurrentItem(0);
					} else if (hour >= 9 && hour <= 18) {
						minuteWheel
						.setAdapter(new ArrayWheelAdapter<String>(minuteValues));
					}
					// After switching back to ten-minute steps, the default time's minute is
					// restored when one was given.
					if (defaultDate != null && hour >= 9 && hour <= 18)
						minuteWheel.setCurrentItem(defaultDate.getMinutes() / 10);
                    
				}
				wheel.setLabel(newValue != 1 ? (label + "") : label);
			}
		});
	}

	private void bindListeners() {
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The wheel region is hidden before the result is reported and the popup
				// dismissed.
				regionLayout.setVisibility(View.GONE);
				if (callback != null) {
					// The minute factor follows the same hour ranges as the wheel listener: hour 8
					// with index 1 gives 30, hour 14 with index 2 gives 20, and hour 21 always
					// gives 0.
					int hour = hourWheel.getCurrentItem() + 8;
					String time = hour+"点";
					int minute = 0;
					if (hour == 8 || hour == 19 || hour == 20) {
						minute = minuteWheel.getCurrentItem()*30;
					} else if (hour == 21) {
						minute = 0;
					} else if (hour >= 9 && hour <= 18) {
						minute = minuteWheel.getCurrentItem()*10;
					}
					// Zero minutes yields a text like "21点前", otherwise "14点20分前"; the callback's
					// second argument is always null.
					if(minute==0){
						time += "前";
					}else{
						time += (minute+"分前");
					}
					callback.execute(time, null);
				}
				dismiss();
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// A tap on the backdrop outside the wheel region closes the popup.
		contentView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Setting even a null listener marks the region clickable, so taps inside it are consumed
		// instead of reaching the backdrop listener that dismisses.
		regionLayout.setOnClickListener(null);
	}
}
