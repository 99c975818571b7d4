/*
 * A full-screen popup hosting a TemplateMessageView; whatever key and value that view reports are
 * forwarded to the caller's ResultCallback before the popup closes. Tapping the blank area sends
 * key -1 with null instead. One static instance is kept from show() until dismiss().
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.syvobex.express.R;
import com.syvobex.express.ui.view.TemplateMessageView;
import com.syvobex.express.util.ScreenUtil;

public class MessageListPopup extends PopupWindow {

	public static final String CONFIRM_KEY = "1";

	private static final String TAG = "MessageEditPopup";

	private Activity activity;
	private View contentView;

	LinearLayout mainLayout;

	ResultCallback callback;

	TemplateMessageView templateView;

	private static MessageListPopup instance = null;

	public static void show(Activity context, ResultCallback callback) {
		// The constructor is private, so show() is the only way in; an existing instance is reused
		// with its first callback.
		if (instance == null) {
			instance = new MessageListPopup(context, callback);
		}
		instance.showPopupWindow();
	}

	private void showPopupWindow() {

		if (!this.isShowing()) {
			this.showAtLocation(activity.getWindow().getDecorView(),
					Gravity.CLIP_VERTICAL, 0,
					ScreenUtil.getStatusBarHeight(activity));
		}
	}

	@Override
	public void dismiss() {
		// 统计
		AnalyticsHelper.onPopupDismiss(this);

		super.dismiss();

		// Clearing the reference lets the next show() create a new popup with a new callback.
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * 构造函数 Constructor
	 * 
	 * @param context
	 *            上下文 Context
	 */
	@SuppressWarnings("deprecation")
	private MessageListPopup(Activity context, ResultCallback callback) {
		// 设置布局文件
		contentView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.view_message_list, null);
		this.setContentView(contentView);

		// 设置弹出窗体的宽和高
		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.MATCH_PARENT);

		// 设置焦点
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.update();

		// 设置弹出窗体的背景
		this.setBackgroundDrawable(new BitmapDrawable());

		// 上下文
		this.activity = context;

		// 回调函数句柄
		this.callback = callback;

		// 初始化控件
		setupViews();

		initLayout();

		// 统计
		AnalyticsHelper.onPopupCreate(this);
	}

	/**
	 * 安装控件
	 */
	private void setupViews() {
		mainLayout = (LinearLayout) contentView.findViewById(R.id.llMain);

		// Only the constructor calls setupViews, so templateView is still null here and is created
		// and added once per popup.
		if (templateView == null) {
			templateView = new TemplateMessageView(activity,
					new ResultCallback() {

						@Override
						public void execute(String key, Object value) {
							// Forwards the view's key and value when a callback is set, then
							// closes the popup either way.
							if (callback != null) {
								callback.execute(key, value);
							}
							dismiss();
						}
					});

			mainLayout.addView(templateView, new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		}

		/**
		 * 屏蔽点击事件
		 */
		mainLayout.setOnClickListener(null);

		/**
		 * 点击空白处关闭窗口
		 */
		contentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Key -1 with a null value is sent when the blank area around mainLayout is
				// tapped.
				if (callback != null) {
					callback.execute("-1", null);
				}
				dismiss();
			}
		});
	}

	private void initLayout() {

	}

}
