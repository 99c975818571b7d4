/*
 * Shows one batch of call and SMS records as a pull-to-refresh expandable list, with a header for
 * the group name, record count and batch date. The owner passes records in through setLogPhoneNum,
 * and refreshViews turns each record into one adapter group that adapterListener draws as a row.
 * In unfinish mode, the recall button starts a selection of the first record's batch held in
 * selectedPhones; OK collapses the selection to one record per number and opens the IVR or SMS
 * screen. Pulling down merges server data with local marks, and pulling up or changing a mark
 * sends "load" back to the owner.
 */
package com.syvobex.express.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.common.ViewCallbacks;
import com.syvobex.express.control.expandablelistview.TreeGroup;
import com.syvobex.express.control.expandablelistview.TreeViewAdapter;
import com.syvobex.express.entity.IVRTemplate;
import com.syvobex.express.entity.LogMark;
import com.syvobex.express.entity.LogPhoneNum;
import com.syvobex.express.entity.MarkTemplate;
import com.syvobex.express.ui.MainActivity;
import com.syvobex.express.util.DateUtils;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.ResultMap;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.http.AjaxCallBack;

import unnamed.ChoiceListPopup;
import unnamed.LocalHistoryFragment;
import unnamed.MarkEditPopup;
import unnamed.MarkListPopup;
import unnamed.ResultCallback;

/**
 * Reloads are never done here: the owner's callback gets key "load" with a Boolean, true for the
 * first page and false for the next.
 */
public class IVRHistoryItemView extends LinearLayout implements View.OnClickListener{

	TextView groupNameView;
	TextView numberView;
	TextView timeView;
	TextView recallButton;
	TextView cancelButton;
	TextView okButton;
	TextView tipView;
	ImageView flagImage;
	/**
	 * The inner ExpandableListView is reached through getRefreshableView() and holds the adapter.
	 */
	PullToRefreshExpandableListView listView;
	/**
	 * One TreeGroup per record, rebuilt on every refreshViews call.
	 */
	TreeViewAdapter adapter;
	/**
	 * The record at index 0 supplies the header fields and the batch key for selection mode.
	 */
	List<LogPhoneNum> logPhoneNums;
	
	/**
	 * 已选择的呼叫记录，键为 号码,Sid
	 */
	HashMap<String,LogPhoneNum> selectedPhones;
	/**
	 * 去重后的电话列表
	 */
	HashMap<String,LogPhoneNum> uniquePhones;
	/**
	 * 已选择的批次
	 */
	String selectedBatchKey="";
	/**
	 * 是否为未完成模式
	 */
	boolean unfinishMode = false;
	ResultCallback callback;
	HttpRequest http;
	/**
	 * Only syncRemoteMarks uses this instance; saveMark looks up its own through DbHelper.
	 */
	FinalDb db;
	/**
	 * Only the group overload builds rows, because refreshViews adds groups only; the child
	 * overload hands back convertView unchanged.
	 */
	ViewCallbacks.ViewUpdater adapterListener = new ViewCallbacks.ViewUpdater() {
		
		@Override
		public View update(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			return convertView;
		}
		
		@Override
		public View update(final int position, View convertView) {
			return null;
		}
		
		@Override
		public View update(final int groupPosition,  boolean isExpanded,View convertView,final  ViewGroup parent) {
			SubItemHolder holder ;
			// Recycles rows: the holder caches child views on first inflate, so later binds skip
			// findViewById for them.
			if(convertView==null){
				convertView = adapter.inflater.inflate(R.layout.frm_history_list_subitem,null);
				holder = new SubItemHolder();
				
				holder.indexView = (TextView)convertView.findViewById(R.id.tvIndex);
				holder.typeImage =(ImageView)convertView.findViewById(R.id.ivType);
				holder.contentView = (TextView)convertView.findViewById(R.id.tvContent);
				holder.phoneView = (TextView)convertView.findViewById(R.id.tvPhone);
				holder.sendTimeView = (TextView)convertView.findViewById(R.id.tvSendTime);
				holder.sendStatusView = (TextView)convertView.findViewById(R.id.tvSendStatus);
				holder.flagView = (TextView)convertView.findViewById(R.id.tvFlag);
				holder.flagStatusImage = (ImageView)convertView.findViewById(R.id.ivFlagStatus);
				holder.markImage = (ImageView)convertView.findViewById(R.id.ivMarkImage);
				holder.callLayout = (LinearLayout)convertView.findViewById(R.id.llCall);
				holder.flagText = (TextView)convertView.findViewById(R.id.tvFlagText);
				holder.lastMessageView = (TextView)convertView.findViewById(R.id.tvLastMessage);
				holder.resendView = (TextView)convertView.findViewById(R.id.tvResend);
				holder.mainItemLayout = (LinearLayout)convertView.findViewById(R.id.llMainItem);
				holder.subItemLayout = (LinearLayout)convertView.findViewById(R.id.llSubItem);
				convertView.setTag(holder);
			}else{
				holder = (SubItemHolder)convertView.getTag();
			}			
			// The checkbox is not kept in the holder, so it is looked up again on every bind.
			final CheckBox cbCheck = (CheckBox)convertView.findViewById(R.id.cbCheck);
			final LogPhoneNum info = (LogPhoneNum)adapter.getGroup(groupPosition);
			
					
			//根据模板判断收件或取件
			boolean bPostFlag = true;
			
			// Picks pickup or delivery wording. It stays true when the record has no template id
			// or no template matches; the first template with the same id decides, and type 1
			// gives true while any other type gives false.
			for(IVRTemplate template : Globel.ivrTemplates) {
				if(!StringUtil.isNullorEmpty(info.getContentTemplateId()) && info.getContentTemplateId().equals(template.getId())) {
					bPostFlag = template.getType() == 1 ? true : false; //1 收件
					break;
				}
			}
			
			
			// Shown number is one-based: position 0 shows "1".
			holder.indexView.setText((groupPosition+1)+"");
			// The listener of the row this view showed before must not hear the ticks set below.
			cbCheck.setOnCheckedChangeListener(null);
			//初始化是否选择
			if(unfinishMode && (info.getGroupId()+"_"+info.getBatchTime()).equals(selectedBatchKey)  && !"-1".equals(info.getMarkId())){
				
				cbCheck.setVisibility(View.VISIBLE);				
				// The key is "phone,sid", so the same number with two Sids counts as two
				// selections here; it is only collapsed to one per number when OK is pressed.
				// The recall button selected the batch, so a row the user unticked stays unticked.
				cbCheck.setChecked(selectedPhones.containsKey(info.getPhoneNum()+","+info.getSid()));
			}else{
				// The listener was removed above, so unticking here does not touch selectedPhones.
				cbCheck.setVisibility(View.GONE);
				cbCheck.setChecked(false);
			}
			//初始化布局
			if(info.getSenttype()==0){
				holder.typeImage.setImageResource(R.drawable.his_phone);
			}else{
				holder.typeImage.setImageResource(R.drawable.his_sms);
				holder.contentView.setText(info.getPhoneNum());
			}
			holder.contentView.setText(info.getDiyContent());
			holder.phoneView.setText(info.getPhoneNum());
			// Only hour and minute of the insert date are shown.
			holder.sendTimeView.setText(DateUtils.DateFormat(info.getInsertDate(),"HH:mm"));

			holder.flagView.setText(info.getLastLogSid());
			holder.lastMessageView.setText(info.getIsRecalled());
			
			// Status is compared as a string, and each known code sets its own label and colour;
			// any code not listed falls to the final red failure branch. Code "6" is the only one
			// whose wording depends on bPostFlag.
			if("0".equals(info.getStatus())) {
				holder.sendStatusView.setText("可送件");
				holder.sendStatusView.setTextColor(Color.parseColor("#3B9C0D"));
			} else {
				if("1".equals(info.getStatus()) 
						|| "-9".equals(info.getStatus())
				   || "-11".equals(info.getStatus())
				   || "-10".equals(info.getStatus())) {
					holder.sendStatusView.setText("正在呼叫");
					holder.sendStatusView.setTextColor(Color.parseColor("#FF9C00"));
				} else {
					if("8".equals(info.getStatus())) {
						holder.sendStatusView.setText("放至寄存点");
						holder.sendStatusView.setTextColor(Color.parseColor("#3B9C0D"));
					}
					else if("7".equals(info.getStatus())) {
						holder.sendStatusView.setText("未接通");
						holder.sendStatusView.setTextColor(Color.parseColor("#FF9C00"));
					}
					else if("6".equals(info.getStatus())) {
						holder.sendStatusView.setText(bPostFlag ? "明天收件" : "明天取件");
						holder.sendStatusView.setTextColor(Color.parseColor("#FF9C00"));						
					}
					else if("2".equals(info.getStatus())) {
						holder.sendStatusView.setText("用户未确认");
						holder.sendStatusView.setTextColor(Color.parseColor("#FF9C00"));
					}
					else if("3".equals(info.getStatus())) {
						holder.sendStatusView.setText("短信发送成功");
						holder.sendStatusView.setTextColor(Color.parseColor("#3B9C0D"));
					}
					else if("-1".equals(info.getStatus())) {
						holder.sendStatusView.setTextColor(Color.parseColor("#FFA500"));
						holder.sendStatusView.setText("发送请求..");
					} else if("-2".equals(info.getStatus())) {
						holder.sendStatusView.setTextColor(Color.parseColor("#FF9C00"));
						holder.sendStatusView.setText("网络异常");
					} else if("-3".equals(info.getStatus())) {
						holder.sendStatusView.setTextColor(Color.parseColor("#8FBC8B"));
						holder.sendStatusView.setText("等待发送");
					} else if("-4".equals(info.getStatus())) {
						holder.sendStatusView.setTextColor(Color.RED);
						holder.sendStatusView.setText("发送失败,余额不足");
					}
					else if("4".equals(info.getStatus())) {
						holder.sendStatusView.setText("短信发送失败");
						holder.sendStatusView.setTextColor(Color.RED);
					} 
					else {
						holder.sendStatusView.setText("发送失败");
						holder.sendStatusView.setTextColor(Color.RED);
					}
				}
			}
			
			// Resets both icons and the text first, because a recycled row may still show the
			// previous record's mark.
			holder.flagStatusImage.setImageResource(R.drawable.icon_plus);
			holder.markImage.setImageResource(R.drawable.icon_plus);
			holder.flagText.setText("");
			holder.flagText.setVisibility(View.GONE);
			
			// The first template whose id equals the record's mark id sets the icon and text; a
			// null mark id matches none.
			for(MarkTemplate mark :Globel.markTemplates){
				if(mark.getId().equals(info.getMarkId())){
					holder.flagStatusImage.setImageResource(mark.getImg());
					holder.markImage.setImageResource(mark.getImg());
					holder.flagText.setText(mark.getText());
					break;
				}				
			}
			// Custom mark text is used only when there is no mark id or it is "0", and it replaces
			// the template result.
			if(StringUtil.isNullorEmpty(info.getMarkId()) || "0".equals(info.getMarkId())){//无标签，如有自定义标签显示自定义标签文字
				if(!StringUtil.isNullorEmpty(info.getDiyMarkText())){
					holder.flagStatusImage.setImageResource(R.drawable.drd_marktxt_add);
					holder.markImage.setImageResource(R.drawable.drd_marktxt_add);
					holder.flagText.setText(info.getDiyMarkText());
				}
			}
			//标签为-1时的背景
			if("-1".equals(info.getMarkId())){
				convertView.setBackgroundColor(Color.parseColor("#FCFCFC"));
			}else{
				convertView.setBackgroundResource(R.drawable.s_btn_bg_light_gray_trans);
			}
			
			//拨号监听
			holder.callLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					ScreenUtil.callPhone(getContext(), info.getPhoneNum()+"");
					saveMark(2,info.getSid());
				}
			});
			holder.subItemLayout.setVisibility(View.GONE);
			// The detail editor opens from the mark icon only when the row is not in selection
			// mode and the record is not marked "-1".
			holder.flagStatusImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(cbCheck.getVisibility()!=View.VISIBLE && !"-1".equals(info.getMarkId())){
						showDetail(info);
					}
					
				}
			});
			//checkbox监听
			cbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){						
						selectedPhones.put(info.getPhoneNum()+","+info.getSid(), info);
					}else if(selectedPhones.containsKey(info.getPhoneNum()+","+info.getSid())){
						selectedPhones.remove(info.getPhoneNum()+","+info.getSid());
					}
				}
			});
			
			//主条目点击
			holder.mainItemLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(cbCheck.getVisibility()==View.VISIBLE){
						cbCheck.setChecked(!cbCheck.isChecked());
						if(cbCheck.isChecked()){
							selectedPhones.put(info.getPhoneNum()+","+info.getSid(), info);
						}else if(selectedPhones.containsKey(info.getPhoneNum()+","+info.getSid())){
							selectedPhones.remove(info.getPhoneNum()+","+info.getSid());
						}
					}else if(!"-1".equals(info.getMarkId())){
						MarkListPopup.show((Activity)getContext(),info.getSid(),
								new ResultCallback() {
									
									@Override
									public void execute(String key, Object value) {
										if("1".equals(key)){
											requestReload(true);
										}else if("detail".equals(key)){
											showDetail(info);
										}
										
									}
								});
					}
				}
			});
			return convertView;
		}


		// The flag passed to the editor is whether the record is not marked "-1"; saving a mark
		// (key "mark") reloads the first page.
		private void showDetail(final LogPhoneNum info){
			
			MarkEditPopup.show((Activity)getContext(),info,!"-1".equals(info.getMarkId()),
					new ResultCallback() {
						
						@Override
						public void execute(String key, Object value) {
							if("mark".equals(key)){
								
								requestReload(true);
							}
						}
					});
		}
	
	};
	/**
	 * initViews runs before http and db are assigned; this works because they are read only inside
	 * listeners that fire later.
	 */
	public IVRHistoryItemView(Context context,ResultCallback callback) {
		super(context);
		this.callback =  callback;
		initViews();
		this.http = new HttpRequest(context);
		db = DbHelper.instance(context);
	}

	public List<LogPhoneNum> getLogPhoneNumList(){
		return logPhoneNums;
	}
	/**
	 * Keeps the given list by reference and leaves unfinish mode, which hides the recall bar.
	 */
	public void setLogPhoneNum(List<LogPhoneNum> logPhoneNumList){
		this.logPhoneNums = logPhoneNumList;
		this.unfinishMode = false;
		refreshViews();
	}
	
	public void setLogPhoneNum(List<LogPhoneNum> logPhoneNumList,boolean unfinishMode){
		this.logPhoneNums = logPhoneNumList;
		this.unfinishMode = unfinishMode;
		refreshViews();
	}
	
	/**
	 * Inflates the layout straight into this LinearLayout (attach true), so mainLayout and this
	 * hold the same child views.
	 */
	private void initViews(){
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainLayout = inflater.inflate(R.layout.view_ivr_history_item, this,true);
        this.listView = (PullToRefreshExpandableListView) mainLayout.findViewById(R.id.mlvpList);
        // Pulling down re-syncs marks for the loaded records. Pulling up asks the owner to load
        // more by sending "load" with false (true asks for the first page again).
        this.listView.setMode(PullToRefreshBase.Mode.BOTH);
        this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// Stamps the pull header with the current local time before the sync starts.
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最近更新:"+new Date().toLocaleString());
				syncRemoteMarks();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				if(IVRHistoryItemView.this.callback!=null){
					callback.execute("load",false);
				}
			}
        	
        });
        this.adapter = new TreeViewAdapter(this.getContext(),0);
        adapter.setUpdateViewListener(adapterListener);
        this.listView.getRefreshableView().setAdapter(adapter);
        // A null indicator removes the default expand arrow from every group.
        this.listView.getRefreshableView().setGroupIndicator(null);
        this.flagImage = (ImageView)mainLayout.findViewById(R.id.ivFlag);
        this.groupNameView = (TextView)mainLayout.findViewById(R.id.tvGroupName);
        this.numberView = (TextView)mainLayout.findViewById(R.id.tvNumber);
        this.timeView = (TextView)mainLayout.findViewById(R.id.tvTime);
        this.recallButton = (TextView)mainLayout.findViewById(R.id.tvRecall);
        this.cancelButton = (TextView)mainLayout.findViewById(R.id.tvCancel); 
        this.okButton = (TextView)mainLayout.findViewById(R.id.tvOK);
        this.tipView =(TextView)mainLayout.findViewById(R.id.tvTip);
        this.recallButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Entering selection mode clears earlier picks and records the first record's
				// batch key. Every record whose key matches and is not marked "-1" is selected, and
				// its row shows ticked on redraw. An empty list leaves the old key unchanged.
				if(selectedPhones ==null){
					selectedPhones = new HashMap<String, LogPhoneNum>();
				}
				// The map is created on first use and cleared on each later press.
				selectedPhones.clear();
				if(logPhoneNums.size()>0)
					selectedBatchKey = logPhoneNums.get(0).getGroupId()+"_"+logPhoneNums.get(0).getBatchTime();
				for(LogPhoneNum info : logPhoneNums){
					if((info.getGroupId()+"_"+info.getBatchTime()).equals(selectedBatchKey) && !"-1".equals(info.getMarkId()))
						selectedPhones.put(info.getPhoneNum()+","+info.getSid(), info);
				}
				adapter.notifyDataSetChanged();
				recallButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
				okButton.setVisibility(View.VISIBLE);
			}
		});
        // OK requires at least one tick. Entries are collapsed by phone number: keys "A,1" and
        // "A,2" both become one entry under "A". HashMap iteration order decides which of the two
        // records is kept.
        this.okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//进行下一步处理
				if(selectedPhones.size()>0){
					recallButton.setVisibility(View.VISIBLE);
					cancelButton.setVisibility(View.GONE);
					okButton.setVisibility(View.GONE);
					uniquePhones = new HashMap<String, LogPhoneNum>();
					
					for(Iterator<Entry<String, LogPhoneNum>> iter = selectedPhones.entrySet().iterator();iter.hasNext();){
						Entry<String, LogPhoneNum> entry = iter.next();
																
						LogPhoneNum val = entry.getValue();
						if(val!=null&&!uniquePhones.containsKey(val.getPhoneNum())){
							uniquePhones.put(val.getPhoneNum(), val);
						}
					}
					//分别统计数量
					int ivrCount =0,smsCount=0;
					for(Iterator<Entry<String, LogPhoneNum>> iter = uniquePhones.entrySet().iterator();iter.hasNext();){
						Entry<String, LogPhoneNum> entry = iter.next();
						LogPhoneNum val = entry.getValue();
						if(val!=null){
							if(1==val.getSenttype()){
								smsCount++;
							}else{
								ivrCount++;
							}
						}
					}
					if(ivrCount==0){
						MainActivity.getInstance().showSmsFragment(uniquePhones);
					}else if(smsCount==0){
						MainActivity.getInstance().showIvrFragment(uniquePhones);
					}else{
						ChoiceListPopup.show((Activity)IVRHistoryItemView.this.getContext(),"选择呼出类型", 
	                            new String[]{"拨号","短信"}, -1, new ResultCallback() {			
	                        		@Override
	                        		public void execute(String key, Object value) {		
	                        			// Result "1" carries the chosen index as an Integer, in
	                        			// the order of the two options offered.
	                        			if("1".equals(key)){																							
	                        				int which = (Integer)value;
	                        				switch(which){
	                        				case 0://拨号
	                        					MainActivity.getInstance().showIvrFragment(uniquePhones);
	                        					break;
	                        				case 1://短信
	                        					MainActivity.getInstance().showSmsFragment(uniquePhones);
	                        					break;
	                        				}
	                        			}
	                        		}		
	                        	 });
					}
					
				}else{
					UiUtils.showInfo(IVRHistoryItemView.this.getContext(), "亲，你没有选择重呼的号码哦");
				}
			}
		});
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With an empty key no row matches the batch, so the redraw hides every checkbox;
				// the old picks are cleared by the next recall press.
				selectedBatchKey = "";
				adapter.notifyDataSetChanged();
				recallButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.GONE);
				okButton.setVisibility(View.GONE);
			}
		});
        // Starts with only the recall button showing; refreshViews changes this when the list is
        // in unfinish mode.
        this.recallButton.setVisibility(View.VISIBLE);
		this.cancelButton.setVisibility(View.GONE);
		this.okButton.setVisibility(View.GONE);
        ((View)this.groupNameView.getParent()).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//选择小区
				LocalHistoryFragment frag = ((MainActivity)getContext()).historyFragment;
            	if(frag!=null){
            		ChoiceListPopup.show((Activity)IVRHistoryItemView.this.getContext(),"选择小区", 
                            frag.getGroupsInfo(), -1, new ResultCallback() {
                
                		@Override
                		public void execute(String key, Object value) {
                			// Fetches the fragment again when the choice returns, because it can
                			// differ from the one read when the popup opened.
                			LocalHistoryFragment frag = ((MainActivity)getContext()).historyFragment;
                        	if(frag!=null){
                        		if("1".equals(key)){	
                        			
	                			// Result "1" carries the chosen group index as an Integer.
	                			frag.switchGroup((Integer)value);
	                			}
                        	}
                		}	            			
                	});
            	}
			}
		});
	}

	/**
	 * 刷新 界面
	 */
	private void refreshViews(){
		// A null list changes nothing. An empty list leaves the header as it was but still clears
		// the rows.
		if(logPhoneNums!=null){
			if(logPhoneNums.size()>0){
				//显示标头
				this.groupNameView.setText(logPhoneNums.get(0).getGroupName());
				this.numberView.setText("总计: "+logPhoneNums.size() + " 条");
				// Batch time is read as epoch milliseconds in text and shown as month and day; a
				// non-numeric value throws NumberFormatException here.
				if(!StringUtil.isNullorEmpty(logPhoneNums.get(0).getBatchTime()))
					this.timeView.setText(DateUtils.DateFormat(new Date(Long.parseLong(logPhoneNums.get(0).getBatchTime())), "M月d日"));
				else
					this.timeView.setText("");
				//设置显示模式
				if(this.unfinishMode){
					//如果已进入选择模式，则停留在选择模式
					if((logPhoneNums.get(0).getGroupId()+"_"+logPhoneNums.get(0).getBatchTime()).equals(selectedBatchKey)){
						this.recallButton.setVisibility(View.GONE);
						this.cancelButton.setVisibility(View.VISIBLE);
						this.okButton.setVisibility(View.VISIBLE);
					}else{
						this.recallButton.setVisibility(View.VISIBLE);
						this.cancelButton.setVisibility(View.GONE);
						this.okButton.setVisibility(View.GONE);
					}
					((View)this.recallButton.getParent()).setVisibility(View.VISIBLE);
					
				}else{
					((View)this.recallButton.getParent()).setVisibility(View.GONE);
				}				
			}
			if(this.adapter!=null){
				List<TreeGroup> treeNode = adapter.getTreeNode();
				treeNode.clear();
				// Each record becomes its own group, and the node is also added to its own items
				// list.
				for (LogPhoneNum info : logPhoneNums) {
					TreeGroup node = new TreeGroup();
					node.data= info;
					node.items.add(node);
					treeNode.add(node);
				}
				if(adapter!=null)
					adapter.notifyDataSetChanged();				
			}
		}
	}
	
	/**
	 * Sends key "load" to the owner, with true asking for the first page; without a callback
	 * nothing happens.
	 */
	private void requestReload(final boolean first){
		if(this.callback!=null){
			callback.execute("load",first);
		}
	}
	
	/**
	 * Caches a row's child views so a recycled row skips the lookups.
	 */
	static class SubItemHolder {
		TextView indexView;//序号
		ImageView typeImage;//类型图标
		TextView contentView;//内容
		TextView phoneView;//手机号
		TextView sendTimeView;//发送时间
		TextView sendStatusView;//发送状态
		TextView flagView;//最后一次呼叫记录Sid
		ImageView flagStatusImage;//标签图标
		ImageView markImage;
		TextView  flagText;//标签文字
		TextView lastMessageView;//是否已重呼
		TextView resendView;//再发
		LinearLayout callLayout;//呼叫
		LinearLayout mainItemLayout;//主条目
		LinearLayout subItemLayout;//子条目
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		}
	}
	/**
	 * 获取远程的数据
	 */
	private void syncRemoteMarks(){
		Map<String,String> map = new HashMap<String, String>();
		if(logPhoneNums==null||logPhoneNums.size()==0){
			listView.onRefreshComplete();
			return;
		}
		String ids="";
		for(LogPhoneNum logPhoneNum :logPhoneNums){
			if(!StringUtil.isNullorEmpty(ids)) ids+=",";
			ids+=logPhoneNum.getSid();
		}
		map.put("ids", ids);
		http.post("http://api.example/app/logPhoneNum", map, new AjaxCallBack<Object>() {

			@Override
			public void onLoading(long count, long current) {
			}

			@Override
			public void onSuccess(Object obj) {
				try {
					// Parses the response text; if the body is not in the expected form, the catch
					// below closes the spinner.
					ResultMap resultMap = new ResultMap((String)obj);
					if(resultMap.isSuccess()){
						// The TypeToken keeps the element type so the "data" list is built as
						// LogPhoneNum objects.
						Type type = new TypeToken<ArrayList<LogPhoneNum>>() { }.getType();
			        	List<LogPhoneNum> remoteList = resultMap.getSubList("data", type);
			        	if(remoteList!=null){
			        		// Local marks win: for each local record, the first server record with
			        		// the same Sid takes its mark id and custom text before it is written
			        		// to the local database, and then the first page is reloaded.
			        		for(LogPhoneNum localLogPhoneNum: logPhoneNums){
			        			for(LogPhoneNum remoteLogPhoneNum : remoteList){
			        				if(localLogPhoneNum.getSid().equals(remoteLogPhoneNum.getSid())){
			        					remoteLogPhoneNum.setMarkId(localLogPhoneNum.getMarkId());
			        					remoteLogPhoneNum.setDiyMarkText(localLogPhoneNum.getDiyMarkText());
			        					db.update(remoteLogPhoneNum);
			        					break;
			        				}
			        			}
			        		}
			        		requestReload(true);
			        	}else{
			        		listView.onRefreshComplete();
			        	}
			            listView.onRefreshComplete();
					}else{
						UiUtils.showInfo(getContext(), "更新信息失败。请稍后重试");
						listView.onRefreshComplete();
					}
				} catch (Exception e) {
					listView.onRefreshComplete();
					e.printStackTrace();
				}
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFailure(Throwable e, int errorNo, String strMsg) {
				e.printStackTrace();
				UiUtils.showInfo(getContext(), "更新信息失败。请稍后重试");
				listView.onRefreshComplete();
			}
		});
	}
	/**
	 * 
	 * @param sendType 发送类型，2为拨打
	 * @param logPhoneNumSid 呼叫记录Sid
	 */
	private void saveMark(int sendType,String logPhoneNumSid) {
        try {
            Map<String, String> p = new HashMap<String, String>();
            
            LogMark log = new LogMark();
            log.setCallDuration(null);
            log.setContentTemplateId(null);
            log.setDiyContent("");
            log.setId(ScreenUtil.getUUid()); 
            log.setInsertTime(new Date());
            log.setLogPhoneNumId(logPhoneNumSid);
            log.setSentType(sendType);
            log.setText(null);
            log.setType(null);
            
            FinalDb db = DbHelper.instance(getContext());
            db.save(log);
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
    }
	
}
