/*
 * Shows a full-screen popup for either a coupon or a plain notice, chosen by whether a Coupon is
 * passed. The static show() builds or reuses one instance. The constructor inflates the layout,
 * finds the views and calls bindData(), which fills in the texts and wires the buttons for the
 * chosen mode. In coupon mode the OK button collects the coupon through getCoupon(), opens
 * CouponActivity, or pays and redeems through useCoupon(). The caller's ResultCallback gets
 * RESULT_OK only after a redemption succeeds, and closing a notice or ignoring a coupon records
 * its sid in preferences.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.entity.Coupon;
import com.syvobex.express.ui.CouponActivity;
import com.syvobex.express.util.PrefUtil;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.DateUtils;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.http.AjaxCallBack;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.ResultMap;
import com.syvobex.express.util.UiUtils;

/**
 * 优惠券/通知提醒弹窗
 */
public class CouponRemindPopup extends PopupWindow {
	private static final String TAG = "CouponRemindPopup";

	/**
	 * At most one popup of this kind exists at a time; show() from the same activity reuses it and
	 * dismiss() clears it so the next show() builds a fresh one.
	 */
	private static CouponRemindPopup instance = null;
	private Activity activity;

	private View contentView;

	Button okButton;
	Button cancelButton;

	TextView typeText;
	TextView statusText;
	TextView nameText;
	TextView contentText;
	TextView validDateText;
	TextView descText;
	TextView titleText;
	TextView messageText;
	ImageView noticeImage;
	View separatorView;
	View couponRegion;

	boolean isUse = false;

	ResultCallback callback;
	Coupon coupon;
	String couponSid;

	String title;
	String message;
	String url;
	String imageUrl;

	/**
	 * Key passed to the caller's callback after a coupon has been redeemed; the value passed with
	 * it is null.
	 */
	public final static String RESULT_OK = "1";

	/**
	 * If a popup is already alive in the same activity, the new arguments are ignored and the
	 * existing popup is shown again with its old data.
	 */
	public static void show(Activity context, String sid, String title,
			String message,String url,String imageUrl,boolean isUse,
			Coupon coupon, ResultCallback callback) {
		if (instance == null || instance.activity != context) {
			instance = new CouponRemindPopup(context, sid, title, message,url,imageUrl,isUse,
					coupon, callback);
		}
		instance.showPopupWindow();
	}

	/**
	 * Anchored to the decor view with a y offset equal to the status bar height, so the popup
	 * starts just below the status bar; calling this while it is already showing does nothing.
	 */
	public void showPopupWindow() {
		if (!this.isShowing())
			this.showAtLocation(
					activity.getWindow().getDecorView(),
					Gravity.CLIP_VERTICAL, 0, ScreenUtil.getStatusBarHeight(activity));
	}

	@Override
	public void dismiss() {
		AnalyticsHelper.onPopupDismiss(this);
		super.dismiss();
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * Every field must be assigned before findViews() and bindData() run, because bindData reads
	 * coupon, message, url, imageUrl and isUse as they are set here.
	 */
	public CouponRemindPopup(Activity context, String sid, String title, String message,String url,String imageUrl,boolean isUse,
			Coupon coupon, ResultCallback callback) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.view_coupon_remind,
				null);
		setContentView(contentView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setFocusable(true);

		setOutsideTouchable(true);
		update();
		activity = context;
		this.coupon = coupon;
		this.couponSid = sid;
		this.title = title;
		this.isUse = isUse;
		this.message = message;
		this.url = url;
		this.imageUrl = imageUrl;
		this.callback = callback;
		findViews();
		bindData();
		AnalyticsHelper.onPopupCreate(this);
	}

	private void findViews() {
		okButton = (Button) contentView.findViewById(R.id.btnOk);
		cancelButton = (Button) contentView.findViewById(R.id.btnCancel);
		typeText = (TextView) contentView.findViewById(R.id.tvType);
		statusText = (TextView) contentView.findViewById(R.id.tvStatus);
		nameText = (TextView) contentView.findViewById(R.id.tvName);
		contentText = (TextView) contentView.findViewById(R.id.tvContent);
		validDateText = (TextView) contentView.findViewById(R.id.tvValidDate);
		descText = (TextView) contentView.findViewById(R.id.tvDesc);
		messageText = (TextView) contentView.findViewById(R.id.tvMessage);
		titleText = (TextView) contentView.findViewById(R.id.tvTitle);
		couponRegion = contentView.findViewById(R.id.vCouponRegion);
		noticeImage = (ImageView) contentView.findViewById(R.id.ivNotiseImage);
		separatorView = contentView.findViewById(R.id.vSeparator);
	}

	private void bindData() {
		// A null or empty message hides the message line; the text itself is set further down,
		// only when it is non-empty.
		if(StringUtil.isNullorEmpty(message)){
			messageText.setVisibility(View.GONE);
		}else{
			messageText.setVisibility(View.VISIBLE);
		}
		if (coupon != null) {
			// The type code picks the badge and the summary line; for example type "1" with
			// recharge 100.0 and donate cash 20.0 shows 充100送20. intValue() drops any fraction,
			// and any other type code leaves the badge and summary as the layout defines them.
			if ("0".equals(coupon.getType())) {
				typeText.setText("折");
				contentText.setText("充" + coupon.getDiscount().intValue() + "抵"
						+ coupon.getRecharge().intValue());
			} else if ("1".equals(coupon.getType())) {
				typeText.setText("惠");
				contentText.setText("充" + coupon.getRecharge().intValue() + "送"
						+ coupon.getDonateCash().intValue());
			} else if ("2".equals(coupon.getType())) {
				typeText.setText("送");
				// Each gift amount that is present adds its own segment with a trailing space, so
				// cash 5 and sms 10 give 现金 :5元 短信 :10条 and all three null gives an empty line.
				String msg="";
				if(coupon.getDonateCash() != null){
					msg=msg+"现金 :"+coupon.getDonateCash().intValue()+"元 ";
				}
				if(coupon.getDonateSms() != null){
					msg=msg+"短信 :"+coupon.getDonateSms().intValue()+"条 ";
				}
				if(coupon.getDonateCall() != null){
					msg=msg+"呼叫 :"+coupon.getDonateCall().intValue()+"通 ";
				}
				contentText.setText(msg);
			}
			if("1".equals(coupon.getIsUsed())){
				statusText.setVisibility(View.VISIBLE);
				statusText.setText("已使用");
			}else{
				statusText.setVisibility(View.GONE);
				statusText.setText("");
			}
			nameText.setText(coupon.getName());
			// The validity line needs both dates; if either one is missing the line is hidden.
			if (coupon.getBeginDate() != null && coupon.getEndDate() != null) {
				validDateText.setText("有效期: "
						+ DateUtils.DateFormat(coupon.getBeginDate(),
								"yyyy-MM-dd") + " 至 "
						+ DateUtils.DateFormat(coupon.getEndDate(), "yyyy-MM-dd"));
				validDateText.setVisibility(View.VISIBLE);
			} else {
				validDateText.setVisibility(View.GONE);
			}

			descText.setText(coupon.getDescription());
		}
		// Title and message only replace the layout's text when they are non-empty.
		if(!StringUtil.isNullorEmpty(title)){
			titleText.setText(title);
		}
		if(!StringUtil.isNullorEmpty(message)){
			messageText.setText(message);
		}
		// Notice mode: the coupon region is hidden, and the OK button with its separator appears
		// only when there is a url to open.
		if (coupon == null) {
			((ImageView)contentView.findViewById(R.id.update_indicator))
					.setImageResource(R.drawable.sound_orange);
			couponRegion.setVisibility(View.GONE);
			if (StringUtil.isNullorEmpty(url)) {
				okButton.setVisibility(View.GONE);
				separatorView.setVisibility(View.GONE);
			} else {
				okButton.setVisibility(View.VISIBLE);
				separatorView.setVisibility(View.VISIBLE);
			}
			if(StringUtil.isNullorEmpty(imageUrl)){
				noticeImage.setVisibility(View.GONE);
			}else{
				ImageLoader.getInstance(activity).addTask(
						imageUrl,noticeImage);
				noticeImage.setVisibility(View.VISIBLE);
			}
			cancelButton.setText("知道了");
			okButton.setText("详情");
			okButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the generic view action, so whichever app handles the url's scheme
					// receives it.
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(url);
					intent.setData(content_url);
					activity.startActivity(intent);
				}
			});

			// Closing a notice with a courier logged in records its sid in preferences under the
			// courier sid plus "_2", so notices and coupons keep separate dismissed lists.
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!StringUtil.isNullorEmpty(couponSid) && Globel.courier != null){
					// Worked example: starting from an empty value, closing sids a1 and then b2
					// stores ",a1,b2"; a sid already contained in the stored string is not
					// appended again.
					String content = PrefUtil.read(activity, coupon !=null? Globel.courier.sid : Globel.courier.sid+"_2", "");
					if(content.indexOf(couponSid)<0){
							PrefUtil.write(activity,coupon !=null? Globel.courier.sid : Globel.courier.sid+ "_2", content+","+couponSid);
						}
					}
					// The popup closes whether or not a courier is logged in; only the record is
					// skipped.
					dismiss();
				}
			});
		} else {
			((ImageView)contentView.findViewById(R.id.update_indicator))
					.setImageResource(R.drawable.ticket);

			noticeImage.setVisibility(View.GONE);
			couponRegion.setVisibility(View.VISIBLE);
			okButton.setVisibility(View.VISIBLE);

			// The button labels encode the mode: use mode shows 使用, a coupon without a
			// courier-coupon sid shows 收藏, and one already held shows 查看. The OK listener below
			// dispatches on these exact strings, so the two places must change together.
			if(isUse){
				okButton.setText("使用");
				cancelButton.setText("取消");
			}else if(StringUtil.isNullorEmpty(coupon.getCouponInCourierSid())){
				cancelButton.setText("忽略");
				okButton.setText("收藏");
			}else{
				cancelButton.setText("好的");
				okButton.setText("查看");
			}

			okButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Collecting returns early and leaves the popup open, because getCoupon()
					// dismisses only on a success result. The view and use paths fall through to
					// dismiss() at once, and useCoupon's callbacks run later.
					if(!isUse){
						if("收藏".equals(okButton.getText().toString())){
							getCoupon(coupon);
							return;
						}else if("查看".equals(okButton.getText().toString())){
							Intent intent = new Intent(activity, CouponActivity.class);
							activity.startActivity(intent);
						}
					}else{
						useCoupon(coupon);
					}
					dismiss();
				}
			});

			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ignoring a coupon with a courier logged in records its sid under the plain
					// courier sid key, the same comma-joined list the notice branch writes with a
					// "_2" suffix.
					if(!isUse && !StringUtil.isNullorEmpty(coupon.getSid()) && Globel.courier != null){
						String content = PrefUtil.read(activity, coupon !=null? Globel.courier.sid : Globel.courier.sid, "");
						if(content.indexOf(coupon.getSid())<0){
							PrefUtil.write(activity, coupon !=null? Globel.courier.sid : Globel.courier.sid, content+","+coupon.getSid());
						}
					}
					dismiss();
				}
			});
		}
		// Setting any listener, even null, marks the inner frame clickable, so taps inside it are
		// consumed there; only taps on the surrounding content view reach the dismissing listener
		// below.
		contentView.findViewById(R.id.update_frame).setOnClickListener(null);
		contentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CouponRemindPopup.this.dismiss();
			}
		});
	}

	/**
	 * Without a logged-in courier this opens LoginPopup with a callback that does nothing and
	 * returns, leaving this popup open. Otherwise it posts the coupon sid and courier sid. A
	 * success result opens CouponActivity and dismisses, while a failed result or a network
	 * failure shows a retry message and keeps the popup. The progress dialog is stopped in both
	 * callbacks.
	 */
	public void getCoupon(Coupon coupon){
		if(Globel.courier == null){
			LoginPopup.show(activity, new ResultCallback() {
				@Override
				public void execute(String key,Object value) {
				}
			});
			return;
		}
		Globel.startProgressDialog(activity, "收藏优惠券", "优惠券收藏...");
		Map<String, String> map = new HashMap<String, String>();
		map.put("couponSid", coupon.getSid());
		map.put("usersid", Globel.courier.sid);
		HttpRequest httpRequest = new HttpRequest(activity);
		httpRequest.post("http://courier.example/app/getCoupon",map,
				new AjaxCallBack<Object>() {

					@Override
					public void onSuccess(Object obj) {
						Globel.stopProgressDialog();
						ResultMap resultMap = new ResultMap((String) obj);
						if (resultMap.isSuccess()) {
							Intent intent = new Intent(activity, CouponActivity.class);
							activity.startActivity(intent);
							dismiss();
						}else{
							UiUtils.showInfo(activity, "收藏失败,请稍后重试");
						}
					}

					@Override
					public void onFailure(Throwable e, int errorNo,
							String strMsg) {
						Globel.stopProgressDialog();
						e.printStackTrace();
						UiUtils.showInfo(activity, "收藏失败,请稍后重试");
					}

					@Override
					public void onLoading(long count, long current) {

					}

					@Override
					public void onStart() {
					}
				});
	}

	/**
	 * A coupon of any type other than "2" goes through the payment helper first, with its product
	 * sid and coupon sid. Whatever key that callback reports, redemption is then requested with
	 * the courier-coupon sid. Type "2" coupons are redeemed directly. In both paths only key "1"
	 * from CouponActivity.useCoupon forwards RESULT_OK to the caller and dismisses.
	 */
	private void useCoupon(final Coupon info){
		if(!"2".equals(info.getType())){
			AlipayHelper aliPay = new AlipayHelper(activity, new ResultCallback(){
				@Override
				public void execute(String key, Object value) {
					CouponActivity.useCoupon(activity,info.getCouponInCourierSid() ,new ResultCallback(){
						@Override
						public void execute(String key, Object value) {
							if("1".equals(key)){
								if(callback != null)callback.execute(RESULT_OK, null);
								dismiss();
							}
						}
					});
				}
			});
			aliPay.pay(info.getProductSid() ,info.getSid());
		}else{
			CouponActivity.useCoupon(activity,info.getCouponInCourierSid() ,new ResultCallback(){
				@Override
				public void execute(String key, Object value) {
					if("1".equals(key)){
						if(callback != null)callback.execute(RESULT_OK, null);
						dismiss();
					}
				}
			});
		}
	}

}
