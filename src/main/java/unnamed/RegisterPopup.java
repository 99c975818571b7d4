/*
 * Shows a full-screen popup form that either registers a new account or resets a password,
 * depending on the mode flag passed to show. One static instance is kept and reused while the same
 * activity and mode are requested, and dismissing it clears that instance. The register button
 * checks the fields in a fixed order and, only if all pass, posts them to the apply endpoint. The
 * captcha button posts the phone number to the captcha endpoint and starts a one-second countdown
 * that is stored in the button's own text. On a successful apply, the credentials go to
 * preferences, the callback receives CONFIRM_VALUE with the name and password, and the popup
 * closes.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.push.MetaDataUtil;
import com.syvobex.express.ui.SerivceItemsActivity;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.Md5Util;
import com.syvobex.express.util.PrefUtil;
import com.syvobex.express.util.ResultMap;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.http.AjaxCallBack;

public class RegisterPopup extends PopupWindow {
	private static final String TAG = "LoginPopup";
	/**
	 * Passed as the result string to the callback after a successful apply.
	 */
	public static final String CONFIRM_VALUE = "1";
	/**
	 * The only live popup: show reuses it, dismiss resets it to null, and updateCaptcha writes
	 * into it.
	 */
	private static RegisterPopup instance = null;
    
	private Button registerButton;
	private TextView captchaButton;
	private EditText accountNameInput;
	private EditText passwordInput;
	private EditText confirmPasswordInput;
	private EditText sharePhoneInput;
	private EditText captchaInput;
	private TextView companyText;
	private EditText realNameInput;
	private CheckBox agreeCheckBox;
	private TextView serviceItemText;
	/**
	 * Used for the title bar, the register button and result messages; the constructor replaces it
	 * with the recovery or registration wording according to isFindPassword.
	 */
	String title = "用户注册";
    
	private View contentView;
	private Activity activity;
	ResultCallback callback;
	/**
	 * Recovery mode hides the agreement row, changes the labels, and sends update=1 instead of 0
	 * to both endpoints.
	 */
	private boolean isFindPassword;
    
	private RegisterPopup(Activity context,boolean isFindPassword,ResultCallback callback) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.view_register, null);
        
		setContentView(contentView);
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);
		// Focusable so the input fields inside the popup can receive keyboard input.
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		setBackgroundDrawable(new BitmapDrawable());
        
		activity = context;
		this.callback = callback;
		this.isFindPassword = isFindPassword;
		title = this.isFindPassword?"找回密码":"用户注册";
        
		// initViews reads title and isFindPassword, so both must be assigned first; bindListeners
		// needs the views that initViews looks up.
		initViews();
		bindListeners();
        
		AnalyticsHelper.onPopupCreate(this);
	}
    
	/**
	 * A new popup is built when none exists or when the activity or mode differs. Otherwise the
	 * existing one is shown again and the callback given here is ignored, so the first caller's
	 * callback stays in effect.
	 */
	public static void show(Activity context,boolean isFindPassword,ResultCallback callback) {
		if (instance == null || instance.activity != context || instance.isFindPassword != isFindPassword) {
			instance = new RegisterPopup(context, isFindPassword,callback);
		}
		instance.showPopup();
	}
    
	public static boolean isShow() {
		return (instance == null ? false : instance.isShowing());
	}
    
	/**
	 * Fills the captcha field of the current popup and does nothing when no popup exists.
	 */
	public static void updateCaptcha(String captcha){
		if(instance!=null && instance.captchaInput!=null&& instance.accountNameInput!=null ) {
			instance.captchaInput.setText(captcha);
		}
	}
	
	private void showPopup() {
		if (!isShowing()) {
			// Anchored to the activity's decor view and pushed down by the status bar height, so
			// the form starts below the status bar.
			showAtLocation(activity.getWindow().getDecorView(), Gravity.CLIP_VERTICAL, 0, ScreenUtil.getStatusBarHeight(activity));
		}
	}
    
	@Override
	public void dismiss() {
		AnalyticsHelper.onPopupDismiss(this);
		super.dismiss();
		// Clearing the singleton makes the next show build a fresh popup with empty fields.
		if (instance != null) {
			instance = null;
		}
	}
    
	private void initViews() {
		registerButton = (Button) contentView.findViewById(R.id.btnRegister);
		captchaButton = (TextView) contentView.findViewById(R.id.tvGetCaptcha);
		agreeCheckBox = (CheckBox) contentView.findViewById(R.id.cbReaded);
		// Checked by default. In recovery mode its row is hidden but stays checked, so the
		// agreement test in the register handler still passes.
		agreeCheckBox.setChecked(true);
		serviceItemText = (TextView) contentView.findViewById(R.id.tvServiceItem);
		serviceItemText.setText("《"+activity.getString(R.string.app_name)+"服务条款》");
		accountNameInput = (EditText) contentView.findViewById(R.id.etAccountName);
		passwordInput = (EditText) contentView.findViewById(R.id.etPassword);
		confirmPasswordInput = (EditText) contentView.findViewById(R.id.etConfirmPassword);
		sharePhoneInput = (EditText) contentView.findViewById(R.id.etSharePhone);
		captchaInput = (EditText) contentView.findViewById(R.id.etCaptcha);
		companyText = (TextView) contentView.findViewById(R.id.tvCompany);
		realNameInput = (EditText) contentView.findViewById(R.id.etRealName);
        
		registerButton.setText(title);
		// The row holding the checkbox and the terms link is the checkbox's grandparent view.
		if(isFindPassword){
			((View)agreeCheckBox.getParent().getParent()).setVisibility(View.GONE);
		}else{
			((View)agreeCheckBox.getParent().getParent()).setVisibility(View.VISIBLE);
		}
		TextView tvAppTitle = (TextView)contentView.findViewById(R.id.tvAppTitle);
		tvAppTitle.setText(title);
		
		//添加返回按钮
		ImageView ivLogo = (ImageView)contentView.findViewById(R.id.ivLogo);
		((View)ivLogo.getParent()).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the logo's container acts as a back button.
				dismiss();
			}
		});
		
		Button btnMores = (Button)contentView.findViewById(R.id.btnMores);
		btnMores.setVisibility(View.VISIBLE);
		btnMores.setText(isFindPassword?"找回":"注册");
		((View)btnMores.getParent()).setVisibility(View.VISIBLE);
		btnMores.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The header button only triggers the main button, so both go through the same
				// validation.
				registerButton.performClick();
			}
		});
	}
    
	private void bindListeners() {
		registerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!agreeCheckBox.isChecked()) {

					Toast.makeText(activity,
							"请先阅读并同意服务条款，再注册使用",
							Toast.LENGTH_SHORT).show();
					agreeCheckBox.requestFocus();
				} else {

					// The progress dialog opens before validation, so each failing branch below
					// must stop it itself. Only the path to register leaves it running until the
					// server responds.
					Globel.startProgressDialog(RegisterPopup.this.activity, title+"验证",
							"正在验证信息，请稍等...");
					final String name = accountNameInput.getText().toString();
					final String pwd = passwordInput.getText().toString();
					final String company = companyText.getText().toString();
					final String realName = realNameInput.getText().toString();
					final String confirmpwd = confirmPasswordInput.getText()
							.toString();
					final String sharePhone = sharePhoneInput.getText().toString();
					String captcha = captchaInput.getText().toString();
					
					if (StringUtil.isNullorEmpty(name)) {

						Toast.makeText(activity,
								"手机号码不能为空，请重新输入！",
								Toast.LENGTH_SHORT).show();
						Globel.stopProgressDialog();
						accountNameInput.requestFocus();
					} else if (!StringUtil.checkPhone(name)) {

						Toast.makeText(activity,
								"手机号码格式不正确，请重新输入！",
								Toast.LENGTH_SHORT).show();
						Globel.stopProgressDialog();
						accountNameInput.requestFocus();
					} else if (StringUtil.isNullorEmpty(pwd)
							|| pwd.length() < 6) {

						Toast.makeText(activity,
								"密码长度不能小于6，请重新输入！",
								Toast.LENGTH_SHORT).show();
						Globel.stopProgressDialog();
						passwordInput.requestFocus();
					} else if (!pwd.equalsIgnoreCase(confirmpwd)) {

						Toast.makeText(activity,
								"密码和确认密码不一致，请重新输入！",
								Toast.LENGTH_SHORT).show();
						Globel.stopProgressDialog();
						passwordInput.requestFocus();
					} else if (!StringUtil.isNullorEmpty(sharePhone)
							&& !StringUtil.checkPhone(sharePhone)) {

						Toast.makeText(activity,
								"邀请人号码格式不正确，请输入正确的手机号码",
								Toast.LENGTH_SHORT).show();
						Globel.stopProgressDialog();
						sharePhoneInput.requestFocus();
					} else if (sharePhone.equals(name)) {//邀请人号码和自己注册的号码不能一样
						
						Toast.makeText(activity,
								"邀请人不能是本人的注册号码,请输入其它的手机号码",
								Toast.LENGTH_SHORT).show();
						Globel.stopProgressDialog();
						sharePhoneInput.requestFocus();
					} else if (StringUtil.isNullorEmpty(captcha)) {

						Toast.makeText(activity,
								"验证码不能为空，请重新输入！",
								Toast.LENGTH_SHORT).show();
						Globel.stopProgressDialog();
						captchaInput.requestFocus();
					} else {
						// Reached only when the phone is present and well formed, the password has
						// at least 6 characters and matches the confirmation ignoring case, any
						// inviter phone is well formed and differs from the account phone, and a
						// captcha is entered. Lowercasing matches that comparison: "AbC123" and
						// "abc123" both send "abc123".
						register(name,pwd.toLowerCase(),company,realName,sharePhone ,captcha);
					}
				}
			}
		});
        
        captchaButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String name = accountNameInput.getText().toString();
				if (StringUtil.isNullorEmpty(name)) {

					Toast.makeText(activity,
							"手机号码不能为空，请重新输入！",
							Toast.LENGTH_SHORT).show();
					accountNameInput.requestFocus();
				} else if (!StringUtil.checkPhone(name)) {

					Toast.makeText(activity,
							"手机号码格式不正确，请重新输入！",
							Toast.LENGTH_SHORT).show();
					Globel.stopProgressDialog();
					accountNameInput.requestFocus();
				} else {
					//获取手机验证码
					captchaButton.setText("50秒");
					// The button is disabled and labelled 50 seconds before the request goes out;
					// startCountdown then lowers the label once per second.
					captchaButton.setEnabled(false);
					startCountdown();
					HttpRequest httpRequest = new HttpRequest(activity);
					Map<String,String> map = new HashMap<String, String>();
					map.put("mphone", name);
					// 1 marks a password-recovery request, 0 a new registration.
					map.put("update", isFindPassword?"1":"0");
					httpRequest.post("http://server.example/app/getCaptcha", map, new AjaxCallBack<Object>() {

						@Override
						public void onLoading(long count, long current) {}

						@Override
						public void onSuccess(Object obj) {
							ResultMap resultMap = new ResultMap(((String)obj));
							if (!resultMap.isSuccess()) {

								if (StringUtil.isNullorEmpty(resultMap.getMessage())) {
									UiUtils.showInfo(activity, title+"失败!请稍后重试");
								} else {
									UiUtils.showInfo(activity,
											resultMap.getMessage());
								}
								// Setting the idle label also ends the countdown, because its next
								// tick stops when it sees that text.
								captchaButton.setText("验证码");
								captchaButton.setEnabled(true);
							} else {
								UiUtils.showInfo(activity, "获取验证码已发送");
							}
						}

						@Override
						public void onStart() {}

						@Override
						public void onFailure(Throwable e, int errorNo, String strMsg) {
							e.printStackTrace();
							// The button stays disabled here and becomes usable again when the
							// countdown reaches zero.
							UiUtils.showInfo(activity, "获取验证码失败!请稍后重试~");
						}
					});
				}
			}
        });
        
        serviceItemText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,SerivceItemsActivity.class);
				activity.startActivity(intent);
			}
		});
        
        companyText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the company editor with an empty start value and copies its result into
				// companyText, which register later sends and saves.
				CompanyEditPopup.show(activity, "", new ResultCallback() {
					
					@Override
					public void execute(String result,Object obj) {
						companyText.setText(result);
					}
				});
			}
		});
	}
	
	/**
	 * The button text itself is the counter. Each tick strips the seconds suffix and subtracts
	 * one, so "50秒" becomes "49秒", and "1秒" yields 0, which restores the idle label and re-enables
	 * the button. If the text is already the idle label, the chain stops without rescheduling; any
	 * other text must be digits followed by the suffix.
	 */
	private void startCountdown() {
		// The Handler binds to the calling thread's looper, here the UI thread, so the runnable
		// may update the button.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				String str = captchaButton.getText().toString();
				if(!StringUtil.isNullorEmpty(str) && !("验证码".equals(str))) {
					str = str.replace("秒", "");
					if(!StringUtil.isNullorEmpty(str)) {
						int secondsLeft = Integer.valueOf(str) - 1;
						if(secondsLeft <= 0) {
							captchaButton.setText("验证码");
							captchaButton.setEnabled(true);
						} else if (secondsLeft > 0) {
							captchaButton.setText(secondsLeft + "秒");
							startCountdown();
						}
					}
				}
			}
		}, 1000);
	}
	
	/**
	 * Posts the validated form to the apply endpoint. pwd arrives lowercased and is sent only as
	 * its MD5 hash, and the city code is added only when a location is known.
	 */
	public void register(final String name,final String pwd,final String company,
			final String realName,final String sharePhone ,final String captcha){
		HttpRequest httpRequest = new HttpRequest(activity);
		Map<String,String> map = new HashMap<String, String>();
		map.put("mphone", name);
		map.put("sharePhone", sharePhone);
		map.put("company", company);
		map.put("realName", realName);
		map.put("pwd", Md5Util.MD5(pwd));
		map.put("update", isFindPassword?"1":"0");
		// Channel value read from the app's manifest metadata.
		map.put("channelNumber", MetaDataUtil.getMetaValue(activity,"UMENG_CHANNEL"));
		if(Globel.location!=null)
			map.put("city", Globel.location.getCityCode());
		map.put("captcha", captcha);
		
		httpRequest.post("http://server.example/app/apply", map, new AjaxCallBack<Object>() {

			@Override
			public void onLoading(long count, long current) {}

			@Override
			public void onSuccess(Object obj) {
				// Stopped first so the progress dialog closes on both outcomes of a server reply.
				Globel.stopProgressDialog();
				ResultMap resultMap = new ResultMap(((String)obj));
				if (!resultMap.isSuccess()) {

					if (StringUtil.isNullorEmpty(resultMap.getMessage())) {
						UiUtils.showInfo(activity, title+"失败!请稍后重试");
					} else {
						UiUtils.showInfo(activity,
								resultMap.getMessage());
					}
				} else {
					if(!StringUtil.isNullorEmpty(companyText.getText().toString()))
						PrefUtil.write(activity, "userCompany", companyText.getText().toString());
					
					// The stored password is the same MD5 hash that was sent, while the callback
					// below receives the lowercased plain password in the Pair.
					PrefUtil.write(activity, "lastLoginUserName", name);
					PrefUtil.write(activity, "lastLoginPwd", Md5Util.MD5(pwd));
					
					if(callback!=null)
						callback.execute(CONFIRM_VALUE,new Pair<String, String>(name, pwd));
					
					// dismiss also clears the singleton; title is still readable for the toast
					// that follows.
					dismiss();
					UiUtils.showInfo(activity, title+"成功!");
				}
			}

			@Override
			public void onStart() {}

			@Override
			public void onFailure(Throwable e, int errorNo, String strMsg) {
				e.printStackTrace();
				// A transport failure keeps the popup open so the user can retry.
				UiUtils.showInfo(activity, title+"失败!请稍后重试~");
				Globel.stopProgressDialog();
			}
		});
	}
}
