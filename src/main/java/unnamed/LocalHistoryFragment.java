/*
 * Shows the logged-in courier's call records from the local database in four tabs. Each tab is a
 * ViewPager with one page per group name and a row of dot indicators. onCreateView either waits
 * for a login through LoginPopup or restores the last chosen tab from preferences. A tab click
 * runs queryLogs, except tab 1, which first runs syncLogs to update open records from the server.
 * queryLogs fills the shared groupNames and logs lists, and refreshPages then rebuilds pages and
 * indicators from them. tabIndex picks the SQL filter and is read by both queryLogs and
 * refreshPages.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.entity.LogPhoneNum;
import com.syvobex.express.ui.component.MobileSlideViewGroup;
import com.syvobex.express.ui.component.MobileTabButtom4View;
import com.syvobex.express.ui.view.IVRHistoryItemView;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.DateUtils;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.PrefUtil;
import com.syvobex.express.util.ReflectUtil;
import com.syvobex.express.util.ResultMap;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.sqlite.DbModel;
import net.tsz.afinal.http.AjaxCallBack;

/**
 * The OnItemChangeListener methods at the end of the class take no action here.
 */
public class LocalHistoryFragment extends Fragment implements MobileSlideViewGroup.OnItemChangeListener {
	ViewPager pager;
	LinearLayout indicatorLayout ;
	MobileTabButtom4View tabs;
	LinearLayout loginRegion;
	ArrayList<IVRHistoryItemView> pages ;
	FinalDb db ;

	HashMap<String,LogPhoneNum> logCache ;
	HttpRequest http;
	
    private LinearLayout tipView;
    private ImageView indicator;
    private ImageView[] indicators;
	
	
	int pageSize = 30;
	/**
	 * Set back to 0 on each reload and raised by one after each finished query, so it counts the
	 * queries run since the last reload.
	 */
	int loadCount = 0;
	/**
	 * Rows of the current tab, replaced in place by queryLogs; refreshPages splits them into pages
	 * by groupName.
	 */
	List<LogPhoneNum> logs = new ArrayList<LogPhoneNum>();
	/**
	 * Distinct group names of the current tab, one pager page each, in query order; getGroupsInfo
	 * also overwrites this list.
	 */
	List<String> groupNames = new ArrayList<String>();

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frm_history,container,false); 
        http  = new HttpRequest(getActivity());
        db = DbHelper.instance(getActivity());
        bindViews(view);
        // With no courier, queryLogs and syncLogs return at once, so the tabs are only loaded
        // after LoginPopup reports key "1".
        if(Globel.courier==null){
			loginRegion.setVisibility(View.VISIBLE);
			loginRegion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LoginPopup.show(getActivity() ,new ResultCallback() {
						@Override
						public void execute(String key,Object value) {
							if("1".equals(key)){
								loginRegion.setVisibility(View.GONE);
								Globel.startProgressDialog(getActivity(),"历史", "正在更新历史信息，请稍等...");
								// The stored index is taken into tabIndex only when it names an
								// existing tab; swithTab receives the stored value either way.
								int lastSelectIndex = PrefUtil.read(getActivity(), "lastHistorySelectIndex", 0);
								if(lastSelectIndex>=0 && lastSelectIndex< tabs.getChildCount() ){
									tabIndex = lastSelectIndex;
								}
								tabs.swithTab(lastSelectIndex);
								// 未接通 closes the dialog when the server answers; the other tabs
								// read the local database at once, so it is closed here.
								if(tabIndex != 1){
									Globel.stopProgressDialog();
								}
							}
						}
					});
				}
			});
		}else{
			loginRegion.setVisibility(View.GONE);
			int lastSelectIndex = PrefUtil.read(getActivity(), "lastHistorySelectIndex", 0);
			if(lastSelectIndex>=0 && lastSelectIndex< tabs.getChildCount() ){
				tabIndex = lastSelectIndex;
			}
			tabs.swithTab(lastSelectIndex);
		}
		
		// consume clicks so they do not reach the views underneath
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		return view ;
	}
	
	private void bindViews(View view) {
		loginRegion = (LinearLayout)view.findViewById(R.id.llLoginRegion);
		pager = (ViewPager)view.findViewById(R.id.vpViewPager) ;
		indicatorLayout = (LinearLayout)view.findViewById(R.id.llViewGroup);
		
		// The tip is visible only when the current tab has no groups; tapping it reloads that tab.
		tipView = (LinearLayout)view.findViewById(R.id.llTip);
		tipView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Globel.startProgressDialog(getActivity(),  "更新呼叫记录", "正在更新...    ");
				queryLogs(true, true);
				// queryLogs reads the database within the same call, so the dialog is closed after
				// a fixed 200 ms delay rather than from a callback.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Globel.stopProgressDialog();
					}
				}, 200);
			}
		});
		
		pager.setOnPageChangeListener(new HistoryPageListener());
		pages = new ArrayList<IVRHistoryItemView>() ;
		
		tabs = (MobileTabButtom4View)view.findViewById(R.id.mtvTabs);
		tabs.setTabName(new String[]{"可派件","未接通","未反馈","已标记"});
		tabs.setTabChangeListener(new MobileTabButtom4View.OnTabClickListener() {
			@Override
			public void onTabClicked(int flag) {
				tabIndex = flag;
				// Saved under the same key that onCreateView reads, so the next start opens this
				// tab.
				PrefUtil.write(getActivity(), "lastHistorySelectIndex", tabIndex);
				if(tabIndex!= 1 ){
					queryLogs(true, true);
				}else{
					syncLogs();
				}
			}
		});
		
		
	}
	
	// refreshes today's not yet finished calls from the server before showing them; like
	// queryLogs, it returns without change when no courier is logged in
	private void syncLogs(){
		if(Globel.courier==null){
			return;
		}
		Globel.startProgressDialog(getActivity(),  "更新呼叫记录", "正在更新...    ");
		String ids = "";
		// Only hours and minutes are cleared, so 14:35:20 becomes 00:00:20; the cutoff written
		// into the SQL is whatever DateUtils.DateFormatShort makes of it.
		Date dt =new Date();
		dt.setHours(0);
		dt.setMinutes(0);
		// Picks today's rows of this courier whose status is outside the listed set; only their
		// sids are needed for the request.
		String strWhere = " l.uphone='"+ Globel.courier.mphone +"'  AND ( l.status<>'0'  and l.status<>'2'  and l.status<>'3'  and l.status<>'6'  and l.status<>'7'  and l.status<>'8') AND l.insertDate>='"+DateUtils.DateFormatShort(dt)+"' " ;		
		String sql = "select l.sid from LogPhoneNum l where " + strWhere	;
		List<DbModel> ls = db.findDbModelListBySQL(sql);
		if(ls!=null){
			// Builds a comma-separated list; sids 5, 9 and 12 give "5,9,12", because the comma is
			// added only once ids is non-empty.
			for (int i = 0; i < ls.size(); i++) {
				if(!StringUtil.isNullorEmpty(ids)){
					ids+=",";
				}
				ids += ls.get(i).getString("sid");
			}
		}
		
		// With no open records there is nothing to ask the server, so the tab is filled from the
		// database at once.
		if(StringUtil.isNullorEmpty(ids)){		
			Globel.stopProgressDialog();
			queryLogs(true, true); 
		}else{
		
			Map<String,String> map = new HashMap<String, String>();
			map.put("ids", ids);
			http.post("http://api.example/app/logPhoneNum", map, new AjaxCallBack<Object>(){
				@Override
				public void onLoading(long count, long current) {
				}
				@Override
				public void onSuccess(Object obj) {
					Globel.stopProgressDialog();
					try {
						ResultMap resultMap = new ResultMap((String)obj);
						if(resultMap.isSuccess()){ 
							Type type = new TypeToken<ArrayList<LogPhoneNum>>(){}.getType();
							// Each record returned under "data" is written back with db.update, so
							// the following queryLogs sees the server's states.
							List<LogPhoneNum> ls =resultMap.getSubList("data",type);
							if(ls!=null){
								for (LogPhoneNum logPhoneNum : ls) {
									db.update(logPhoneNum);
								}
							}
						}else{
							UiUtils.showInfo(getActivity(), "更新信息失败。请稍后重试");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs after a parse error as well as after success, and onFailure does the
					// same, so the tab always shows local data in the end.
					queryLogs(true, true); 
				}
				@Override
				public void onStart() {
				}			
				@Override
				public void onFailure(Throwable e, int errorNo, String strMsg) {
					Globel.stopProgressDialog();
					e.printStackTrace();
					queryLogs(true, true); 
				}
			});
		}
	}
	
	
	
	/**
	 * Rebuilds every page from logs and groupNames. The current page index is kept so that the
	 * same position can be shown again after the rebuild.
	 */
	private void refreshPages(){
		int currentItem = pager.getCurrentItem();
		
		indicatorLayout.removeAllViews();
		pager.removeAllViews();
		if(groupNames!=null && groupNames.size()>0){
			tipView.setVisibility(View.GONE);
			indicators = new ImageView[groupNames.size()];
			
			// For each group name, the matching entries are collected by scanning all of logs;
			// logs in groups A, A, B give two pages holding 2 and 1 entries.
			pages.clear();
			 for (int i = 0; i < indicators.length; i++) {
				 indicator = new ImageView(getActivity());
				 indicator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				 indicators[i] = indicator;
	             // The first dot starts highlighted because a new adapter starts at page 0.
	             if (i == 0) {
	            	 indicators[i].setBackgroundResource(R.drawable.indicator_gray);
	             } else {
	            	 indicators[i].setBackgroundResource(R.drawable.indicator);
	             }
	             indicatorLayout.addView(indicators[i]);
	             
	             ArrayList<LogPhoneNum> ls = new ArrayList<LogPhoneNum>();
				for (LogPhoneNum log : logs) {
					if(log.getGroupName().equals(groupNames.get(i))){
						ls.add(log);
					}
				}
				// A page asking for "load" triggers reloadLogs, using the Boolean value when one
				// is given and true otherwise.
				IVRHistoryItemView view =  new IVRHistoryItemView(getActivity(),new ResultCallback() {
					@Override
					public void execute(String key,Object value) {
						if("load".equals(key)){
							if(value instanceof Boolean){
								reloadLogs((Boolean)value);
							}else{
								reloadLogs(true);
							}
						}
					}
				});
				// The second argument is true only on tabs 1 and 2.
				view.setLogPhoneNum(ls,tabIndex==1 || tabIndex==2);
				
				pages.add(view);
			} 
			pager.setAdapter(new HistoryPagerAdapter());
			// Returns to the earlier page only if it still exists; from page 3 with two new
			// groups, the pager stays on page 0.
			if(currentItem>=0 && currentItem<pages.size()){
				pager.setCurrentItem(currentItem);
			}
		}else{
			// With no groups, the old adapter is only notified and the tip is shown in place of
			// pages.
			if(pager.getAdapter()!=null){
				pager.getAdapter().notifyDataSetChanged();
			}
			
			tipView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Serves the views held in pages directly; setPrimaryItem records the view the pager treats as
	 * current.
	 */
	class HistoryPagerAdapter extends PagerAdapter{
		private View primaryView;

    	@Override
    	public void setPrimaryItem(ViewGroup container, int position, Object object) {
            primaryView = (View) object;
        }

    	public View getPrimaryItem() {
    		return primaryView; 	
    	}
    	
		@Override
		public int getCount() {
			return pages==null ? 0:pages.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			// refreshPages may have shrunk pages since the view was added, so indexes past the end
			// are skipped.
			if(arg1 < pages.size()){
				((ViewPager) arg0).removeView(pages.get(arg1));
			}
		}
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(pages.get(arg1));
			return pages.get(arg1);
		}
	}
	
	class HistoryPageListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
	        // Gives the selected dot the gray drawable and every other dot the plain one.
	        for (int i = 0; i < indicators.length; i++) {
	        	indicators[position].setBackgroundResource(R.drawable.indicator_gray);
	            if (position != i){
	            	indicators[i].setBackgroundResource(R.drawable.indicator);
	            }
	        }
			
		}		
	}
	/**
	 * Used by the page callback; it reloads or continues the current tab without asking for the
	 * loading flag.
	 */
	void reloadLogs(boolean isReload){
		queryLogs(isReload,false);
	}
	/**
	 * Tab position 0 to 3 that picks the status filter in queryLogs; any other value leaves only
	 * the base filter.
	 */
	private int tabIndex =0;
	/**
	 * Runs two SQL queries for the current tab, the distinct group names and then the full rows,
	 * then rebuilds the pages. Both queries use the same filter, so each row's group has a page.
	 */
	void queryLogs(boolean isReload,boolean showLoading){
		if(isReload){
			loadCount = 0;
		}
		

		if(Globel.courier==null){
			return;
		}
		
		Date dt =new Date();
		dt.setHours(0);
		dt.setMinutes(0);
		
		// each tab shows the logs with a different set of call states
		String strWhere = " l.uphone='"+ Globel.courier.mphone +"' and (l.isRecalled is null or l.lastLogSid<>'1')" ;
		if(tabIndex == 0){
			strWhere += "  AND (l.status='0' OR l.status='3'  OR l.status='6' OR l.status='8') AND l.insertDate>='"+DateUtils.DateFormatShort(dt)+"' " ;
		}else if (tabIndex==1){    
			strWhere += " AND ( l.status='-2'  OR l.status='1'  OR l.status='4' OR l.status='7' OR l.status='-9' OR l.status='-10' OR l.status='-11') AND l.insertDate>='"+DateUtils.DateFormatShort(dt)+"' " ;
		}else if (tabIndex==2){    
			strWhere += " AND l.status='2' AND l.insertDate>='"+DateUtils.DateFormatShort(dt)+"' " ;
		}else if (tabIndex==3){    
			// Tab 3 has no date limit and takes every row carrying a mark id or a custom mark
			// text.
			strWhere += " AND ((l.markId is not null and l.markId<>'') or (l.diyMarkText is not null and l.diyMarkText<>''))" ;
		}
		
		groupNames.clear();		
		String sql = "select distinct l.groupName from LogPhoneNum l where "	;
		sql+= strWhere	;
		List<DbModel> ls = db.findDbModelListBySQL(sql);
		if(ls!=null){
			for (int i = 0; i < ls.size(); i++) {
				groupNames.add(ls.get(i).getString("groupName"));
			}
		}

		// The left join keeps rows with no LogPhoneNumFlag entry; flag and lastMessage are renamed
		// lastLogSid and isRecalled so ReflectUtil fills those LogPhoneNum fields by name.
		sql =" select l.sid,l.userId,l.uphone,l.uname,l.phoneNum,l.latitude,l.longitude,l.senttype,l.contentTemplateId,l.diyContent,l.insertDate,l.groupId, "
				+ "l.groupName,l.markId,l.diyMarkText,l.batchTime,l.status,l.callId,l.startTime,l.endTime,l.callDuration, "
				+ "l.beforeBalance,l.nowDeduct,l.nowBalance,l.isIvrSms,l.ivrSmsType,l.ivrSmsContent,l.ivrSmsTemplateId,l.ivrSmsStatus,l.redialNum, "
			+" f.flag as lastLogSid, f.lastMessage  as isRecalled  "
		+" from LogPhoneNum l  left join LogPhoneNumFlag f on l.sid=f.sid " 
		+ " where "	;
		sql+= strWhere+" order by  insertDate desc "	;
		
		List<DbModel> l =db.findDbModelListBySQL(sql);		
		List<LogPhoneNum> list = new ArrayList<LogPhoneNum>();
		for (DbModel dbModel : l) {
			LogPhoneNum info =new LogPhoneNum();
			ReflectUtil.setFieldValues(info, dbModel.getDataMap());
			
			list.add(info);
		}
		
		// Cleared and refilled in place because refreshPages reads this same list.
		logs.clear();
		if(list!=null && list.size()>0){
			logs.addAll(list);
		}
		
		
		refreshPages();
		
		loadCount++;

	}
	
	/**
	 * Returns every group name of the courier regardless of tab and overwrites groupNames; needs a
	 * logged-in courier, as Globel.courier is dereferenced.
	 */
	public String[] getGroupsInfo(){
		groupNames.clear();
		String sql = "select distinct groupName from LogPhoneNum where uphone='"+ Globel.courier.mphone +"'"	;
		List<DbModel> ls = db.findDbModelListBySQL(sql);
		if(ls!=null){
			for (int i = 0; i < ls.size(); i++) {
				groupNames.add(ls.get(i).getString("groupName"));
			}
		}
		return groupNames!=null? groupNames.toArray(new String[groupNames.size()]):new String[0];
	}
	
	public void switchGroup(int index){
		// Ignores the page already shown and any index outside the current pages.
		if(index!=pager.getCurrentItem() && index>=0 && index<pages.size()){
			pager.setCurrentItem(index);
		}
	}

	@Override
	public void onItemChange(int curItem) {
		
	}

	@Override
	public void showMenu() {
		
	}
}
