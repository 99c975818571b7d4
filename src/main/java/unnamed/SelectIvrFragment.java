/*
 * A screen where the user picks a message to send, either a text template spoken by synthesis or a
 * recorded sound, shown as swipeable pages in one of two ViewPagers with a row of dot indicators.
 * The switch button toggles the mode, and each switch rebuilds that mode's page views and dots
 * from scratch. submit() checks the current page, writes the choice into shared fields on the
 * MainActivity instance and opens the call log screen. A recording with no template id is first
 * uploaded as Base64; when the server returns an id, submit() runs again. The last page index of
 * each mode is kept in preferences and restored on the next rebuild.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.entity.IVRTemplate;
import com.syvobex.express.entity.TSoundItem;
import com.syvobex.express.ui.MainActivity;
import com.syvobex.express.ui.view.IVRTemplateEditView;
import com.syvobex.express.ui.view.RecordEditView;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.FileUtils;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.NetworkUtil;
import com.syvobex.express.util.PrefUtil;
import com.syvobex.express.util.ResultMap;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxCallBack;

public class SelectIvrFragment extends Fragment implements OnClickListener {

	ViewPager ivrPager;
	ViewPager recordPager;
	LinearLayout indicatorLayout;

	/**
	 * Rebuilt as a new list on every show of the matching mode, so the adapters always read the
	 * most recent set of page views.
	 */
	ArrayList<IVRTemplateEditView> ivrViews;
	ArrayList<RecordEditView> recordViews;

	Button switchButton, nextButton, sendButton, cancelButton;

	private ImageView dotImage;

	/**
	 * Shared by both page change listeners; it holds the dots of whichever mode was shown last.
	 */
	private ImageView[] indicatorImages;

	int ivrMode = 0;
	int recordMode = 1;

	/**
	 * The mode survives view recreation while this fragment instance lives, because bindViews
	 * builds pages from it.
	 */
	int currentMode = ivrMode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frm_select_record, container,
				false);
		bindViews(view);
		return view;
	}

	private void bindViews(View view) {
		ivrPager = (ViewPager) view.findViewById(R.id.vpIVRViewPager);
		recordPager = (ViewPager) view.findViewById(R.id.vpRecordViewPager);
		indicatorLayout = (LinearLayout) view.findViewById(R.id.llViewGroup);
		switchButton = (Button) view.findViewById(R.id.btnSwitch);
		switchButton.setOnClickListener(this);
		nextButton = (Button) view.findViewById(R.id.btnNext);
		nextButton.setOnClickListener(this);
		sendButton = (Button) view.findViewById(R.id.btnSend);
		sendButton.setOnClickListener(this);
		cancelButton = (Button) view.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(this);
		if (currentMode == ivrMode) {
			showIvrPages();
			switchButton.setText("录音");
		} else {
			showRecordPages();
			switchButton.setText("合成");
		}
		// Button visibility depends on whether phones were already chosen, not on the mode.
		updateView();

		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// consume clicks so they don't reach the views underneath
			}
		});
	}

	/**
	 * With phones already chosen, Send and Cancel are shown and Next is hidden; otherwise only
	 * Next is shown. The null checks let this run before onCreateView has bound the buttons.
	 */
	public void updateView() {
		if (MainActivity.getInstance().selectedPhones != null
				&& MainActivity.getInstance().selectedPhones.size() > 0) {
			if (nextButton != null) {
				nextButton.setVisibility(View.GONE);
			}
			if (sendButton != null) {
				sendButton.setVisibility(View.VISIBLE);
			}
			if (cancelButton != null) {
				cancelButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (nextButton != null) {
				nextButton.setVisibility(View.VISIBLE);
			}
			if (sendButton != null) {
				sendButton.setVisibility(View.GONE);
			}
			if (cancelButton != null) {
				cancelButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Rebuilds the pages of the current mode without changing it, e.g. after a company code is
	 * saved.
	 */
	public void updateIVRView() {
		if (currentMode == ivrMode) {
			showIvrPages();
		} else {
			showRecordPages();
		}
	}

	private void showIvrPages() {

		// Clearing the previous choice stops a sound or text from one mode from leaking into a
		// later submit.
		MainActivity.getInstance().selectedSound = null;
		MainActivity.getInstance().lastUserName = null;

		ivrViews = new ArrayList<IVRTemplateEditView>();
		ivrViews.clear();
		for (IVRTemplate tmp : Globel.ivrTemplates) {
			IVRTemplateEditView view = new IVRTemplateEditView(getActivity(),
					new ResultCallback() {

						@Override
						public void execute(String status, Object result) {

						}
					});
			view.updateTemplate(tmp);
			ivrViews.add(view);

		}
		// Only one pager is visible at a time; the other is emptied and hidden.
		recordPager.removeAllViews();
		recordPager.setVisibility(View.GONE);
		ivrPager.setVisibility(View.VISIBLE);

		// One dot per page; dot 0 gets the focused drawable because a newly set adapter starts on
		// page 0.
		indicatorImages = new ImageView[ivrViews.size()];

		indicatorLayout.removeAllViews();

		ivrPager.removeAllViews();
		for (int i = 0; i < ivrViews.size(); i++) {
			dotImage = new ImageView(getActivity());
			dotImage.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			indicatorImages[i] = dotImage;

			if (i == 0) {
				indicatorImages[i]
						.setBackgroundResource(R.drawable.indicator_f);
			} else {
				indicatorImages[i]
						.setBackgroundResource(R.drawable.indicator);
			}

			indicatorLayout.addView(indicatorImages[i]);
		}

		ivrPager.setAdapter(new IvrPagerAdapter());
		ivrPager.setOnPageChangeListener(new IvrPageChangeListener());

		// The index saved by submit is restored only if it still fits; e.g. saved 4 with 3
		// templates leaves the pager on page 0.
		int lastSelectIndex = PrefUtil.read(getActivity(), "lastSelectIndex", 0);
		if(lastSelectIndex<ivrViews.size()){
			ivrPager.setCurrentItem(lastSelectIndex);
		}
	}

	private void showRecordPages() {
		MainActivity.getInstance().selectedSound = null;
		MainActivity.getInstance().lastUserName = null;
		recordViews = new ArrayList<RecordEditView>();
		recordViews.clear();

		// Sounds belong to the logged-in courier, newest first; with no courier the list stays
		// empty and only the blank page is built.
		List<TSoundItem> list = null;
		if (Globel.courier != null) {
			list = DbHelper
					.instance(getActivity())
					.findAllByWhere(
							TSoundItem.class,
							"userId='" + Globel.courier.sid + "'",
							" insertDate desc ");
		}
		if (list == null) {
			list = new ArrayList<TSoundItem>();
		}
		// A sound whose local file is gone is dropped only if it also has no template id, so an
		// already uploaded sound stays selectable. A null entry is not skipped and gets a page
		// with no sound.
		for (TSoundItem tSoundItem : list) {
			if (tSoundItem != null) {
				File file = new File(tSoundItem.getSoundPath());
				if (!file.exists()||!file.isFile()) {
					if (StringUtil.isNullorEmpty(tSoundItem.getTemplateId())) {
						continue;
					}
				}
			}
			RecordEditView view = new RecordEditView(getActivity(),
					new ResultCallback() {

						@Override
						public void execute(String status, Object result) {
							// A "load" status rebuilds all record pages so a newly saved recording
							// appears.
							if ("load".equals(status)) {
								showRecordPages();
							}
						}
					});
			view.setSoundItem(tSoundItem);

			// Inserting at the front reverses the newest-first query: items [new, old] become
			// pages [old, new].
			recordViews.add(0, view);
		}
		// A blank page for a new recording is added in front only when there are fewer than five
		// pages; e.g. two sounds give [blank, old, new], five sounds give no blank page.
		if(recordViews.size()<5){
			RecordEditView view = new RecordEditView(getActivity(),
					new ResultCallback() {

						@Override
						public void execute(String status, Object result) {
							if ("load".equals(status)) {
								showRecordPages();
							}
						}
					});
			view.setSoundItem(null);

			recordViews.add(0, view);
		}

		ivrPager.removeAllViews();
		ivrPager.setVisibility(View.GONE);
		recordPager.setVisibility(View.VISIBLE);

		indicatorImages = new ImageView[recordViews.size()];

		indicatorLayout.removeAllViews();

		recordPager.removeAllViews();
		for (int i = 0; i < recordViews.size(); i++) {
			dotImage = new ImageView(getActivity());
			dotImage.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			indicatorImages[i] = dotImage;

			if (i == 0) {
				indicatorImages[i]
						.setBackgroundResource(R.drawable.indicator_f);
			} else {
				indicatorImages[i]
						.setBackgroundResource(R.drawable.indicator);
			}

			indicatorLayout.addView(indicatorImages[i]);
		}

		recordPager.setAdapter(new RecordPagerAdapter());
		recordPager.setOnPageChangeListener(new RecordPageChangeListener());

		// The saved value is a position, so if the blank page appears or disappears between
		// rebuilds it can land on a different sound.
		int lastSelectSoundIndex = PrefUtil.read(getActivity(), "lastSelectSoundIndex", 0);
		if(lastSelectSoundIndex<recordViews.size()){
			recordPager.setCurrentItem(lastSelectSoundIndex);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Cancel discards the chosen phones before returning to the history screen.
		case R.id.btnCancel:
			// 点击取消
			if (MainActivity.getInstance().selectedPhones != null) {
				MainActivity.getInstance().selectedPhones.clear();
			}
			MainActivity.getInstance().showHistoryFragment();
			break;
		case R.id.btnSend:
		// Send and Next share one path; updateView only decides which of them is visible.
		case R.id.btnNext:
			// 下一步
			submit();
			break;
		case R.id.btnSwitch:
			// 点击切换
			if (currentMode == ivrMode) {
				// 录音
				showRecordPages();
				currentMode = recordMode;
				switchButton.setText("合成");
			} else {
				// 合成
				showIvrPages();
				currentMode = ivrMode;
				switchButton.setText("录音");
			}
			break;
		case R.id.llAddSoundTemplate:
			// 点击新增语音
			if (Globel.courier == null) {
				LoginPopup.show(getActivity(), new ResultCallback() {

					@Override
					public void execute(String status, Object result) {
			
					}
				});
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Serves the prebuilt views in ivrViews; each page object is the view itself, which is why
	 * isViewFromObject compares identity.
	 */
	class IvrPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return ivrViews.size();
		}

		private View currentView;

		/**
		 * Records the page the pager treats as current so submit can read the template view shown.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			currentView = (View) object;
		}

		public View getPrimaryItem() {
			return currentView;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(ivrViews.get(arg1));
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(ivrViews.get(arg1));
			return ivrViews.get(arg1);
		}

	}

	/**
	 * Same scheme as the template adapter, over recordViews.
	 */
	class RecordPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return recordViews.size();
		}

		private View currentView;

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			currentView = (View) object;
		}

		public View getPrimaryItem() {
			return currentView;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			// The list may have been rebuilt shorter since the page was created, so an index past
			// its end is skipped.
			if(recordViews.size()-1>=arg1){
				((ViewPager) arg0).removeView(recordViews.get(arg1));
			}
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(recordViews.get(arg1));
			return recordViews.get(arg1);
		}

		/**
		 * POSITION_NONE makes the pager drop and recreate every page when its data set changes.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	class IvrPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Marks the selected dot as focused and resets every other dot.
		 */
		@Override
		public void onPageSelected(int position) {

			for (int i = 0; i < indicatorImages.length; i++) {
				indicatorImages[position]
						.setBackgroundResource(R.drawable.indicator_f);

				if (position != i) {
					indicatorImages[i]
							.setBackgroundResource(R.drawable.indicator);
				}
			}

		}

	}
	class RecordPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {

			for (int i = 0; i < indicatorImages.length; i++) {
				indicatorImages[position]
						.setBackgroundResource(R.drawable.indicator_f);

				if (position != i) {
					indicatorImages[i]
							.setBackgroundResource(R.drawable.indicator);
				}
			}

		}

	}
	/**
	 * Checks run in order: network, then login, then the mode-specific checks; the first failure
	 * shows a popup or message and stops.
	 */
	void submit(){
		
		if (!NetworkUtil.isNetworkConnected(getActivity())) {
			AlertPopup.show(getActivity(), "网络提醒", "没有找到网络!\n\n请设置网络连接,稍后重试!",
					"确定", null, null);
		} else if (Globel.courier == null) {
			// After login the pages are rebuilt, because the record list depends on the courier;
			// the user then has to press again.
			LoginPopup.show(getActivity(), new ResultCallback() {

				@Override
				public void execute(String status, Object result) {
					if(currentMode==ivrMode){
						showIvrPages();
						switchButton.setText("录音");
					}else{
						showRecordPages();
						switchButton.setText("合成");
					}
					
				}
			});
		} else {

			if (currentMode == ivrMode) {
				// A company code is required before a template can be sent; the popup saves it and
				// rebuilds pages but does not retry submit.
				String company=PrefUtil.read(getActivity(), "userCompany", "");
				if(StringUtil.isNullorEmpty(company)){
					CompanyEditPopup.show(getActivity(), "",
							new ResultCallback() {

								@Override
								public void execute(String companyCode, Object result) {
									PrefUtil.write(getActivity(), "userCompany", companyCode);
									updateIVRView();
								}
							});
				}else{
					// The template view comes from the adapter's primary item, not from
					// getCurrentItem.
					IvrPagerAdapter adapter = (IvrPagerAdapter) ivrPager
							.getAdapter();
					IVRTemplateEditView view = (IVRTemplateEditView) adapter
							.getPrimaryItem();
					IVRTemplate ivrTemp = view.getIVRTemplate();
					
					String ivrText = ivrTemp.getContent();
					if(StringUtil.isNullorEmpty(ivrText)){
						UiUtils.showInfo(
								getActivity(), "请编辑合成语音的内容");
					}else if (ivrText.indexOf("{place}")>=0) {
						UiUtils.showInfo(
								getActivity(), "亲，地点信息没还有填写哦~");
					}else if (ivrText.indexOf("{time}")>=0) {
						UiUtils.showInfo(
								getActivity(), "亲，时间信息没还有填写哦~");
					}else if (ivrText.length()>80) {
						UiUtils.showInfo(
								getActivity(), "亲，合成语音的内容不能超过90字~");
					}else if ((view.getGroupName().length()>=13)&&(view.isSendDespoitMessage()||view.isSendFailMessage())) {
						UiUtils.showInfo(
								getActivity(), "亲，送件地点信息不能超过13字~");
					} else {
						// Results travel through MainActivity fields: lastContent becomes
						// "templateId,paramValues", and currentTab is 1 only when a fail message
						// is sent, with its text in lastTitle.
						MainActivity.getInstance().lastPhone = view.getGroupName();
						MainActivity.getInstance().lastUserName = view
								.getWelcomeContent()+ivrText;
						MainActivity.getInstance().lastContent = view.getIVRTemplate().getId()
								+ "," + view.getIVRTemplate().getParamValues(true, view.isSendDespoitMessage());
						MainActivity.getInstance().lastUrl = view.getFailMessageParams();
						if (view.isSendFailMessage()) {
							MainActivity.getInstance().currentTab = 1;
							MainActivity.getInstance().lastTitle = view
									.getFailMessage();
						} else {
							MainActivity.getInstance().currentTab = 0;
						}
						// Saved so the next showIvrPages opens on the same template.
						PrefUtil.write(getActivity(), "lastSelectIndex", ivrPager.getCurrentItem());
						MainActivity.getInstance().showCallLogFragment();
					}
				}
			} else {
				// 录音
				RecordEditView view = recordViews
						.get(recordPager.getCurrentItem());
				TSoundItem soundTemp = view.getSoundItem();
				// The blank page carries no sound, so it cannot be submitted.
				if (soundTemp == null) {
					UiUtils.showInfo(
							getActivity(), "请录制发送的内容");
				} else {
					// The existing choice is kept only when it has a template id that differs from
					// this page's and both share the same sound path; in every other case the
					// current page's sound becomes the choice.
					if (MainActivity.getInstance().selectedSound != null
							&& !StringUtil.isNullorEmpty(MainActivity
									.getInstance().selectedSound
									.getTemplateId())) {
						if (!StringUtil.isNullorEmpty(MainActivity
								.getInstance().selectedSound.getTemplateId())
								&& !MainActivity
										.getInstance()
										.selectedSound
										.getTemplateId()
										.equals(soundTemp.getTemplateId())&&MainActivity.getInstance().selectedSound.getSoundPath().equals(soundTemp.getSoundPath())) {
							
						} else {
							MainActivity.getInstance().selectedSound = soundTemp;
						}
					} else {
						MainActivity.getInstance().selectedSound = soundTemp;
					}
					// The call screen shows this text and gives it to each record as its content.
					MainActivity.getInstance().lastUserName = MainActivity.getInstance().selectedSound.getTitle();

					if (view.isSendFailMessage()) {
						MainActivity.getInstance().currentTab = 1;
					} else {
						MainActivity.getInstance().currentTab = 0;
					}
					PrefUtil.write(getActivity(), "lastSelectSoundIndex", recordPager.getCurrentItem());
					// A sound without a template id must be uploaded first; the upload's success
					// handler calls submit again, which then takes the other branch.
					if (StringUtil.isNullorEmpty(MainActivity
							.getInstance().selectedSound
							.getTemplateId())) {
						uploadRecording();
					} else {
						MainActivity.getInstance().showCallLogFragment();
					}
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
	public void onDestroy(){
		// Detaches the page views from both pagers before the fragment is destroyed.
		if(ivrPager!=null)ivrPager.removeAllViews();
		if(recordPager!=null)recordPager.removeAllViews();
		super.onDestroy();
	}
	/**
	 * Returns silently when there is no chosen sound, no path or no file, so the user gets no
	 * message in those cases.
	 */
	void uploadRecording() {
		if (MainActivity.getInstance().selectedSound == null
				|| StringUtil.isNullorEmpty(MainActivity.getInstance().selectedSound
						.getSoundPath())) {
			return;
		}

		String filePath = MainActivity.getInstance().selectedSound.getSoundPath();
		File file = new File(filePath);
		if (!file.exists() || !file.isFile()) {
			return;
		}
		// The whole file is read into memory and sent as one Base64 string.
		byte[] data = FileUtils.getByte(file);

		Map<String, String> params = new HashMap<String, String>();
		// The sound's id is sent as its title, or an empty value for a sound with no id.
		if (!StringUtil.isNullorEmpty(MainActivity.getInstance().selectedSound
				.getId())) {
			params.put("ivrTitle", MainActivity.getInstance().selectedSound.getId());
		} else {
			params.put("ivrTitle", "");
		}
		params.put("ivrRecord",
				Base64.encodeToString(data, 0, data.length, Base64.DEFAULT));
		if (Globel.courier != null) {
			params.put("userId", Globel.courier.getSid());
		}

		// The progress dialog is closed in both onSuccess and onFailure.
		Globel.startProgressDialog(getActivity(), "上传录音",
				"正在上传录音文件，请稍等...");
		HttpRequest httpRequest = new HttpRequest(getActivity());
		httpRequest.post("http://record.example/app/uploadRecord", params,
				new AjaxCallBack<Object>() {

					@Override
					public void onSuccess(Object t) {
						Globel.stopProgressDialog();
						ResultMap resultMap = new ResultMap((String) t);
						if (!resultMap.isSuccess()) {
							UiUtils.showInfo(
									getActivity(), resultMap
											.getMessage("上传录音失败！请稍后重试"));
						} else {
							// A success response without a template id is handled as a failed
							// upload.
							if (StringUtil.isNullorEmpty(resultMap
									.get("templateId"))) {
								UiUtils.showInfo(
										getActivity(), resultMap
												.getMessage("上传录音失败！请稍后重试~"));
							} else {
								MainActivity.getInstance().selectedSound
										.setTemplateId(resultMap
												.get("templateId"));
								// Only a sound with an id is updated in the database; the new
								// template id is kept in memory either way.
								if (!StringUtil.isNullorEmpty(MainActivity
										.getInstance().selectedSound.getId())) {
									DbHelper.instance(getActivity()).update(
											MainActivity.getInstance().selectedSound);
								}

								// Runs submit again, now with a template id, so it goes on to the
								// call log screen.
								submit();
							}
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						Globel.stopProgressDialog();
						t.printStackTrace();
						UiUtils.showInfo(
								getActivity(), "上传录音失败！请稍后重试");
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
