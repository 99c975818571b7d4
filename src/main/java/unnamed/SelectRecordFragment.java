/*
 * Lists text-to-speech templates, lets the user pick or edit the text to synthesize, and then
 * moves on to the call log screen. bindViews wires every control, creates the adapter and calls
 * loadTemplates, which refills the shared templates list that ItemListAdapter draws through
 * itemUpdater. The type tabs change typeFilter and reload the list. The failure-message checkbox
 * and the Next button share state through the MainActivity singleton: currentTab, lastTitle and
 * lastUserName. Popups answer through ResultCallback, and key "1" is treated as acceptance.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.common.ViewCallbacks.ViewUpdater;
import com.syvobex.express.entity.IVRTemplate;
import com.syvobex.express.entity.TSoundItem;
import com.syvobex.express.ui.MainActivity;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

/** 录音选择(选择话术) */
public class SelectRecordFragment extends Fragment implements View.OnClickListener {

	LinearLayout recordLayout;
	TextView recordView;
	CheckBox failSendCheckBox;
	TextView selectMessageView;
	Button nextButton;
	TextView typeAllView, typeGiveView, typeGetView;
	EditText editText;
	RelativeLayout selectRegionLayout;
	ListView listView;
	ItemListAdapter adapter;
	/**
	 * Typed as Object so the same instance can be handed to the adapter; loadTemplates clears and
	 * refills it in place, so the adapter keeps pointing at current data.
	 */
	ArrayList<Object> templates;
	/**
	 * 0 shows every preset template, and 1 or 2 keeps only presets whose getType matches; any
	 * other value behaves like 0. The user's own templates are never filtered.
	 */
	int typeFilter = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.frm_select_record_v1, container, false);
		
		//绑定控件
		bindViews(rootView);

		return rootView;
	}

	// 绑定控件
	private void bindViews(View rootView) {
		
		recordLayout = (LinearLayout) rootView
				.findViewById(R.id.llRecord);
		recordView = (TextView) rootView.findViewById(R.id.tvRecord);
		failSendCheckBox = (CheckBox) rootView.findViewById(R.id.cbFailSendMessage);
		selectMessageView = (TextView) rootView.findViewById(R.id.tvSelectMessage);
		// On acceptance the chosen message is shown and currentTab becomes 2. Any other key
		// unchecks the box, which runs this listener again with false, hiding the message and
		// resetting currentTab to 0.
		failSendCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					MessageListPopup.show(getActivity(), new ResultCallback() {
						
						@Override
						public void execute(String key, Object value) {
							if (key.equals("1")) {
								selectMessageView.setText((String)value);
								MainActivity.getInstance().lastTitle = (String)value;
								selectMessageView.setVisibility(View.VISIBLE);
								MainActivity.getInstance().currentTab = 2;
							} else {
								failSendCheckBox.setChecked(false);
								MainActivity.getInstance().currentTab = 0;
							}
							
						}
					});
				} else {
					selectMessageView.setVisibility(View.GONE);
					MainActivity.getInstance().currentTab = 0;
				}
			}
		});
		nextButton = (Button) rootView.findViewById(R.id.btnNext);
		nextButton.setOnClickListener(this);
		typeAllView = (TextView) rootView.findViewById(R.id.tvTypeAll);
		typeAllView.setOnClickListener(this);
		typeGiveView = (TextView) rootView.findViewById(R.id.tvTypeGive);
		typeGiveView.setOnClickListener(this);
		typeGetView = (TextView) rootView.findViewById(R.id.tvTypeGet);
		typeGetView.setOnClickListener(this);
		editText = (EditText) rootView.findViewById(R.id.etTVRTemplateText);
		// The field is edited only through the popup: ACTION_DOWN opens it with the current text
		// and a limit of 50. Returning true consumes every touch, so the EditText itself never
		// receives it.
		editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	EditTextPopup.show(getActivity(), "编辑合成语音文字", "请输入合成语音文字", editText.getText().toString(), 50, "",
							new ResultCallback() {
								
								@Override
								public void execute(String key, Object value) {
									if (key.equals("1")) {
										editText.setText((String)value);
									}
								}
							});
                    break;
                }
                return true;
            }
        });
		
		selectRegionLayout = (RelativeLayout) rootView.findViewById(R.id.rlSelectRegion);
		listView = (ListView) rootView.findViewById(R.id.lvList);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// The row's tag is the IVRTemplate set by itemUpdater, so the clicked template is
            	// read from the view rather than by position.
            	final IVRTemplate temp = (IVRTemplate) view.getTag();
            	EditTextPopup.show(getActivity(), "编辑合成语音文字", "请输入合成语音文字", temp.getContent(), 50, "",
						new ResultCallback() {
							
							@Override
							public void execute(String key, Object value) {
								editText.setText((String)value);
							}
						});
            }
        });
		
		// If the fragment instance survives while its view is rebuilt, the existing list is reused
		// instead of replaced.
		if (templates == null) {
			templates = new ArrayList<Object>();
		}
		// The adapter must exist before loadTemplates runs, because loadTemplates ends by
		// notifying it.
		adapter = new ItemListAdapter(getActivity(), templates, itemUpdater);
        listView.setAdapter(adapter);
		
		loadTemplates();

	}

	private void handleSoundItem(TSoundItem soundItem) {

	}

	// 加载用户模板及预置模板,按类型过滤
	private void loadTemplates() {
		// Clearing first keeps repeated reloads, such as filter taps or a reload after login, from
		// duplicating rows.
		templates.clear();
		if (Globel.courier != null) {
			FinalDb db = DbHelper.instance(getActivity());
			// Single quotes in the sid are doubled so the value stays one SQL string literal; for
			// a sid of 42 the clause is userId='42'. Rows are returned newest id first.
			List<IVRTemplate> ls = db.findAllByWhere(IVRTemplate.class,
					"userId='" + String.valueOf(Globel.courier.sid).replace("'", "''") + "'",
					" id desc ");
			if (ls != null) {
				for (IVRTemplate tItem : ls) {
					// Null rows and templates with empty content are skipped, so every row has
					// text to show.
					if (tItem != null && !StringUtil.isNullorEmpty(tItem.getContent())) {
						templates.add(tItem);
					}
					
				}
			}

		}

		// Preset templates come after the user's own. For example, with typeFilter 2 only presets
		// of type 2 are appended.
		for (IVRTemplate tmp : Globel.ivrTemplates) {
			if (typeFilter != 1 && typeFilter != 2) {
				templates.add(tmp);
			}
			else {
				if (typeFilter == tmp.getType()) {
					templates.add(tmp);
				}
			}

		}

        adapter.notifyDataSetChanged(templates);
	}
	
	ViewUpdater itemUpdater = new ViewUpdater() {

		@Override
		public View update(int groupPosition, boolean isExpanded, View view,
				ViewGroup group) {
			return null;
		}

		@Override
		public View update(int groupPosition, int childPosition,
				boolean isLastChild, View view, ViewGroup group) {
			return null;
		}

		// Reuses the recycled row when one is given. The logo and play icons are hidden so only
		// the template text shows, and the template is stored as the tag for the click handler.
		@Override
		public View update(int position, View view) {
			if (view == null) {
	            view = adapter.inflater.inflate(R.layout.frm_select_record_sound_list_item, null);
	        }
			IVRTemplate info = (IVRTemplate)adapter.getItem(position);
	        ImageView ivSoundLogo = (ImageView) view.findViewById(R.id.ivSoundLogo);
	        ivSoundLogo.setVisibility(View.GONE);
	        TextView tvSoundTitle = (TextView) view.findViewById(R.id.tvSoundTitle);
	        tvSoundTitle.setText(info.getContent());
	        ImageView ivPlay = (ImageView) view.findViewById(R.id.ivPlay);
	        ivPlay.setVisibility(View.GONE);
	        view.setTag(info);
			return view;
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnNext:
			// Without a logged-in courier, the login popup appears first. Its callback reloads the
			// templates whatever key it returns, so the user's saved templates can appear.
			if (Globel.courier == null) {
				LoginPopup.show(getActivity(), new ResultCallback() {
					
					@Override
					public void execute(String key, Object value) {
						loadTemplates();
					}
				});
			} else {
				// Empty text stops the flow with a hint; otherwise the text is stored in
				// lastUserName before navigating.
				if (StringUtil.isNullorEmpty(editText.getText().toString())) {
					UiUtils.showInfo(getActivity(), "请编辑合成语音的内容");
				} else {
					MainActivity.getInstance().lastUserName = editText.getText().toString();
					// Tabs 2 and 3 need a confirmation popup before the call log opens, and only
					// key "1" proceeds; any other tab goes straight there.
					if (MainActivity.getInstance().currentTab == 2 || MainActivity.getInstance().currentTab == 3) {
						IvrInfoConfirmPopup.show(getActivity(), MainActivity.getInstance().currentTab == 2 || MainActivity.getInstance().currentTab == 3? true:false, new ResultCallback() {
							
							@Override
							public void execute(String key, Object value) {
								if (key.equals("1")) {
									MainActivity.getInstance().showCallLogFragment();
								}
							}
						});
					} else {
						MainActivity.getInstance().showCallLogFragment();
					}
						

				}
			}
			break;
		// Acts only when no courier is logged in, by showing login and then reloading the
		// templates.
		case R.id.llAddSoundTemplate:
			if (Globel.courier == null) {
				LoginPopup.show(getActivity(), new ResultCallback() {
					
					@Override
					public void execute(String key, Object value) {
						loadTemplates();
					}
				});
			} 
			break;
		// Each type tab resets the filter, reloads, and marks itself gray while the other two turn
		// light green.
		case R.id.tvTypeAll:
			typeFilter = 0;
			loadTemplates();
			typeAllView.setBackgroundResource(R.drawable.s_btn_gray);
			typeGiveView.setBackgroundResource(R.drawable.s_btn_light_green);
			typeGetView.setBackgroundResource(R.drawable.s_btn_light_green);
			break;
		case R.id.tvTypeGive:
			typeFilter = 1;
			loadTemplates();
			typeAllView.setBackgroundResource(R.drawable.s_btn_light_green);
			typeGiveView.setBackgroundResource(R.drawable.s_btn_gray);
			typeGetView.setBackgroundResource(R.drawable.s_btn_light_green);
			break;
		case R.id.tvTypeGet:
			typeFilter = 2;
			loadTemplates();
			typeAllView.setBackgroundResource(R.drawable.s_btn_light_green);
			typeGiveView.setBackgroundResource(R.drawable.s_btn_light_green);
			typeGetView.setBackgroundResource(R.drawable.s_btn_gray);
			break;

		default:
			break;
		}
	}

	private void prepareDatabase() {
		FinalDb db = DbHelper.instance(getActivity());

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}


}
