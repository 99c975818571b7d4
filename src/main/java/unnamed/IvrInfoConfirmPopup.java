/*
 * Shows a full-screen confirmation popup below the status bar, with an optional block of radio
 * buttons for the message send type and a Next button. The constructor inflates and binds the
 * views, shows the send-type region only when asked, and disables Next until a radio button
 * changes state. On Next, the chosen type is written into MainActivity's currentTab and the
 * callback receives CONFIRM_KEY. The popup then dismisses itself, which clears the shared instance
 * so that the next show builds a new popup.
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
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.ui.MainActivity;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.UiUtils;

public class IvrInfoConfirmPopup extends PopupWindow {

	private static final String TAG = "LoginPopup";
	/**
	 * The only key this popup passes to its callback, sent from the Next button with no data.
	 */
	public static final String CONFIRM_KEY = "1";
	private Activity activity;
	/**
	 * Only one popup exists at a time. Calling show again from the same activity reuses it
	 * together with its first callback and flag.
	 */
	private static IvrInfoConfirmPopup instance = null;

	private View contentView;
	LinearLayout messageSettingRegion,fileUploadRegion;	
	TextView titleText;
	RadioButton networkRadio, smsRadio, noSendRadio;	
	Button nextButton, retryUploadButton;
	TextView uploadProgressText;
	ProgressBar uploadProgressBar;
	ResultCallback callback;

	public static void show(Activity context, boolean showMessageSettingRegion, ResultCallback callback)
	{
		if(instance == null || instance.activity != context)
		{
			instance = new IvrInfoConfirmPopup(context, showMessageSettingRegion, callback);
		}
		instance.showPopupWindow();
	}
	
	private void showPopupWindow()
	{
		if(!this.isShowing())
		{			
			// Using the status bar height as the y offset places the window just below the status
			// bar.
			this.showAtLocation(activity.getWindow().getDecorView(), Gravity.CLIP_VERTICAL, 0, ScreenUtil.getStatusBarHeight(activity));
		}
	}
	
	public void dismiss()
	{
		AnalyticsHelper.onPopupDismiss(this);
		super.dismiss();
		// Clearing the static reference lets a later show build a fresh popup with new arguments.
		if(instance != null)
		{
			instance = null;
		}
	}
	
	@SuppressWarnings("deprecation")
	private IvrInfoConfirmPopup(Activity context, boolean showMessageSettingRegion, final ResultCallback callback)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.contentView = inflater.inflate(R.layout.view_ivr_info_confirm, null);

		this.setContentView(contentView);
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.FILL_PARENT);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.update();
		
		// A background drawable lets outside touches and the back key dismiss the window, which
		// PopupWindow needs on older platforms.
		this.setBackgroundDrawable(new BitmapDrawable());
		
		this.activity = context;
		this.callback = callback;
				
		bindViews();
		bindListeners();
		
		messageSettingRegion.setVisibility(showMessageSettingRegion ? View.VISIBLE : View.GONE);
		// The upload region starts hidden whatever the flag says.
		fileUploadRegion.setVisibility(View.GONE);
		
		// With the region shown, Next stays disabled until a send-type radio button changes state.
		nextButton.setEnabled(!showMessageSettingRegion);
		
		AnalyticsHelper.onPopupCreate(this);
	}
	
	private void bindViews()
	{	
		//查找控件
		messageSettingRegion = (LinearLayout) contentView.findViewById(R.id.llMessageSettingRegion);
		fileUploadRegion = (LinearLayout)contentView.findViewById(R.id.llFileUploadRegion);
		titleText = (TextView) contentView.findViewById(R.id.tvTitle);
		networkRadio = (RadioButton)contentView.findViewById(R.id.rbMessageNetwork);
		smsRadio = (RadioButton)contentView.findViewById(R.id.rbMessageSMS);
		noSendRadio = (RadioButton)contentView.findViewById(R.id.rbMessageNoSend);
		nextButton = (Button)contentView.findViewById(R.id.btnNext);
		retryUploadButton = (Button)contentView.findViewById(R.id.btnRetryUpload);
		uploadProgressText = (TextView)contentView.findViewById(R.id.tvUploadProcess);
		uploadProgressBar = (ProgressBar)contentView.findViewById(R.id.pbUploadProcess);
		
		// With the no-send option hidden, only network and SMS can be picked, although a listener
		// is still bound to it.
		noSendRadio.setVisibility(View.GONE);
		retryUploadButton.setVisibility(View.GONE);
	}
	
	private void bindListeners()
	{
		networkRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Any state change, checked or unchecked, enables Next, so the first pick of a
				// send type turns it on.
				nextButton.setEnabled(true);
			}
		});
		
		smsRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				nextButton.setEnabled(true);
			}
		});
		
		noSendRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				nextButton.setEnabled(true);
			}
		});
		
		//下一步
		nextButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				if(messageSettingRegion.getVisibility() == View.VISIBLE
						&& networkRadio.isChecked() && smsRadio.isChecked() && noSendRadio.isChecked())
				{
					UiUtils.showInfo(activity, "请选择发送短信的类型!");
				}
				else
				{
					// 短信发送类型：0 不发送，1 网络，2 短信
					MainActivity.getInstance().currentTab = 0;
					
					// SMS is checked last, so it wins when checked and gives 2; otherwise network
					// gives 1, and if neither is checked the value stays 0.
					if(networkRadio.isChecked())
					{
						MainActivity.getInstance().currentTab = 1;
					}
					if(smsRadio.isChecked())
					{
						MainActivity.getInstance().currentTab = 2;
					}
					
					if(callback != null)
					{
						// The callback gets no data; the chosen send type is read from
						// MainActivity instead.
						callback.execute(CONFIRM_KEY, null);
					}
					
					dismiss();
				}
			}
		});
	}
}
