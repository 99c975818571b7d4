/*
 * Shows a full-screen popup that lists labels under a title and reports the tapped row through a
 * ResultCallback. Both static show forms turn their input into a label list and build one shared
 * instance, which is kept until dismiss clears it. The key/label form also keeps the pairs, so a
 * click can return the pair's key and label. The index form returns SELECT_KEY and the row
 * position. A row tap or a tap on the background dismisses the popup.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.ViewCallbacks;
import com.syvobex.express.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 选项列表弹窗：标题下列出选项，点选一项后回调并关闭。
 * Index form: the callback gets SELECT_KEY and the chosen index (Integer).
 * Key/label form: the callback gets the chosen pair's key and its label.
 */
public class ChoiceListPopup extends PopupWindow {
	private static final String TAG = "ChoiceListPopup";
	public static final String SELECT_KEY = "1";

	/**
	 * The one popup in use; it stays set from creation until dismiss, so each show call reuses it
	 * meanwhile.
	 */
	private static ChoiceListPopup instance = null;
	private Activity activity;

	private View contentView;

	LinearLayout mainLayout;
	TextView titleText;
	ListView listView;
	ItemListAdapter adapter;

	ResultCallback callback;

	String title;
	ArrayList<Object> labels; // 显示的选项
	List<Pair<String, String>> options; // 键值选项，索引方式时为null
	int checkedIndex; // 预选项，-1表示没有

	/**
	 * Shows items; checkedIndex marks the preselected row (-1 or out of range marks none).
	 */
	public static void show(Activity context, String title, String[] items,
			int checkedIndex, ResultCallback callback) {
		// When a popup already exists, the new title, items, checkedIndex and callback are
		// ignored, and the existing popup is shown again.
		if (instance == null) {
			ArrayList<Object> labels = new ArrayList<Object>();
			if (items != null) {
				for (String item : items) {
					labels.add(item);
				}
			}
			instance = new ChoiceListPopup(context, title, labels, checkedIndex,
					null, callback);
		}
		instance.showPopupWindow();
	}

	/**
	 * Shows each pair's second as the label; the pick calls back (first, second).
	 */
	public static void show(Activity context, String title,
			List<Pair<String, String>> options, ResultCallback callback) {
		if (instance == null) {
			ArrayList<Object> labels = new ArrayList<Object>();
			if (options != null) {
				for (Pair<String, String> option : options) {
					labels.add(option.second);
				}
			}
			// The key/label form has no preselected row, so -1 is passed.
			instance = new ChoiceListPopup(context, title, labels, -1,
					options, callback);
		}
		instance.showPopupWindow();
	}

	public void showPopupWindow() {
		// The isShowing check makes a repeated show do nothing. The y offset of the status bar
		// height places the popup just below the status bar.
		if (!this.isShowing())
			this.showAtLocation(
					activity.getWindow().getDecorView(),
					Gravity.CLIP_VERTICAL, 0, ScreenUtil.getStatusBarHeight(activity));
	}

	@Override
	public void dismiss() {
		AnalyticsHelper.onPopupDismiss(this);
		super.dismiss();
		// Clearing the shared instance lets the next show build a new popup with its own
		// arguments.
		if (instance != null) {
			instance = null;
		}
	}

	private ChoiceListPopup(Activity context, String title, ArrayList<Object> labels,
			int checkedIndex, List<Pair<String, String>> options,
			ResultCallback callback) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.ui_popup_choice_list, null);
		setContentView(contentView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		// 点back键和其他地方使其消失
		setBackgroundDrawable(new BitmapDrawable());
		// These fields must be set before findViews and bindListeners, which read them.
		activity = context;
		this.callback = callback;
		this.title = title;
		this.labels = labels;
		this.options = options;
		this.checkedIndex = checkedIndex;
		findViews();
		bindListeners();
		AnalyticsHelper.onPopupCreate(this);
	}

	private void findViews() {
		mainLayout = (LinearLayout) contentView.findViewById(R.id.llMainRegion);
		titleText = (TextView) contentView.findViewById(R.id.tvTitle);
		listView = (ListView) contentView.findViewById(R.id.lvList);
		titleText.setText(title);
		// The adapter field must be assigned before setAdapter, because itemUpdater reads
		// adapter.inflater and adapter.getItem.
		adapter = new ItemListAdapter(activity, labels, itemUpdater);
		listView.setAdapter(adapter);
		// An out-of-range index is skipped; for example, checkedIndex 3 with three labels scrolls
		// nowhere and checks no row.
		if (checkedIndex >= 0 && checkedIndex < labels.size()) {
			listView.setSelection(checkedIndex);
		}
	}

	private void bindListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup closes first, so the callback may open another popup.
				dismiss();
				if (callback == null)
					return;
				if (options != null) {
					// Labels were built from options in the same order, so the row position
					// indexes the pair directly.
					Pair<String, String> option = options.get(position);
					callback.execute(option.first, option.second);
				} else {
					callback.execute(SELECT_KEY, Integer.valueOf(position));
				}
			}
		});
		// A tap on the background closes the popup without a choice.
		contentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// setOnClickListener makes mainLayout clickable even with a null listener, so taps inside
		// the panel stop there and do not reach the background's dismiss listener.
		mainLayout.setOnClickListener(null);
	}

	/**
	 * The group and child forms return null; only the flat form builds rows.
	 */
	ViewCallbacks.ViewUpdater itemUpdater = new ViewCallbacks.ViewUpdater() {
		@Override
		public View update(int groupPosition, boolean showItems, View convertView, ViewGroup parent) {
			return null;
		}

		@Override
		public View update(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			return null;
		}

		@Override
		public View update(int position, View convertView) {
			View myView = convertView;
			// A recycled row is reused as is, and only a new row is inflated.
			if (convertView == null) {
				myView = adapter.inflater.inflate(R.layout.ui_item_choice, null);
			}
			TextView tvName = (TextView) myView.findViewById(R.id.tvName);
			TextView tvChecked = (TextView) myView.findViewById(R.id.tvChecked);
			// The cast holds because labels come from a String array or from the pairs' second
			// values.
			String label = (String) adapter.getItem(position);
			tvName.setText(label);
			// Only the preselected row shows the check mark.
			tvChecked.setVisibility(position == checkedIndex ? View.VISIBLE : View.INVISIBLE);
			myView.setTag(label);
			return myView;
		}
	};
}
