/*
 * Lists SMSTemplate rows through an ItemListAdapter whose renderer puts each template's text in
 * the row title. Tapping a row opens a text popup prefilled with that template's content, and the
 * edited text is passed to the callback given to the constructor. The view and the adapter share
 * the items list, which reloadData empties.
 */
package com.syvobex.express.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.ViewCallbacks;
import com.syvobex.express.entity.SMSTemplate;
import com.syvobex.express.ui.MainActivity;
import com.syvobex.express.util.StringUtil;

import java.util.ArrayList;

import unnamed.EditTextPopup;
import unnamed.ItemListAdapter;
import unnamed.ResultCallback;

public class TemplateMessageView extends LinearLayout implements View.OnClickListener {
	
	ResultCallback callback;
	
	ListView listView;
	ArrayList<Object> items;
	ItemListAdapter adapter;
	float density = 1;
	public TemplateMessageView(Context context, ResultCallback callback) {
		super(context);
		this.callback = callback;
		initView();
	}
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_template_message, this, true);
		
		listView = (ListView) view.findViewById(R.id.lvList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's tag is the template that itemRenderer set when the row was drawn.
				SMSTemplate template = (SMSTemplate)view.getTag();
				EditTextPopup.show((Activity)getContext()  , "编辑短信", "请输入发送的短信内容", template.getTmpContent(),60 ,  "" , new ResultCallback(){

					@Override
					public void execute(String key, Object value) {
						// With a null callback the edited text is dropped.
						if(callback!=null){
							callback.execute(key, (String)value);
						}
					}
				} );
			}
		});
		if (items == null) {
			// The adapter is built on this same list, so when reloadData clears it the view
			// empties.
			items = new ArrayList<Object>();
		}
		adapter = new ItemListAdapter(getContext(), items, itemRenderer);
		listView.setAdapter(adapter);
		reloadData();
	}
	
	
	/**
	 * As an instance field initializer this runs after super(context) but before the constructor
	 * calls initView, so the adapter receives a non-null renderer.
	 */
	ViewCallbacks.ViewUpdater itemRenderer = new ViewCallbacks.ViewUpdater() {

		@Override
		public View update(int position, View convertView) {
			if (convertView == null) {
				// A recycled row is reused as is; its title and tag are reset below, so it never
				// keeps an earlier template.
				convertView = adapter.inflater.inflate(R.layout.frm_select_record_sound_list_item, null);
			}
			SMSTemplate info = (SMSTemplate) adapter.getItem(position);
			ImageView ivSoundLogo = (ImageView) convertView.findViewById(R.id.ivSoundLogo);
			// The row's logo and play images are hidden; only the title is used.
			ivSoundLogo.setVisibility(View.GONE);
			ImageView ivPlay = (ImageView) convertView.findViewById(R.id.ivPlay);
			ivPlay.setVisibility(View.GONE);
			
			TextView tvSoundTitle = (TextView) convertView.findViewById(R.id.tvSoundTitle);
			tvSoundTitle.setText( info.getTmpContent());

			String content =  info.getTmpContent();
			if (!StringUtil.isNullorEmpty(info.getParamSequ())) {
				String[] params = info.getParamSequ().split(",");
				for (String type : params) {
					if (!StringUtil.isNullorEmpty(type)) {
						content = content.replace("{" + type + "}", "<img alt='' src='" + type + "' />"  );
					}
				}
			}

			convertView.setTag(info);
			return convertView;
		}

		@Override
		public View update(int groupPosition,  boolean isExpanded, View convertView, ViewGroup parent) {
			return null;
		}

		@Override
		public View update(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			return null;
		}
	};
	private void reloadData() {
		items.clear();
		adapter.notifyDataSetChanged(items);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnNext:
			// Only btnNext is handled, by calling showSmsLogFragment on the MainActivity instance.
			MainActivity.getInstance().showSmsLogFragment();
			break;
		}
		
	}

}
