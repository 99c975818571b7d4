/*
 * Shows a centred popup for naming a phone-number group, either editing the PhoneNumGroup passed
 * in or creating a new one when it is null. The save button acts only for a logged-in courier and
 * posts the name and an id to the server. On a success result the existing group is renamed, or a
 * new group is added to the front of the shared Globel.phoneNumGroups list. The caller's callback
 * then receives RESULT_OK with that group. A static instance is reused by show() until dismiss()
 * clears it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.entity.PhoneNumGroup;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.ResultMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.http.AjaxCallBack;

/**
 * 编辑小区弹窗
 */
public class GroupEditPopup extends PopupWindow {
	private static final String TAG = "GroupEditPopup";

	private static GroupEditPopup instance = null;
	private Activity activity;

	private View contentView;

	EditText nameEdit;
	Button saveButton;
	Button cancelButton;

	ResultCallback callback;
	PhoneNumGroup group;

	public final static String RESULT_OK = "1";

	public static void show(Activity context, PhoneNumGroup group,
			ResultCallback callback) {
		// A live instance keeps its original group and callback; the arguments here are ignored
		// until it is dismissed.
		if (instance == null) {
			instance = new GroupEditPopup(context, group, callback);
		}
		instance.showAtCenter();
	}

	private void showAtCenter() {
		if (!this.isShowing())
			this.showAtLocation(activity.getWindow().getDecorView(),
					Gravity.CENTER, 0, 0);
	}

	@Override
	public void dismiss() {
		AnalyticsHelper.onPopupDismiss(this);
		nameEdit.setEnabled(false);
		super.dismiss();
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * Private, so popups are created only through show(). An existing group's name is copied into
	 * the field after the views are found.
	 */
	private GroupEditPopup(Activity context,PhoneNumGroup group,ResultCallback callback) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.view_group_edit, null);
		setContentView(contentView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new BitmapDrawable()); 
		update();
		activity = context;
		this.callback = callback;
		this.group = group;

		findViews();
		bindListeners();
		if(this.group != null){
			nameEdit.setText(this.group.getGroupName());
		}
		AnalyticsHelper.onPopupCreate(this);
	}

	private void findViews() {
		nameEdit = (EditText) contentView.findViewById(R.id.etGroupName);
		saveButton = (Button) contentView.findViewById(R.id.btnSave);
		cancelButton = (Button) contentView.findViewById(R.id.btnCancel);
		nameEdit.setEnabled(true);
		// Deferred by 50 ms so the keyboard request runs after show() has displayed the popup,
		// because the constructor returns before show() goes on in the same main-thread message.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(nameEdit,0);
			}
		}, 50L);

		TextView titleText = (TextView) contentView.findViewById(R.id.tvAppTitle);
		titleText.setText("编辑小区");
		ImageView ivLogo = (ImageView) contentView.findViewById(R.id.ivLogo);
		((View)ivLogo.getParent()).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupEditPopup.this.dismiss();
			}
		});

		contentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupEditPopup.this.dismiss();
			}
		});
	}

	private void bindListeners() {
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no courier logged in, a save tap does nothing at all, and an empty name is
				// refused before any request is made.
				if (Globel.courier != null) {
					if (StringUtil
							.isNullorEmpty(nameEdit.getText().toString())) {
						UiUtils.showInfo(activity, "小区名称不能为空!");
						nameEdit.requestFocus();
					} else {
						submitGroup(nameEdit.getText().toString());
					}
				}
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void submitGroup(final String groupName){
		Globel.startProgressDialog(activity, "编辑小区", "正在提交小区信息，请稍等...");
			// A fresh UUID is made on every submit. It is sent only when creating, because an
			// existing group's id replaces it in the map, and on success it becomes the new
			// group's id.
			final String newId = ScreenUtil.getUUid();
			HttpRequest httpRequest = new HttpRequest(activity);
			Map<String, String> map = new HashMap<String, String>();
			map.put("groupName", groupName);
			map.put("id", newId);
			if (group != null) {
				map.put("id", group.getId());
			}else{
				map.put("id", newId);
			}
			httpRequest.post("http://courier.example/app/addPhoneNumGroup", map,
					new AjaxCallBack<Object>() {

						@Override
						public void onSuccess(Object obj) {
							Globel.stopProgressDialog();
							try{
								ResultMap resultMap = new ResultMap((String) obj);
								if (resultMap.isSuccess()) {
									// The shared list is created on first use. A new group is
									// built only after the server accepts it and is inserted at
									// index 0.
									if (Globel.phoneNumGroups == null) {
										Globel.phoneNumGroups = new ArrayList<PhoneNumGroup>();
									}
									if (group == null) {
										group = new PhoneNumGroup();
										group.setId(newId);
										group.setInsertDate(new Date());
										group.setIsDel("0");
										group.setUserId(Globel.courier.getSid());
										Globel.phoneNumGroups.add(0, group);
									}
									// The name is read again from the field when the response
									// arrives, not taken from the groupName that was sent.
									group.setGroupName(nameEdit.getText().toString());
									if(callback != null)callback.execute(RESULT_OK, group);
									dismiss();
								} else {
									UiUtils.showInfo(activity,
											"操作失败!请稍后重试~");
								}
							}catch (Exception e){
								UiUtils.showInfo(activity,
										"操作失败!请稍后重试~");
							}
						}

						@Override
						public void onFailure(Throwable e, int errorNo,
								String strMsg) {
							// A network failure keeps the popup and its text in place so the user
							// can retry.
							e.printStackTrace();
							UiUtils.showInfo(activity,
									"添加失败!请稍后重试~");
							Globel.stopProgressDialog();
						}

						@Override
						public void onLoading(long count, long current) {

						}

						@Override
						public void onStart() {
						}
					});
	}
}
