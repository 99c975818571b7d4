/*
 * Displays a full-screen invite image whose tap opens InviteActivity, with an OK button that just
 * closes it. Like the other popups, show reuses one static instance, and dismiss clears it. Each
 * construction increments a stored display counter and notifies AnalyticsHelper. The dismiss
 * override also notifies AnalyticsHelper.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.syvobex.express.R;
import com.syvobex.express.ui.InviteActivity;
import com.syvobex.express.util.PrefUtil;
import com.syvobex.express.util.ScreenUtil;

/**
 * Full-screen invite image popup, kept single through the static instance and registered with
 * AnalyticsHelper.
 */
public class InvitePicPopup extends PopupWindow{
	
	private static final String TAG = "PicRemindPopup";
	public static final String TYPE_PIC = "1";
	private View contentView;
	Button okButton;
	ImageView noticeImage;
	View frameView;
	View spareView;
	
	ResultCallback callback;
	private Activity activity;
	
	/**
	 * Reused by show until dismiss sets it back to null.
	 */
	private static InvitePicPopup instance = null;
	public static void show(Activity context,ResultCallback callback) {

		if (instance == null) {
			instance = new InvitePicPopup(context, callback);
		}
	    instance.showPopupWindow();
	}
	
	public void showPopupWindow() {
		if (!this.isShowing()) {
		    this.showAtLocation(
		    		activity.getWindow().getDecorView(), 
					Gravity.CLIP_VERTICAL, 
					0, 
					ScreenUtil.getStatusBarHeight(activity));
		}
	}
	
	@Override
	public void dismiss() {
		// AnalyticsHelper is told before the window actually closes.
		AnalyticsHelper.onPopupDismiss(this);
		super.dismiss();
		if (instance != null) {
			instance = null;
		}
	}
	
	/**
	 * Views and listeners are bound before AnalyticsHelper is told of the new popup.
	 */
	@SuppressLint("InflateParams")
	public InvitePicPopup(
			Activity context, 
			ResultCallback callback) {
		LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.view_pic_remind, null);
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		this.update();		

		this.activity = context;
		this.callback = callback;
		bindViews();
		bindListeners();
		AnalyticsHelper.onPopupCreate(this);
	}
	
	private void bindViews() {
		okButton = (Button) contentView.findViewById(R.id.btnOk);
		noticeImage = (ImageView) contentView.findViewById(R.id.ivNotiseImage);
	}

	/**
	 * Besides wiring clicks, this bumps the stored count; with the default of 1, the first
	 * construction writes 2. It runs once per construction, not per show.
	 */
	private void bindListeners() {
		Integer count = PrefUtil.read(activity,"show_invite_pic_count",1);
		count++;
		PrefUtil.write(activity, "show_invite_pic_count", count);
		noticeImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts the invite screen first and then closes the popup.
				Intent intent = new Intent(activity, InviteActivity.class);
				activity.startActivity(intent);
				InvitePicPopup.this.dismiss();
			}
		});
		
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InvitePicPopup.this.dismiss();
			}
		});
		
		// A null listener still makes the frame clickable, so taps on it are swallowed.
		contentView.findViewById(R.id.update_frame).setOnClickListener(null);
		// Background clicks are consumed without closing the popup
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		}); 
	}
}
