/*
 * Shows a full-screen login popup and runs both manual logins and logins from stored credentials
 * against the same Login endpoint. The static show method keeps one popup in a static field that
 * dismiss clears, so the next show builds a fresh one. Manual login checks the fields, hashes the
 * password with MD5 and posts it with push identifiers. Automatic login reposts the hash saved by
 * the last accepted manual login. Both paths hand the response to handleLoginResult, which fills
 * shared Globel state and the local database before the caller's callback runs.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.entity.CommonTemplate;
import com.syvobex.express.entity.Courier;
import com.syvobex.express.entity.IVRTemplate;
import com.syvobex.express.entity.Product;
import com.syvobex.express.entity.Viplevel;
import com.syvobex.express.push.MetaDataUtil;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.Md5Util;
import com.syvobex.express.util.PrefUtil;
import com.syvobex.express.util.ResultMap;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.http.AjaxCallBack;

public class LoginPopup extends PopupWindow {

	private static final String TAG = "LoginPopup";
	/**
	 * Key passed to the callback after a manual login is accepted; automatic login passes null
	 * instead.
	 */
	public static final String RESULT_OK = "1";

	private LinearLayout registerLayout;
	private LinearLayout cancelLayout;
	private TextView findPasswordView;
	private Button loginButton;
	private EditText accountEdit;
	private EditText passwordEdit;

	private View contentView;
	private Activity activity;
	ResultCallback callback;
	/**
	 * Shared popup, set by show and reset to null by dismiss.
	 */
	private static LoginPopup instance = null;

	public static void show(Activity context, ResultCallback callback) {
		// A new popup is built when none exists or the stored one belongs to another activity,
		// since its views were inflated from that activity. Otherwise the existing popup is reused
		// and keeps the callback it was built with.
		if (instance == null || instance.activity != context) {
			instance = new LoginPopup(context, callback);
		}
		instance.showPopup();
	}

	private void showPopup() {
		// Avoids calling showAtLocation again on a window that is already visible.
		if (!isShowing()) {
			// Anchors on the decor view and offsets by the status bar height, so the popup starts
			// below the status bar.
			this.showAtLocation(activity.getWindow().getDecorView(), Gravity.CLIP_VERTICAL, 0, ScreenUtil.getStatusBarHeight(activity));
		}
	}

	@Override
	public void dismiss() {
		AnalyticsHelper.onPopupDismiss(this);
		super.dismiss();
		// Clearing the static reference makes the next show create a new popup instead of reusing
		// a dismissed one.
		if (instance != null) {
			instance = null;
		}
	}

	@SuppressWarnings("deprecation")
	private LoginPopup(Activity context, ResultCallback callback) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.view_login, null);
		setContentView(contentView);
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		// Older Android versions need a non-null background before a PopupWindow reacts to outside
		// touches and the back key.
		setBackgroundDrawable(new BitmapDrawable());
		activity = context;
		this.callback = callback;
		// Views must be looked up before listeners are bound, because bindListeners uses the
		// fields that initViews fills.
		initViews();
		bindListeners();

		AnalyticsHelper.onPopupCreate(this);
	}

	private void initViews() {
		registerLayout = (LinearLayout) contentView.findViewById(R.id.llRegister);
		cancelLayout = (LinearLayout) contentView.findViewById(R.id.llCancel);
		findPasswordView = (TextView) contentView.findViewById(R.id.tvFindPassword);
		loginButton = (Button) contentView.findViewById(R.id.btnLogin);
		accountEdit = (EditText) contentView.findViewById(R.id.etAccountName);
		passwordEdit = (EditText) contentView.findViewById(R.id.etPassword);
		// Prefills the account with the name saved after the last accepted manual login, or leaves
		// it empty on first use.
		String lastUserName = PrefUtil.read(activity,"lastLoginUserName", "");
		accountEdit.setText(lastUserName);
		((TextView) contentView.findViewById(R.id.tvAppTitle)).setText("登陆");
		ImageView ivLogo = (ImageView) contentView.findViewById(R.id.ivLogo);
		((View)ivLogo.getParent()).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();    //关闭弹窗
			}
		});
	}

	private void bindListeners() {
		loginButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String name = accountEdit.getText().toString();
				String pwd = passwordEdit.getText().toString();
				// Checks run in order: empty account, then empty password, then phone format. The
				// first failure shows a toast, stops any progress dialog and focuses that field.
				// Only input that passes all three reaches manualLogin.
				if (StringUtil.isNullorEmpty(name)) {
					Toast.makeText(activity, "手机号码不能为空，请重新输入！",
							Toast.LENGTH_SHORT).show();
					Globel.stopProgressDialog();
					accountEdit.requestFocus();
				} else if (StringUtil.isNullorEmpty(pwd)) {
					Toast.makeText(activity, "密码不能为空，请重新输入！",
							Toast.LENGTH_SHORT).show();
					Globel.stopProgressDialog();
					passwordEdit.requestFocus();
				} else if (!StringUtil.checkPhone(name)) {
					Toast.makeText(activity, "手机号码格式不正确，请重新输入！",
							Toast.LENGTH_SHORT).show();
					Globel.stopProgressDialog();
					accountEdit.requestFocus();
				} else {
					// The password is lowercased before hashing, so on this path "AbC" and "abc"
					// produce the same hash.
					manualLogin(name, pwd.toLowerCase());
				}
			}
		});
		registerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens registration. On a confirm result, the returned pair (account, password)
				// is copied into the fields and sent straight to manualLogin, without the checks
				// and lowercasing above.
				RegisterPopup.show(activity, false, new ResultCallback() {
					@Override
					public void execute(String key, Object value) {
						if(RegisterPopup.CONFIRM_VALUE.equals(key)){
							Pair<String, String> pair = (Pair<String, String>)value;
							accountEdit.setText(pair.first);
							passwordEdit.setText(pair.second);
							manualLogin(pair.first, pair.second);
						}
					}
				});
			}
		});
		findPasswordView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the same popup in password-recovery mode with a callback that ignores
				// results, then closes this popup.
				RegisterPopup.show(activity, true, new ResultCallback() {
					@Override
					public void execute(String key, Object value) {
					}
				});
				dismiss();
			}
		});
		cancelLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * 手动登陆
	 * @param name
	 * @param pwd
	 */
	public void manualLogin(final String name, final String pwd) {
		// The progress dialog started here is stopped in both onSuccess and onFailure.
		Globel.startProgressDialog(activity, "登陆验证", "正在验证用户信息，请稍等...");
		HttpRequest httpRequest = new HttpRequest(activity);
		Map<String, String> map = new HashMap<String, String>();
		map.put("mphone", name);
		// Only the MD5 hash of the password is sent, and the same hash is stored later for
		// automatic login.
		map.put("pwd", Md5Util.MD5(pwd));
		map.put("channelID", MetaDataUtil.getPushChannelId(activity));
		map.put("pushUid", MetaDataUtil.getPushUserId(activity));
		httpRequest.post("https://api.example/app/Login", map, new AjaxCallBack<Object>() {
			@Override
			public void onLoading(long count, long current) {
			}

			@Override
			public void onSuccess(Object obj) {
				Globel.stopProgressDialog();
				try {
					Globel.log("manualLogin obj=>" + obj);
					// Any exception while parsing or handling the response, including a body that
					// is not a String, ends in the generic failure message.
					ResultMap resultMap = new ResultMap((String) obj);
					if(handleLoginResult(activity, resultMap, true)){
						// Credentials are written only after handleLoginResult accepts the
						// response, so a failed attempt leaves the earlier stored login in place.
						PrefUtil.write(activity ,"lastLoginUserName", name);
						PrefUtil.write(activity,"lastLoginPwd", Md5Util.MD5(pwd));
						if (callback != null) {
							callback.execute(RESULT_OK, null);
						}
						// Shows the bind popup after the callback when the courier's bind type is
						// 0 and the force-auth flag set in handleLoginResult is true.
						if (Globel.courier.getBindtype() == 0 && Globel.forceAuth) {
							BindPopup.show(activity, null);
						}
						Globel.log("manualLogin ok=>ok");
						dismiss();
					}
				} catch (Exception e) {
					Globel.log("manualLogin e=>" + e.getMessage());
					UiUtils.showInfo(activity, "登陆失败!请检查登录账号和密码是否正确");
				}
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFailure(Throwable e, int errorNo, String strMsg) {
				Globel.log("manualLogin onFailure=>" + e.getMessage());
				e.printStackTrace();
				UiUtils.showInfo(activity, "登陆失败!请稍后重试~");
				Globel.stopProgressDialog();
			}
		});
	}

	/**
	 * 自动登陆
	 * @param context
	 * @param callback
	 */
	public static void login(final Context context, final ResultCallback callback) {
		// Reads the account and hashed password written by an accepted manualLogin. If either is
		// missing, it returns with no request and no callback.
		final String name = PrefUtil.read(context ,"lastLoginUserName", "");
		final String pwd = PrefUtil.read(context,"lastLoginPwd", "");
		if (StringUtil.isNullorEmpty(name) || StringUtil.isNullorEmpty(pwd)) {
			return;
		}
		HttpRequest httpRequest = new HttpRequest(context);
		Map<String, String> map = new HashMap<String, String>();
		map.put("mphone", name);
		// The stored value is already hashed, so it is sent as it is.
		map.put("pwd", pwd);
		map.put("channelID", MetaDataUtil.getPushChannelId(context));
		map.put("pushUid", MetaDataUtil.getPushUserId(context));
		httpRequest.post("https://api.example/app/Login", map, new AjaxCallBack<Object>() {
			@Override
			public void onLoading(long count, long current) {}

			@Override
			public void onSuccess(Object obj) {
				try {
					ResultMap resultMap = new ResultMap((String) obj);
					// Passes false so that no failure messages appear during a background login.
					if(handleLoginResult(context, resultMap, false)){
						if (Globel.courier.getBindtype() == 0 && Globel.forceAuth) {
							// The cast needs the context to be an Activity whenever the bind popup
							// has to be shown.
							BindPopup.show((Activity)context, null);
						}
						if (callback != null) {
							// Runs only on an accepted response, with a null key rather than the
							// manual path's RESULT_OK.
							callback.execute(null, null);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onStart() {}

			@Override
			public void onFailure(Throwable e, int errorNo, String strMsg) {
				e.printStackTrace();
				// On a network failure the whole login is posted again after 500 ms. This repeats
				// for as long as requests keep failing. The Handler is tied to the looper of the
				// thread running this callback.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						login(context, callback);
					}
				}, 500);
			}
		});
	}

	/**
	 * Returns true only when the server reports success and the "user" object parses. A true
	 * result also means Globel fields and the local database have been refreshed. isShowTip
	 * decides whether failures are shown to the user.
	 */
	private static boolean handleLoginResult(Context context, ResultMap resultMap, boolean isShowTip){
		boolean success;
		if (!resultMap.isSuccess()) {    //登陆验证失败
			Globel.log("dealData isSuccess=>" + resultMap.isSuccess());
			if (isShowTip) {
				// Falls back to a fixed message when the server sends none.
				if (StringUtil.isNullorEmpty(resultMap.getMessage())) {
					UiUtils.showInfo(context, "登陆失败!请检查账号、密码是否正确");
				} else {
					UiUtils.showInfo(context, resultMap.getMessage());
				}
			}
			success = false;
		} else {        //登陆验证成功
			Globel.courier = (Courier) resultMap.get("user", Courier.class);
			Globel.log("dealData user=>" + JsonUtil.bean2json(Globel.courier));
			if (Globel.courier == null) {
				if (isShowTip) {
					UiUtils.showInfo(context, "登陆失败!请检查账号、密码是否正确");
				}
				success = false;
			} else {
				FinalDb db = DbHelper.instance(context);
				Globel.courier.viplevel = (Viplevel) resultMap.get("vip", Viplevel.class);
				// Inserts the courier on its first login and updates it on later ones, keyed by
				// its sid.
				if (db.findById(Globel.courier.getSid(), Courier.class) == null) {
					db.save(Globel.courier);
				} else {
					db.update(Globel.courier);
				}
				String timesStr = resultMap.get("times");
				// Time options are replaced only when the server sends a non-empty comma list;
				// otherwise the earlier values stay.
				if (timesStr != null && !"".equals(timesStr)) {
					Globel.timeOptions = timesStr.split(",");
				}
				Globel.loginToken = resultMap.get("token");
				PrefUtil.write(context, "c_isForceAuth2", resultMap.get("isForceAuth"));
				// Force-auth is true only for the exact string "1"; the raw value is also saved to
				// preferences.
				Globel.forceAuth = ("1".equals(resultMap.get("isForceAuth")));
				Globel.freeCashLimit = resultMap.get("freeCashLimit");
				PrefUtil.write(context, "c_freeCashLimit", Globel.freeCashLimit);
				if (resultMap.get("companies") != null) {
					PrefUtil.write(context,"c_companies", resultMap.get("companies"));
				}
				// Stored common templates are cleared once here, before the four template lists
				// below are saved, so templates from earlier logins do not pile up.
				db.deleteAll(CommonTemplate.class);
				Type type = null;
				// Each template list is parsed in its own try block, so a bad list stops only that
				// list. For example, a send type of "x" throws after that template was already
				// saved, and the templates after it in the same list are skipped.
				try {
					type = new TypeToken<ArrayList<CommonTemplate>>() {}.getType();
					List<CommonTemplate> commonTemplates = resultMap.getSubList("ivrTemplate", type);
					List<IVRTemplate> tempList = new ArrayList<IVRTemplate>();
					if (commonTemplates != null) {
						for (CommonTemplate temp : commonTemplates) {
							// Templates without params are skipped and not saved.
							if (temp.getParams() == null) {
							} else {
								db.save(temp);
								// Params are split on commas. For example, "a,b" gives two names
								// and a matching value array holding two nulls.
								String[] arr = temp.getParams().split(",");
								IVRTemplate tE = new IVRTemplate(temp.getSid(),
										temp.getTextHeader(),
										temp.getTextContent(),
										arr,
										new String[arr.length],
										Integer.parseInt(temp.getSendType()));
								tempList.add(tE);
							}
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					// Reuses the CommonTemplate list type built in the first block.
					List<CommonTemplate> commonTemplates = resultMap.getSubList("smsTemplate", type);
					List<IVRTemplate> tempList = new ArrayList<IVRTemplate>();
					if (commonTemplates != null) {
						for (CommonTemplate temp : commonTemplates) {
							if (temp.getParams() == null) {
							} else {
								db.save(temp);
								String[] arr = temp.getParams().split(",");
								IVRTemplate tE = new IVRTemplate(temp.getSid(),
										temp.getTextHeader(),
										temp.getTextContent(),
										arr,
										new String[arr.length],
										Integer.parseInt(temp.getSendType()));
								tempList.add(tE);
							}
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					List<CommonTemplate> commonTemplates = resultMap.getSubList("failsmsTemplate", type);
					List<IVRTemplate> tempList = new ArrayList<IVRTemplate>();
					if (commonTemplates != null) {
						for (CommonTemplate temp : commonTemplates) {
							if (temp.getParams() == null) {
							} else {
								db.save(temp);
								String[] arr = temp.getParams().split(",");
								IVRTemplate tE = new IVRTemplate(temp.getSid(),
										temp.getTextHeader(),
										temp.getTextContent(),
										arr,
										new String[arr.length],
										Integer.parseInt(temp.getSendType()));
								tempList.add(tE);
							}
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					List<CommonTemplate> commonTemplates = resultMap.getSubList("despoitsmsTemplate", type);
					List<IVRTemplate> tempList = new ArrayList<IVRTemplate>();
					if (commonTemplates != null) {
						for (CommonTemplate temp : commonTemplates) {
							if (temp.getParams() == null) {
							} else {
								db.save(temp);
								String[] arr = temp.getParams().split(",");
								IVRTemplate tE = new IVRTemplate(temp.getSid(),
										temp.getTextHeader(),
										temp.getTextContent(),
										arr,
										new String[arr.length],
										Integer.parseInt(temp.getSendType()));
								tempList.add(tE);
							}
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				Globel.eventInfo = resultMap.get("eventInfo");
				type = new TypeToken<ArrayList<Product>>() {}.getType();
				// Globel.products takes whatever list is returned. The stored product rows are
				// replaced only when that list is non-null and are kept otherwise.
				Globel.products = resultMap.getSubList("productList", type);
				if (Globel.products != null) {
					db.deleteAll(Product.class);
					for (Product product : Globel.products) {
						db.save(product);
					}
				}
				// The connection status is set to 1 only after all the state above has been
				// updated.
				Globel.setConnectStatus(1); //设置网络链接状态
				success = true;
			}
		}
		return success;
	}
}
