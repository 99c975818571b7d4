/*
 * Shows a full-screen popup with a title, a hinted text field and OK/Cancel buttons, and returns
 * non-empty input to a ResultCallback. The static show method keeps one instance alive until
 * dismiss clears it, so repeated calls redisplay that instance rather than stacking windows. The
 * constructor inflates the layout, stores its arguments, binds views and listeners, applies the
 * length limit and prefilled text, and then schedules the soft keyboard. Tapping outside the main
 * region, Cancel or a valid OK closes the popup.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;

public class EditMarkPopup extends PopupWindow{
	
	private static final String TAG = "IVRInfoEditAddMarkPopup";
	public static final String TYPE_MARK = "1";
	private View contentView;
	TextView titleView;
	EditText editText;
	Button okButton;
	Button cancelButton;
	LinearLayout layout;
	
	ResultCallback callback;
	private Activity activity;
	String title;
	String hint;
	String content;
	int maxLength;
	
	/**
	 * While an instance exists, show ignores its new arguments, so the title, hint, content and
	 * callback from the first call stay in effect until dismissal.
	 */
	private static EditMarkPopup instance = null;
	public static void show(Activity context, String title, String textHint, String content, int maxLength,
			ResultCallback callback) {

		if (instance == null) {
			instance = new EditMarkPopup(context, title, textHint, content,maxLength, callback);
		}
	    instance.showPopupWindow();
	}
	
	public void showPopupWindow() {
		if (!this.isShowing()) {
		    // Gravity.CLIP_VERTICAL with a y offset of the status bar height places the popup
		    // below the status bar.
		    this.showAtLocation(
		    		activity.getWindow().getDecorView(), 
					Gravity.CLIP_VERTICAL, 
					0, 
					ScreenUtil.getStatusBarHeight(activity));
		}
	}
	
	/**
	 * Disables the field and clears the static instance so that the next show call builds a fresh
	 * popup with its own arguments.
	 */
	@Override
	public void dismiss() {
		editText.setEnabled(false);
		super.dismiss();
		if (instance != null) {
			instance = null;
		}
	}
	
	/**
	 * The arguments are stored before bindViews because that method reads title and hint.
	 */
	@SuppressLint("InflateParams")
	public EditMarkPopup(
			Activity context, 
			String title,
			String textHint, 
			String content,
			int maxLength,
			ResultCallback callback) {
		LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.view_pay_confirm, null);
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		this.update();		
		// A background drawable is set alongside outside-touch so the window reacts to touches
		// outside its content.
		this.setBackgroundDrawable(new BitmapDrawable());
		
		this.activity = context;
		this.callback = callback;
		this.title = title;
		this.hint = textHint;
		this.content = content;
		this.maxLength = maxLength;
		bindViews();
		bindListeners();
		editText.setEnabled(true);
		
		// A maxLength of zero or less leaves input unlimited; for example, 20 installs a filter
		// that caps the text at 20 characters.
		if (maxLength > 0) {
			InputFilter[] filters = { new InputFilter.LengthFilter(maxLength) };
			editText.setFilters(filters);
		}
		
		// Null or empty content leaves the field blank so that the hint shows.
		if (!StringUtil.isNullorEmpty(content))
		{
			editText.setText(content);
		}
		// Posted 50 ms later on the current thread's looper, so it runs after show has placed the
		// window.
		new Handler().postDelayed(new Runnable() {
		    @Override
		    public void run() {
		        InputMethodManager inputMethodManager=
		            (InputMethodManager)  activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		        inputMethodManager.showSoftInput(editText, 0);
		    }
		}, 50);
	}
	
	private void bindViews() {
		layout = (LinearLayout) contentView.findViewById(R.id.llMainRegion);
		editText = (EditText) contentView.findViewById(R.id.etMarkText);
		titleView = (TextView) contentView.findViewById(R.id.tvTitle);
		okButton = (Button) contentView.findViewById(R.id.btnOk);
		cancelButton = (Button) contentView.findViewById(R.id.btnCancel);
		
		titleView.setText(title);
		editText.setHint(hint);
	}

	private void bindListeners() {
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input shows a message and keeps the popup open with focus on the field, so
				// the callback only ever receives non-empty text.
				if (StringUtil.isNullorEmpty(editText.getText().toString())) {
					UiUtils.showInfo(activity, "内容不能为空");
					editText.requestFocus();
				} else {
					if (callback != null) {
						// The callback runs before dismiss, while the field still holds the
						// entered text.
						callback.execute(TYPE_MARK, editText.getText().toString());
					}
					EditMarkPopup.this.dismiss();
				}
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditMarkPopup.this.dismiss();
			}
		});
		
		// Taps that reach the root view, meaning outside the main region, close the popup.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditMarkPopup.this.dismiss();
			}
		}); 
		// Setting even a null listener makes the region clickable, so taps inside it are consumed
		// instead of reaching the dismissing root.
		layout.setOnClickListener(null);
	}
}
