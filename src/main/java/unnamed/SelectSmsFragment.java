/*
 * Builds one template page per entry of Globel.ivrNotifyTemplates and restores the last used page
 * from preferences. rebuildPages recreates every page and clears MainActivity's selectedSound and
 * lastUserName. updateView shows either Next or Send and Cancel, depending on whether MainActivity
 * holds selected phones. sendSms needs a logged-in courier and a saved company name. It then
 * checks the text of the pager's primary page, stores the template, text and page index in
 * MainActivity and preferences, and opens the SMS log screen.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.entity.IVRTemplate;
import com.syvobex.express.entity.SMSTemplate;
import com.syvobex.express.ui.MainActivity;
import com.syvobex.express.ui.view.SMSTemplateEditView;
import com.syvobex.express.util.PrefUtil;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;

import java.util.ArrayList;

/**
 * Fragment for picking an SMS notice template from a pager, one page per entry of
 * Globel.ivrNotifyTemplates, and passing it on for sending.
 */
public class SelectSmsFragment extends Fragment implements View.OnClickListener {
	
	ViewPager pager ;
	LinearLayout indicatorLayout ;
	/**
	 * Views in the same order as Globel.ivrNotifyTemplates; the list is replaced as a whole on
	 * every rebuild, dropping edits made on the old pages.
	 */
	ArrayList<SMSTemplateEditView> templateViews ;
	
	Button switchButton;
	Button nextButton ;
	Button sendButton ;
	Button cancelButton ;
	
	
	
    private ImageView indicator;
    private ImageView[] indicators;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frm_select_record,container,false); 
        bindViews(view); 
		return view;
	}
	
	
	private void bindViews(View view) {
		pager = (ViewPager)view.findViewById(R.id.vpIVRViewPager) ;
		indicatorLayout = (LinearLayout)view.findViewById(R.id.llViewGroup);
		
		switchButton = (Button)view.findViewById(R.id.btnSwitch);
		switchButton.setOnClickListener(this);
		nextButton = (Button)view.findViewById(R.id.btnNext);
		nextButton.setOnClickListener(this);
		sendButton = (Button)view.findViewById(R.id.btnSend);
		sendButton.setOnClickListener(this);
		cancelButton = (Button)view.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(this);
		
		rebuildPages();
		updateView();
		// consume clicks so they do not reach the views underneath
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	
	/**
	 * The null checks let this run before bindViews has set the buttons.
	 */
	public void updateView(){
		if(MainActivity.getInstance().selectedPhones!=null && MainActivity.getInstance().selectedPhones.size()>0){
			if(nextButton!=null){
				nextButton.setVisibility(View.GONE);
			}
			if(sendButton!=null){
				sendButton.setVisibility(View.VISIBLE);
			}
			if(cancelButton!=null){
				cancelButton.setVisibility(View.VISIBLE);
			}
		}else{
			if(nextButton!=null){
				nextButton.setVisibility(View.VISIBLE);
			}
			if(sendButton!=null){
				sendButton.setVisibility(View.GONE);
			}
			if(cancelButton!=null){
				cancelButton.setVisibility(View.GONE);
			}
		}
	}
	
	public void updateSMSView(){
		rebuildPages();
	}
	
	private void rebuildPages(){
		// Cleared so that a selection from an earlier round is not carried into the new pages.
		MainActivity.getInstance().selectedSound = null;
		MainActivity.getInstance().lastUserName = null;
		templateViews = new ArrayList<SMSTemplateEditView>();
		templateViews.clear();
		for (IVRTemplate tmp: Globel.ivrNotifyTemplates) {
			SMSTemplateEditView view = new SMSTemplateEditView(getActivity(),new ResultCallback() {
				@Override
				public void execute(String contentType,Object value) {
					
				}
			});
			
			view.updateTemplate(tmp);
			templateViews.add(view);
		}
		
		pager.setVisibility(View.VISIBLE);
		indicators = new ImageView[templateViews.size()];
		
		indicatorLayout.removeAllViews();
		pager.removeAllViews();
		 for (int i = 0; i < templateViews.size(); i++) {
			 indicator = new ImageView(getActivity());
			 indicator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			 indicators[i] = indicator;
             // The first dot starts highlighted because the new adapter starts at page 0.
             if (i == 0) {
            	 indicators[i].setBackgroundResource(R.drawable.indicator_f);
             } else {
            	 indicators[i].setBackgroundResource(R.drawable.indicator);
             }
             indicatorLayout.addView(indicators[i]);
		}
		
		pager.setAdapter(new TemplatePagerAdapter());
		pager.setOnPageChangeListener(new TemplatePageListener());
		
		// Written by sendSms after a passing check; a stored 2 with three templates opens the
		// third page, and with two templates the pager stays on the first.
		int lastSelectIndex = PrefUtil.read(getActivity(), "lastSelectSMSIndex", 0);
		if(lastSelectIndex < templateViews.size()){
			pager.setCurrentItem(lastSelectIndex);
		}
	}
	



	/**
	 * The pager sets the primary item to the page it treats as current, and sendSms reads that
	 * view through getPrimaryItem.
	 */
	class TemplatePagerAdapter extends PagerAdapter{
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
			return templateViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView( templateViews.get(arg1));
		}
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView( templateViews.get(arg1));
			return  templateViews.get(arg1);
		}
	}
	
	class TemplatePageListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {		
		}

		@Override
		public void onPageSelected(int position) {	
	        // Gives the selected dot the indicator_f drawable and every other dot the plain one.
	        for (int i = 0; i < indicators.length; i++) {
	        	indicators[position].setBackgroundResource(R.drawable.indicator_f);
	            if (position != i){
	            	indicators[i].setBackgroundResource(R.drawable.indicator);
	            }
	        }
			
		}		
	}

	@Override
	public void onClick(View v) {
		// Next and Send both lead to sendSms; Switch rebuilds the pages, and Cancel empties the
		// selected phones before returning to the history screen.
		switch (v.getId()) {
		case R.id.btnCancel:
			if(MainActivity.getInstance().selectedPhones!=null){
				MainActivity.getInstance().selectedPhones.clear();
			}
			MainActivity.getInstance().showHistoryFragment();
			break;
		case R.id.llAddSoundTemplate:
			// Only opens the login popup; nothing follows when it closes.
			if(Globel.courier==null){
				LoginPopup.show(getActivity(), new ResultCallback() {
					@Override
					public void execute(String key , Object value) {
	
					}
				});
			}
			break;
		case R.id.btnNext:
		case R.id.btnSend:
			sendSms();
			break;
		case R.id.btnSwitch:
			rebuildPages();
			break;
		}
	}
	
	/**
	 * Each missing precondition opens a popup and ends the call; after login or after a company
	 * name is entered, the pages are rebuilt and the user has to press again.
	 */
	void sendSms(){
		if(Globel.courier==null){		
			LoginPopup.show(getActivity(), new ResultCallback() {
				@Override
				public void execute(String key , Object value) {
					rebuildPages();
				}
			});
		}else{
			String company = PrefUtil.read(getActivity(), "userCompany", "");
			if(StringUtil.isNullorEmpty(company)){				
				CompanyEditPopup.show(getActivity(), "",new ResultCallback() {
					@Override
					public void execute(String key , Object value) {
						// The popup passes the entered company name as key.
						PrefUtil.write(getActivity(), "userCompany", key);
						
						
						updateSMSView();
					}
				});
			}else{
				SMSTemplateEditView view = (SMSTemplateEditView)((TemplatePagerAdapter)pager.getAdapter()).getPrimaryItem();
				
				IVRTemplate ivrTemp = view.getIVRTemplate();
				// The checked text is the page's welcome text followed by the template content.
				String ivrText = view.getWelcomeContent()+ ivrTemp.getContent();
				if (StringUtil.isNullorEmpty(ivrText)) {
					UiUtils.showInfo(getActivity(), "请编辑短信的内容");
				}else if( ivrText.indexOf("{place}") >= 0){
					UiUtils.showInfo(getActivity(), "亲，地点信息没还有填写哦~");
				}else if(ivrText.indexOf("{time}") >= 0){
					UiUtils.showInfo(getActivity(), "亲，时间信息没还有填写哦~");
				}else if((ivrText.replace("{number}", "111").replace("{courier}", "")+ Globel.courier.mphone).length() >60){
					UiUtils.showInfo(getActivity(), "亲，短信内容不能超过60字~");
				}else{
					
					// Keeps the template id, the page's parameter values and the raw content with
					// its placeholders.
					SMSTemplate temp = new SMSTemplate();
					temp.setSid(ivrTemp.getId());
					temp.setValueSequ(view.getIVRTemplate().getSMSParamValues()); 
					temp.setTmpContent(ivrTemp.getContent());
					// lastPhone receives the page's group name.
					MainActivity.getInstance().lastPhone = view.getGroupName();
					// ivrText already starts with the welcome text.
					MainActivity.getInstance().lastUserName =  ivrText
							                .replace("{number}", "--").replace("{courier}", "");
				    MainActivity.getInstance().smsTemplate = temp; 
				    // Saved only after the checks pass, so the next rebuild opens this page.
				    PrefUtil.write(getActivity(), "lastSelectSMSIndex", pager.getCurrentItem());
					MainActivity.getInstance().showSmsLogFragment();
				}
			}
		}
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
		// The pager's child views are removed before the fragment goes.
		if (pager != null) {
			pager.removeAllViews();
		}
		super.onDestroy();
	}
}
