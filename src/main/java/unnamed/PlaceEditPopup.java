/*
 * Full-screen popup for picking, adding, editing and deleting saved places, each stored as one
 * database row whose name joins a post part and an optional deposit part with "|". The constructor
 * inflates the layout, wires the buttons and fills the list. loadPlaces rebuilds the adapter after
 * every save or delete, and the row updater binds each row's buttons to the TPlace it shows.
 * Picking a place splits the name, passes both parts to the callback and dismisses, which clears
 * the static instance so the next show() builds a new popup. editingId records which row the
 * shared edit region saves into.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.ViewCallbacks;
import com.syvobex.express.entity.TPlace;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class PlaceEditPopup extends PopupWindow {
	private static final String TAG = "PlaceEditPopup";

	private View contentView;

	public static final String ACTION_KEY = "1";

	EditText postPlaceEdit;

	EditText depositPlaceEdit;

	Button addPlaceButton;
	Button saveButton;
	Button cancelButton;

	ListView placeList;
	ItemListAdapter adapter;
	private FinalDb db;

	RelativeLayout mainRegion;
	LinearLayout editRegion;

	/**
	 * Id of the row the edit region saves into; 0 means the next save creates a new row. The row
	 * Edit button and the long-press Edit choice set it, and the Add button resets it.
	 */
	int editingId = 0;
	/**
	 * Builds each list row for ItemListAdapter. It reads the inflater and items through the
	 * adapter field, so that field must be assigned before the list asks for rows, as loadPlaces
	 * does.
	 */
	ViewCallbacks.ViewUpdater listUpdater = new ViewCallbacks.ViewUpdater() {
		public View update(int groupPosition, boolean isExpanded,
				View groupView, ViewGroup parent) {
			return null;
		}

		public View update(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			return null;
		}

		@Override
		public View update(int position, View view) {
			// A null view means no recycled row is available, so a fresh one is inflated;
			// otherwise the recycled row is rebound to this position.
			if (view == null) {
				view = adapter.inflater
						.inflate(R.layout.view_place_list_item, null);
			}
			final TPlace info = (TPlace) adapter.getItem(position);

			final TextView tvName = (TextView) view
					.findViewById(R.id.tvName);
			final TextView tvSubName = (TextView) view
					.findViewById(R.id.tvSubName);
			final LinearLayout llOptRegion = (LinearLayout) view
					.findViewById(R.id.llOptRegion);
			final LinearLayout llSelectRegion = (LinearLayout) view
					.findViewById(R.id.llSelectRegion);
			final Button btnEdit = (Button) view.findViewById(R.id.btnEdit);
			final Button btnDelete = (Button) view.findViewById(R.id.btnDelete);
			final Button btnSelect = (Button) view.findViewById(R.id.btnSelect);
			ImageView ivSetting = (ImageView) view.findViewById(R.id.ivSetting);
			final View vSeparatorLine = view
					.findViewById(R.id.vSeparatorLine);

			// A separator at index 0, or no separator at all, means no split. Example: "Gate
			// 3|Shelf B" shows "Gate 3" over "Shelf B", while "Gate 3|" leaves an empty second
			// part.
			if (info.getName().indexOf("|") > 0) {
				tvName.setText(info.getName().substring(0, info.getName().indexOf("|")));
				tvSubName.setText(info.getName().substring(info.getName().indexOf("|") + 1));
			} else {
				tvName.setText(info.getName());
			}
			// An empty second part is shown as "--" rather than a blank line.
			if ("".equals(tvSubName.getText().toString())) {
				tvSubName.setText("--");
			}
			
			// The gear icon toggles this row's option buttons and the separator line above them
			// together.
			ivSetting.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (llOptRegion.getVisibility() == View.VISIBLE) {
						llOptRegion.setVisibility(View.GONE);
						vSeparatorLine.setVisibility(View.GONE);
					} else {
						llOptRegion.setVisibility(View.VISIBLE);
						vSeparatorLine.setVisibility(View.VISIBLE);
					}
				}
			});

			// Loads this row into the shared edit region: text before the first "|" goes to the
			// post field and the rest to the deposit field. Saving will then overwrite this row by
			// id.
			btnEdit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					editingId = info.getId();
					String strPlace = info.getName();
					if (strPlace.indexOf("|") > 0) {
						postPlaceEdit.setText(strPlace.substring(0,
								strPlace.indexOf("|")));
						depositPlaceEdit.setText(strPlace.substring(strPlace
								.indexOf("|") + 1));
					} else {
						postPlaceEdit.setText(strPlace);
						depositPlaceEdit.setText("");
					}
					editRegion.setVisibility(View.VISIBLE);
					postPlaceEdit.requestFocus();
				}
			});
			// Selecting hides the main region first, hands the split name to the callback with
			// apostrophes removed, then dismisses. A name without a separator passes null as the
			// second part.
			btnSelect.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mainRegion.setVisibility(View.GONE);

					if (callback != null) {
						String strPlace = info.getName().replace("'", "");
						if (strPlace.indexOf("|") > 0) {
							callback.execute(strPlace.substring(0,
									strPlace.indexOf("|")),
									strPlace.substring(strPlace.indexOf("|") + 1));
						} else {
							callback.execute(strPlace, null);
						}
					}

					dismiss();
				}
			});
			// Deletes the row and reloads, so the list again shows the newest 50 rows.
			btnDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					db.delete(info);
					loadPlaces();
				}
			});
			// Tapping the row body selects the place the same way as the Select button.
			llSelectRegion.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mainRegion.setVisibility(View.GONE);

					if (callback != null) {
						String strPlace = info.getName().replace("'", "");
						if (strPlace.indexOf("|") > 0) {
							callback.execute(strPlace.substring(0,
									strPlace.indexOf("|")),
									strPlace.substring(strPlace.indexOf("|") + 1));
						} else {
							callback.execute(strPlace, null);
						}
					}

					dismiss();
				}
			});
			// The tag lets the long-press handler find the TPlace for the pressed row.
			view.setTag(info);
			return view;
		}
	};

	ResultCallback callback;
	String currentValue;

	/**
	 * Single shared instance. show() from the same activity reuses it until dismiss() clears it, so
	 * the defaultValue and callback of a later call are ignored while one is open.
	 */
	private static PlaceEditPopup instance = null;
	/**
	 * Owning activity. show() compares it to decide whether the cached instance can be reused, and
	 * the popup is attached to its window.
	 */
	private Activity context;

	/**
	 * 编辑地址
	 */
	public PlaceEditPopup(final Activity context, String defaultValue,
			ResultCallback callback) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.view_place_edit, null);
		setContentView(contentView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);// 触摸弹窗外面弹窗消失
		update();
		// A non-null background lets the outside-touch dismissal set above take effect on older
		// platform versions.
		setBackgroundDrawable(new BitmapDrawable());

		this.context = context;
		this.callback = callback;
		this.currentValue = defaultValue;

		// Shared database handle used for every read, save and delete in this popup.
		db = DbHelper.instance(this.context);

		// Order matters: views must be looked up before listeners are attached, and loadPlaces
		// needs both the list view and db.
		initViews();
		initListeners();
		loadPlaces();

		AnalyticsHelper.onPopupCreate(this);
	}

	/**
	 * Creates the popup only if none exists for this activity, then shows it. A second call while
	 * it is showing does nothing.
	 */
	public static void show(Activity context, String defaultValue,
			ResultCallback callback) {
		// A cached popup built for another activity is replaced, because its window and context
		// belong to that activity.
		if (instance == null || instance.context != context) {
			instance = new PlaceEditPopup(context, defaultValue, callback);
		}
		instance.showPopupWindow();
	}

	public void showPopupWindow() {
		if (!this.isShowing()) {
			// Anchored to the activity's decor view and shifted down by the status bar height, so
			// the full-screen popup starts below the status bar.
			showAtLocation(this.context.getWindow().getDecorView(),
					Gravity.CLIP_VERTICAL, 0,
					ScreenUtil.getStatusBarHeight(this.context));
		}
	}

	/**
	 * Selection and the logo tap both close through here, which clears the static instance so the
	 * next show() builds a fresh popup.
	 */
	public void dismiss() {
		AnalyticsHelper.onPopupDismiss(this);
		super.dismiss();
		if (instance != null) {
			instance = null;
		}
	}

	private void initViews() {
		postPlaceEdit = (EditText) contentView
				.findViewById(R.id.etPostPlace);
		depositPlaceEdit = (EditText) contentView
				.findViewById(R.id.etDepositPlace);
		placeList = (ListView) contentView.findViewById(R.id.lvList);

		saveButton = (Button) contentView.findViewById(R.id.btnSave);
		cancelButton = (Button) contentView.findViewById(R.id.btnCancel);
		addPlaceButton = (Button) contentView.findViewById(R.id.btnAddPlace);

		editRegion = (LinearLayout) contentView.findViewById(R.id.llEditRegion);
		// The edit region starts hidden; Add and Edit reveal it, and Save and Cancel hide it
		// again.
		editRegion.setVisibility(View.GONE);
		mainRegion = (RelativeLayout) contentView.findViewById(R.id.rlMain);
		TextView tvAppTitle = (TextView) contentView
				.findViewById(R.id.tvAppTitle);
		tvAppTitle.setText("选择地点");
		// The logo's parent container acts as a back control that closes the popup.
		final ImageView ivLogo = (ImageView) contentView
				.findViewById(R.id.ivLogo);
		((View) (ivLogo.getParent())).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private void initListeners() {
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The post part is required; the deposit part may be empty.
				if (StringUtil.isNullorEmpty(postPlaceEdit.getText().toString())) {
					UiUtils.showInfo(context, "派件地点不能为空");
					postPlaceEdit.requestFocus();
					return;
				}

				// Any "|" typed inside either field becomes a space, so the stored name holds
				// exactly one separator. Example: post "A|B" with deposit "C" is stored as "A
				// B|C", and an empty deposit gives "A|".
				String strPlace = postPlaceEdit.getText().toString()
						.replace("|", " ")
						+ "|" + depositPlaceEdit.getText().toString().replace("|", " ");
						
				TPlace place = null;
				// An edited row is reloaded by its id; if no row comes back, a new row is created
				// instead.
				if (editingId > 0) {
					place = db.findById(editingId, TPlace.class);
				}
				if (place == null) {
					place = new TPlace();
				}
				// Refreshing the insert date moves an edited row to the top, because loadPlaces
				// orders by insertDate descending.
				place.setInsertDate(new Date());
				// Apostrophes are stripped before storing; the select paths strip them again when
				// they read the name.
				place.setName(strPlace.replace("'", ""));
				db.save(place);

				editRegion.setVisibility(View.GONE);

				// currentValue follows the last save only when it already held a value; a null or
				// empty one is left unchanged. It takes the joined text before apostrophes are
				// removed.
				if (!StringUtil.isNullorEmpty(currentValue)) {
					currentValue = strPlace;
				}
				
				loadPlaces();
			}
		});

		// Cancel only hides the edit region; editingId and the field text stay until the next Add
		// or Edit.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editRegion.setVisibility(View.GONE);
			}
		});

		addPlaceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Resetting editingId makes the next save insert a new row rather than overwrite
				// the last edited one.
				editingId = 0;
				postPlaceEdit.setText("");
				depositPlaceEdit.setText("");
				editRegion.setVisibility(View.VISIBLE);
				postPlaceEdit.requestFocus();
			}
		});

		// Long-press offers the row actions through a choice list, plus clearing all places. The
		// chosen index arrives as an Integer under ACTION_KEY: 0 selects, 1 edits, 2 deletes, 3
		// clears.
		placeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, final View view,
					int position, long id) {
				final String[] operations = new String[] { "   选择", "   编辑",
						"   删除", "   清空" };

				ChoiceListPopup.show(context, "选择操作...", operations, -1,
						new ResultCallback() {
							@Override
							public void execute(String key, Object value) {
								if (ACTION_KEY.equals(key)) {
									int which = ((Integer) value).intValue();
									// The row's tag, set by the list updater, identifies which
									// place was pressed.
									final TPlace info = (TPlace) view.getTag();

									if (which == 0) {
										mainRegion.setVisibility(View.GONE);

										if (callback != null) {
											String strPlace = info.getName()
													.replace("'", "");
											if (strPlace.indexOf("|") > 0) {
												callback.execute(strPlace.substring(0, strPlace.indexOf("|")), strPlace.substring(strPlace.indexOf("|") + 1));
											} else {
												callback.execute(strPlace, null);
											}
										}

										dismiss();
									} else if (which == 1) {
										editingId = info.getId();
										String strPlace = info.getName()
												.replace("'", "");
										if (strPlace.indexOf("|") > 0) {
											postPlaceEdit.setText(strPlace.substring(0, strPlace.indexOf("|")));
											depositPlaceEdit.setText(strPlace.substring(strPlace.indexOf("|") + 1));
										} else {
											postPlaceEdit.setText(strPlace);
											depositPlaceEdit.setText("");
										}
										editRegion.setVisibility(View.VISIBLE);
										postPlaceEdit.requestFocus();
									} else if (which == 2) {
										db.delete(info);
										loadPlaces();
									} else if (which == 3) {
										// Clearing asks for confirmation first. Only the listener
										// on the second button deletes every row; the other button
										// just closes the dialog.
										new AlertDialog.Builder(context)
												.setTitle("操作确认")
												.setMessage("确认清空所有历史数据吗？")
												.setPositiveButton("否", null)
												.setNegativeButton(
														"是",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																db.deleteAll(TPlace.class);
																loadPlaces();
															}
														}).show();
									}
								}
							}
						});
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}

	/**
	 * Reads at most the 50 most recently inserted or edited places, newest first, and installs a
	 * brand-new adapter so the whole list rebinds.
	 */
	private void loadPlaces() {
		String where = "";

		List<TPlace> list = db.findAllByWhere(TPlace.class, where, " insertDate desc limit 0,50 ");

		// The adapter takes a list of Object, so the typed result is copied into one.
		ArrayList<Object> ls = new ArrayList<Object>();
		ls.addAll(list);

		adapter = new ItemListAdapter(context, ls, listUpdater);
		placeList.setAdapter(adapter);
	}
}
