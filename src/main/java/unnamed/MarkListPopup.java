/*
 * Shows a full-screen list of mark templates and toggles the chosen mark on one stored call-log
 * phone-number record. The list is copied from Globel.markTemplates and drawn by an
 * ItemListAdapter through itemUpdater, which stores each template in its row's tag so the click
 * handler can read it back. Picking a row updates the record in the local database, dismisses the
 * popup and reports RESULT_OK; the detail button reports "detail" instead.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.common.ViewCallbacks;
import com.syvobex.express.entity.LogPhoneNum;
import com.syvobex.express.entity.MarkTemplate;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.UiUtils;

import java.util.ArrayList;

import net.tsz.afinal.FinalDb;

public class MarkListPopup extends PopupWindow {
	private static final String TAG = "MarkListPopup";
	public static final String RESULT_OK = "1";
	private View contentView;
	ListView listView;
	Button cancelButton;
	Button detailButton;
	ItemListAdapter adapter;
	ArrayList<Object> items;
	/**
	 * Shared popup. Whenever one exists it is reused, whatever activity, sid or callback is passed
	 * to show; dismiss resets it to null.
	 */
	private static MarkListPopup instance = null;
	private Activity activity;
	ResultCallback callback;
	/**
	 * Sid of the phone-number record that item clicks load and update.
	 */
	String logPhoneNumSid;

	public static void show(Activity context, String logPhoneNumSid, ResultCallback callback) {
		if (instance == null) {
			instance = new MarkListPopup(context, logPhoneNumSid, callback);
		}
		instance.showPopupWindow();
	}

	public void showPopupWindow() {
		if (!isShowing()) {
			this.showAtLocation(activity.getWindow().getDecorView(), Gravity.CLIP_VERTICAL, 0, ScreenUtil.getStatusBarHeight(activity));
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

	@SuppressWarnings("deprecation")
	public MarkListPopup(Activity context, String logPhoneNumSid, ResultCallback callback) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.view_mark_list, null);
		setContentView(contentView);
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		setBackgroundDrawable(new BitmapDrawable());
		activity = context;
		this.callback = callback;
		this.logPhoneNumSid = logPhoneNumSid;
		initViews();
		bindListeners();

		AnalyticsHelper.onPopupCreate(this);
	}

	private void initViews() {
		listView = (ListView) contentView.findViewById(R.id.lvList);
		cancelButton = (Button) contentView.findViewById(R.id.btnCancel);
		detailButton = (Button) contentView.findViewById(R.id.btnDetail);
		items = new ArrayList<Object>();
		// The adapter gets its own list, so later additions to Globel.markTemplates do not appear
		// in an open popup.
		items.addAll(Globel.markTemplates);
		adapter = new ItemListAdapter(activity, items, itemUpdater);
		listView.setAdapter(adapter);
	}

	private void bindListeners() {
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The template is read from the row tag set in itemUpdater, not looked up by
				// position.
				MarkTemplate mark = (MarkTemplate) view.getTag();
				FinalDb db = DbHelper.instance(activity);
				LogPhoneNum logPhoneNum = db.findById(logPhoneNumSid, LogPhoneNum.class);
				// Tapping the mark already on the record (same id and same text) clears both
				// fields. Any other tap sets the record's id and text to this template's values.
				if (logPhoneNum.getMarkId()!=null && mark.getId().equals(logPhoneNum.getMarkId())
						&& mark.getText().equals(logPhoneNum.getDiyMarkText())) {
					logPhoneNum.setMarkId(null);
					logPhoneNum.setDiyMarkText(null);
					UiUtils.showInfo(activity, "取消标记成功");
				} else {
					logPhoneNum.setMarkId(mark.getId());
					logPhoneNum.setDiyMarkText(mark.getText());
					UiUtils.showInfo(activity, "标记成功");
				}
				// Saved before dismiss and the callback, so the callback sees the updated record.
				db.update(logPhoneNum);    //保存到本地数据库
				dismiss();
				if (callback != null) {
					callback.execute(RESULT_OK, null);
				}
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		detailButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					// The "detail" key is delivered before dismiss, while the popup is still
					// showing.
					callback.execute("detail", null);
				}
				dismiss();
			}
		});
		// Taps on the root view that its children do not take close the popup.
		contentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	ViewCallbacks.ViewUpdater itemUpdater = new ViewCallbacks.ViewUpdater() {
		public View update(int position, View view) {
			// Reuses the recycled row when one is given, otherwise inflates a new row with the
			// adapter's inflater. This relies on adapter being assigned, which holds because rows
			// are drawn only after setAdapter.
			if (view == null) {
				view = adapter.inflater.inflate(R.layout.view_mark_list_item, null);
			}
			ImageView ivLogo = (ImageView) view.findViewById(R.id.ivLogo);
			TextView tvName = (TextView) view.findViewById(R.id.tvName);
			MarkTemplate info = (MarkTemplate) adapter.getItem(position);
			ivLogo.setImageResource(info.getImg());
			tvName.setText(info.getText());
			view.setTag(info);
			return view;
		}

		@Override
		public View update(int groupPosition, int childPosition,
						   boolean isLastChild, View convertView, ViewGroup parent) {
			// The group and child variants are not used by this flat list and return null.
			return null;
		}

		@Override
		public View update(int groupPosition, boolean isExpanded,
						   View groupView, ViewGroup parent) {
			return null;
		}
	};
}
