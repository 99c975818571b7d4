/*
 * Application subclass that prepares app-wide state at startup: when the stored version code
 * differs from the installed one it clears cached courier and template rows, then loads
 * voice-message and mark templates, where database rows replace built-in defaults, reads settings
 * from preferences, and starts periodic location updates. Most of this state lives in static
 * fields so screens can read it through the class, and onTerminate resets most of them. It also
 * holds a connection status whose changes are pushed to registered listeners, one shared loading
 * dialog, and a list of activities that exit() finishes before ending the process.
 */
package com.syvobex.express.common;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.control.UiHelper;
import com.syvobex.express.entity.CommonTemplate;
import com.syvobex.express.entity.Courier;
import com.syvobex.express.entity.IVRTemplate;
import com.syvobex.express.entity.MarkTemplate;
import com.syvobex.express.entity.PhoneNumGroup;
import com.syvobex.express.entity.Product;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.FileUtils;
import com.syvobex.express.util.PrefUtil;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.StringUtil;
import com.baidu.frontia.FrontiaApplication;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class Globel extends FrontiaApplication {

	ServiceHolder holder;

	/**
	 * Latest fix delivered by LocationReceiver; null until the first callback arrives.
	 */
	public static BDLocation location;
	public static Courier courier;
	/**
	 * Filled by initTemplates; the same applies to the notify, feedback and pickup lists below.
	 */
	public static List<IVRTemplate> ivrTemplates;
	public static List<IVRTemplate> ivrNotifyTemplates;
	public static List<IVRTemplate> ivrFeedbackTemplates;
	public static List<IVRTemplate> ivrPickupTemplates;
	public static List<MarkTemplate> markTemplates; // 标记模版
	public static List<Product> products; // 产品类型

	public static String eventInfo;
	public static Application application;
	public static List<PhoneNumGroup> phoneNumGroups;

	public static String loginToken;
	/**
	 * Overwritten in onCreate from the stored preference, which is read with this value as its
	 * default.
	 */
	public static int responseType = 2; // 键盘通响应类型
	/**
	 * Replaced in initTemplates by the comma-separated c_companies preference when that is not
	 * empty.
	 */
	public static String[] companyNames = { "顺丰速递", "圆通快递", "邮政EMS速递", "申通快递",
			"宅急送", "中通快递", "韵达快递", "天天快递", "汇通快递", "中诚快递", "中铁快运", "优速快递",
			"安能物流", "快捷快递", "新邦物流", "天地华宇", "速尔快递", "国通快递", "增益速递", "全峰快递",
			"龙邦速运" };
	/**
	 * Recomputed in initTemplates: true when the c_isForceAuth2 preference is "1", which is also
	 * its default.
	 */
	public static boolean forceAuth = true; // 是否强制认证
	public static String freeCashLimit = "";
	public static String[] timeOptions = { "立即", "10分钟内", "20分钟内", "30分钟内",
			"1小时内", "2小时内", "其它时间" };

	/**
	 * -1 means no status has been set yet; every other value comes from setConnectStatus.
	 */
	private static int connectStatus = -1;// -1=初始化
	/**
	 * add does not check for duplicates, so a listener registered twice is called twice per
	 * change; remove takes out one occurrence.
	 */
	private static List<ConnectListener> connectListeners = new ArrayList<ConnectListener>();

	private LocationClient locationClient;
	private LocationReceiver locationReceiver;

	public interface ConnectListener {
		void update(int status);
	}

	public static void addConnectListener(ConnectListener connectListener) {
		connectListeners.add(connectListener);
	}

	public static void removeConnectListener(ConnectListener connectListener) {
		connectListeners.remove(connectListener);
	}

	/**
	 * Stores the status first, then calls each listener in registration order, skipping null
	 * entries; the loop walks the list directly, so a listener must not add or remove listeners
	 * from inside update.
	 */
	public static void setConnectStatus(int status) {
		connectStatus = status;
		for (ConnectListener connectListener : connectListeners) {
			if (connectListener != null) {
				connectListener.update(connectStatus);
			}
		}
	}

	public static int getConnectStatus() {
		return connectStatus;
	}

	/**
	 * Steps run in a fixed order: version check and table wipe, template loading, preference
	 * restore, then location start.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		AppInitializer.getInstance().init(this);
		application = this;
		UiHelper.setApplication(this);
		// Converted to a string to compare with the stored preference; the default "-1" means a
		// first run always counts as a version change.
		String ver = ScreenUtil.getVersionCode(this) + "";
		if (!PrefUtil.read(this, "client_version", "-1").equals(ver)) {
			// Clearing CommonTemplate rows here means initTemplates, called next, finds no rows
			// and keeps its built-in defaults.
			DbHelper.instance(this).deleteAll(Courier.class);
			DbHelper.instance(this).deleteAll(CommonTemplate.class);
			// Written only after the deletes, so a later start with the same version skips the
			// wipe.
			PrefUtil.write(this, "client_version", ver);
		}
		initTemplates();
		responseType = PrefUtil.read(this, ApiUrls.responseTypeKey,
				responseType);

		// 启动定位
		locationClient = new LocationClient(this);
		locationReceiver = new LocationReceiver();
		// The listener is registered and options set before start so the first fix is delivered
		// with these settings.
		locationClient.registerLocationListener(locationReceiver);
		configureLocation();
		if (!locationClient.isStarted()) {
			locationClient.start();
		}
	}

	/**
	 * Android does not call onTerminate on production devices, so this reset is not something the
	 * rest of the code can rely on.
	 */
	@Override
	public void onTerminate() {
		location = null;
		courier = null;
		ivrTemplates = null;
		ivrNotifyTemplates = null;
		ivrFeedbackTemplates = null;
		ivrPickupTemplates = null;
		markTemplates = null;
		products = null;

		eventInfo = null;
		application = null;
		phoneNumGroups = null;
		loginToken = null;
		companyNames = null;
		connectStatus = -1;
		connectListeners = null;

		super.onTerminate();
	}

	/**
	 * Builds built-in defaults first, then replaces each category with database rows of its
	 * template type when any exist.
	 */
	private void initTemplates() {
		FinalDb db = DbHelper.instance(getApplicationContext());

		ivrTemplates = new ArrayList<IVRTemplate>();
		// Arguments are id, header, text with placeholders in braces, parameter names, an equally
		// long array of values, and an int that sits in the slot where the database path below
		// passes the parsed send type.
		ivrTemplates
				.add(new IVRTemplate(
						"30",
						"",
						"您好，我是{company2}快递员{courier}，您的快递已送达{place}，请您{time}取件。",
						new String[] { "place", "company2", "courier", "time" },
						new String[] { "", "", "", "" }, 2));
		ivrTemplates
				.add(new IVRTemplate(
						"31",
						"",
						"您好，我是{company2}快递员{courier}，正在{place}为您送派件，预计{time}送达您的手中",
						new String[] { "place", "company2", "courier", "time" },
						new String[] { "", "", "", "" }, 1));

		ivrNotifyTemplates = new ArrayList<IVRTemplate>();
		ivrNotifyTemplates
				.add(new IVRTemplate(
						"34115",
						"",
						"您的快件已送达{place},请尽快自取,{company}快递员{courier}",
						new String[] { "place", "company", "courier" },
						new String[] { "", "", "" }, 2));
		ivrNotifyTemplates
				.add(new IVRTemplate(
						"46682",
						"",
						"您的快递编号为{number},已送达{place}，请{time}取件,{company}快递员{courier}",
						new String[] { "number", "place", "time", "company",
								"courier" }, new String[] { "", "", "", "", "" },
						2));
		ivrNotifyTemplates
				.add(new IVRTemplate(
						"46684",
						"",
						"您的快递已送达{place}，请在{time}取件,{company}快递员{courier}",
						new String[] { "place", "time", "company", "courier" },
						new String[] { "", "", "", "" }, 2));

		ivrFeedbackTemplates = new ArrayList<IVRTemplate>();
		ivrFeedbackTemplates.add(new IVRTemplate("27117", "",
				"您的快件已送达{place}，因您未反馈速回电联系,{company},快递员{courier}{phone}",
				new String[] { "place", "company", "courier", "phone" },
				new String[] { "", "", "", "", "" }, 1));
		ivrFeedbackTemplates.add(new IVRTemplate("27118", "",
				"您的快件已送达{place}，请您在{time}取件,{company},快递员{courier}{phone}",
				new String[] { "place", "time", "company", "courier", "phone" },
				new String[] { "", "", "", "", "" }, 2));

		ivrPickupTemplates = new ArrayList<IVRTemplate>();
		ivrPickupTemplates.add(new IVRTemplate("30133", "",
				"您的快件已送达{place},请尽快自取,{company}快递员{courier}", new String[] {
						"place", "company", "courier" }, new String[] { "", "",
						"" }, 3));

		forceAuth = "1".equals(PrefUtil.read(getApplicationContext(),
				"c_isForceAuth2", "1"));
		freeCashLimit = PrefUtil.read(getApplicationContext(), "c_freeCashLimit",
				"");

		String companies = PrefUtil.read(getApplicationContext(),
				"c_companies", "");
		// When the preference is empty the default list stays; for example "A,B" gives two names.
		if (!StringUtil.isNullorEmpty(companies)) {
			companyNames = companies.split(",");
		}

		// Ids 1 to 6 name the reasons a parcel was not delivered, and -1 marks it delivered, each
		// with its own icon.
		markTemplates = new ArrayList<MarkTemplate>();
		markTemplates.add(new MarkTemplate("1", "未送达", R.drawable.drd_no_send));
		markTemplates.add(new MarkTemplate("2", "送达传达室",
				R.drawable.drd_to_lodge));
		markTemplates.add(new MarkTemplate("3", "工作日发送",
				R.drawable.drd_workday_send));
		markTemplates.add(new MarkTemplate("4", "周末再送",
				R.drawable.drd_weekend_send));
		markTemplates.add(new MarkTemplate("5", "晚上再送",
				R.drawable.drd_night_send));
		markTemplates.add(new MarkTemplate("6", "家里没人",
				R.drawable.drd_nobody_inhome));
		markTemplates.add(new MarkTemplate("-1", "已送达", R.drawable.drd_send));

		// All four queries share one try block, so an exception in one, such as a non-numeric send
		// type reaching parseInt, stops every later category from loading; the list being filled
		// has already been cleared and keeps only the rows added before the failure, while later
		// lists keep their defaults.
		try {
			// Each category matches two type codes, ordered by sid; the pickup query matches only
			// '3'.
			List<CommonTemplate> list = db
					.findAllByWhere(
							CommonTemplate.class,
							"tempalteType='0' or tempalteType='00'",
							" sid ");
			if (list != null && list.size() > 0) {
				// Cleared only when rows exist, so an empty table leaves the built-in defaults in
				// place.
				ivrTemplates.clear();
				for (CommonTemplate temp : list) {
					// Parameter names come from a comma-separated string; the value array has the
					// same length but holds nulls, not the empty strings the defaults use, so
					// "place,time" gives two names and two null values.
					String[] arr = temp.getParams().split(",");
					ivrTemplates.add(new IVRTemplate(temp.getSid(),
							temp.getTextHeader(), temp.getTextContent(), arr,
							new String[arr.length], Integer.parseInt(temp
									.getSendType())));
				}
			}

			list = db.findAllByWhere(CommonTemplate.class,
					"tempalteType='1' or tempalteType='11'", " sid ");
			if (list != null && list.size() > 0) {
				ivrNotifyTemplates.clear();
				for (CommonTemplate temp : list) {
					String[] arr = temp.getParams().split(",");
					ivrNotifyTemplates.add(new IVRTemplate(temp.getSid(), temp
							.getTextHeader(), temp.getTextContent(), arr,
							new String[arr.length], Integer.parseInt(temp
									.getSendType())));
				}
			}

			list = db.findAllByWhere(CommonTemplate.class,
					"tempalteType='2' or tempalteType='22'", " sid ");
			if (list != null && list.size() > 0) {
				ivrFeedbackTemplates.clear();
				for (CommonTemplate temp : list) {
					String[] arr = temp.getParams().split(",");
					ivrFeedbackTemplates.add(new IVRTemplate(temp.getSid(),
							temp.getTextHeader(), temp.getTextContent(), arr,
							new String[arr.length], Integer.parseInt(temp
									.getSendType())));
				}
			}

			list = db.findAllByWhere(CommonTemplate.class,
					"tempalteType='3'", " sid ");
			if (list != null && list.size() > 0) {
				ivrPickupTemplates.clear();
				for (CommonTemplate temp : list) {
					String[] arr = temp.getParams().split(",");
					ivrPickupTemplates.add(new IVRTemplate(temp.getSid(),
							temp.getTextHeader(), temp.getTextContent(), arr,
							new String[arr.length], Integer.parseInt(temp
									.getSendType())));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Kept in its own try so a failure here does not affect the templates; on failure products
		// keeps its previous value, null on first start.
		try {
			products = db.findAll(Product.class, " id ");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开启进度提示框
	 * 
	 * @param context
	 * @param title
	 * @param msg
	 */
	static Dialog progressDialog = null;

	public static void startProgressDialog(Context context, String title,
			String msg) {
		// A Dialog's context is a wrapper around the one it was built with, so its base context is
		// compared with the caller's; a dialog made for another context is replaced with a new
		// one.
		if (progressDialog == null || ((ContextWrapper) progressDialog.getContext()).getBaseContext() != context) {
			progressDialog = createLoadingDialog(context, msg);
		}
		progressDialog.show();
	}

	/**
	 * 结束进度提示框
	 */
	public static void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Cleared after dismissing so the next start always builds a fresh dialog.
			progressDialog = null;
		}
	}

	/**
	 * 加载动画
	 * 
	 * @param context
	 * @param msg
	 * @return
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
		ImageView loadingImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
		// 加载动画
		Animation loadingAnimation = AnimationUtils.loadAnimation(
				context, R.anim.loading_animation);
		// 使用ImageView显示动画
		loadingImage.startAnimation(loadingAnimation);
		tipTextView.setText(msg);// 设置加载信息

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog

		// With cancel disabled, only stopProgressDialog closes the dialog.
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;

	}
	/**
	 * The body is empty, so calls produce no output.
	 */
	public static void log(String log) {
	}

	/**
	 * Compares the version name stored in conf.dat under the database path with the installed one;
	 * a missing or empty file just records it, and a different value deletes the database file and
	 * then records the new name, so "1.0" stored against "1.1" installed removes the database.
	 */
	private void checkVersionFile() {
		String ver = readFile(FileUtils.getDBPath() + "/conf.dat");
		String ver2 = ScreenUtil.getVersionName(this);
		if (ver == null || "".equals(ver)) {

			writeFile(FileUtils.getDBPath() + "/conf.dat", ver2);
		} else {
			if (!ver.equals(ver2)) {

				File dbFile = new File(FileUtils.getDBPath() + "/"
						+ DbHelper.dbFileName);
				if (dbFile.exists()) {

					dbFile.delete();
				}
				writeFile(FileUtils.getDBPath() + "/conf.dat", ver2);
			}
		}
	}

	/**
	 * Returns the first line decoded as GBK, or an empty string when the file is missing, empty or
	 * cannot be read.
	 */
	private String readFile(String filePath) {
		String ln = "";
		File f = new File(filePath);
		if (f.exists()) {
			try {
				FileInputStream fi = new FileInputStream(f);
				InputStreamReader isr = new InputStreamReader(fi, "GBk");
				BufferedReader br = new BufferedReader(isr);
				String lns = br.readLine();
				if (lns != null) {
					ln = lns;
				}
			} catch (Exception efi) {
				efi.printStackTrace();
			}
		}
		return ln;
	}

	private void writeFile(String filePath, String data) {

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(filePath));
			out.write(data.getBytes());
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}

		}
	}

	/**
	 * Activities registered through addActivity; nothing in this class removes them.
	 */
	private List<Activity> activities = new LinkedList<Activity>();

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * Asks every registered activity to finish in registration order, then ends the process.
	 */
	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		System.exit(0);
	}

	private void configureLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 设置定位模式
		// Coordinates are requested in the GCJ-02 system, and addresses are requested so each fix
		// carries address fields.
		option.setCoorType("gcj02");
		option.setScanSpan(600000); // 每隔10分钟定位一次
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(false);
		locationClient.setLocOption(option);
	}

	/**
	 * Inner class; each callback, repeated every scan span, overwrites the static location with
	 * the newest fix.
	 */
	public class LocationReceiver implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			Globel.location = location;
			Log.i("BaiduLocationApi", "定位成功:(" + location.getLongitude() + ","
					+ location.getLatitude() + ")");
		}
	}

}
