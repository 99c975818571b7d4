/*
 * Runs the app's main screen, where a four-tab bar switches one container between the group-call,
 * SMS, history and profile fragments, with two log-list fragments reached through negative
 * indexes. onCreate loads the last logged-in courier from the local database into Globel.courier
 * and starts login. It then schedules an update check and either a first-run login popup or a
 * welcome coupon or notice. A local push receiver saves call-status records through
 * updateLogPhoneNum and refreshes the log lists, and other push types show coupons or pass a
 * captcha to the register popup. Each showTab call removes all fragments, clears their fields and
 * builds the chosen one again, so only the visible fragment's field is non-null afterwards.
 */
package com.syvobex.express.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.FrameLayout;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.entity.Coupon;
import com.syvobex.express.entity.Courier;
import com.syvobex.express.entity.LogMark;
import com.syvobex.express.entity.LogPhoneNum;
import com.syvobex.express.entity.SMSTemplate;
import com.syvobex.express.entity.TSoundItem;
import com.syvobex.express.receiver.SMSReceiver;
import com.syvobex.express.ui.component.MobileTab4View;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.PrefUtil;
import com.syvobex.express.util.ResultMap;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;
import com.google.gson.reflect.TypeToken;
import com.umeng.update.UmengUpdateAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.http.AjaxCallBack;

import unnamed.JsonUtil;
import unnamed.InvitePicPopup;
import unnamed.RegisterPopup;
import unnamed.CallListFragment;
import unnamed.LocalHistoryFragment;
import unnamed.SelectSmsFragment;
import unnamed.SelectIvrFragment;
import unnamed.UserInfoFragment;
import unnamed.CouponRemindPopup;
import unnamed.LoginPopup;
import unnamed.ResultCallback;
import unnamed.AnalyticsHelper;

public class MainActivity extends FragmentActivity {
	
	private static final String TAG = "MainActivity";

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no
	 * MainActivity is alive.
	 */
	private static MainActivity instance;
	public static MainActivity getInstance() {
		return instance;
	}

	MobileTab4View tabView;
	FrameLayout container;
	public int currentTab = -1;

	public CallListFragment callLogFragment;
	public CallListFragment smsLogFragment;

	public SelectSmsFragment smsFragment;  //短信
	public SelectIvrFragment ivrFragment;  //群呼
	
	public LocalHistoryFragment historyFragment;
	public UserInfoFragment userFragment;

	public TSoundItem selectedSound;  // 选中的声音模板
	public String lastPhone;
	public String lastUserName;
	public String lastContent;
	public String lastTitle;
	public String lastUrl;

	// 短信发送模板 和 短信要发送至的号码
	public SMSTemplate smsTemplate;  
	/**
	 * Filled by both showIvrFragment and showSmsFragment with one entry per selected number:
	 * "phone" alone, or "phone,sid" when a LogPhoneNum is attached, e.g. key 12345 with sid 7
	 * gives "12345,7".
	 */
	public ArrayList<String> selectedPhones;
	private FragmentManager fragmentManager;
	PushMsgReceiver pushReceiver;
	SMSReceiver smsReceiver;
	
	FinalDb database;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		instance = this;
		
		initViews();
		// The group-call tab is requested before the courier is loaded; the fragment is only built
		// when the committed transaction runs.
		showTab(0);
		
		database = DbHelper.instance(this);
		// The stored phone is put into the where clause below with each single quote doubled, e.g.
		// a'b becomes mphone='a''b'.
		String userName=PrefUtil.read(this, "lastLoginUserName", "");
		// 转义单引号,防止SQL注入
		List<Courier> list =  database.findAllByWhere(Courier.class, "mphone='"+userName.replace("'", "''")+"'" );
		// Only the first matching row is used; with no match Globel.courier keeps whatever value
		// it already had.
		if (list!=null&&list.size()>0){
			Globel.courier=list.get(0);
		}
		
		// The login callback refreshes whichever of the profile, group-call and SMS fragments
		// exist when it fires.
		this.login();
		
		final Handler handler1=new Handler();
		// After three seconds, check for an app update on any network, not only Wi-Fi.
		handler1.postDelayed(new Runnable(){
			@Override
			public void run() {
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.update(MainActivity.this);
			}
		}, 3 * 1000);
		
		final Handler handler=new Handler();
		// After one second, the first launch shows the login popup and later launches fetch the
		// welcome coupon or notice; both paths then check the invite picture.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				boolean isFirst = PrefUtil.read(MainActivity.this, "first_use", true);
				if(isFirst) {
					LoginPopup.show(MainActivity.this, new ResultCallback() {
						@Override
						public void execute(String name, Object result) {
							if(userFragment != null) {
								userFragment.showUserInfo();
							}
							
							if(ivrFragment != null) {
								ivrFragment.updateIVRView();
							}
							
							if(smsFragment != null) {
								smsFragment.updateSMSView();
							}
						}
					});
					// Cleared right after the popup is shown, whatever the user does in it, so
					// every later launch takes the coupon path.
					PrefUtil.write(MainActivity.this, "first_use", false);
				}
				else {
                    getCouponMessage();
				}
				
				// 显示邀请图片
				int count = PrefUtil.read(MainActivity.this, "show_invite_pic_count", 1);
				// The invite picture shows while the stored count, default 1, is at most 20.
				if(count <= 20) {
					InvitePicPopup.show(MainActivity.this, new ResultCallback() {
						@Override
						public void execute(String name, Object result) {
						}
					});
				}
			}
		}, 1000);
	}

	//得到优惠券信息
	public void getCouponMessage(){
		Map<String, String> postParams = new HashMap<String, String>();
		// Without a logged-in courier the request goes out without usersid, and onSuccess then
		// shows nothing.
		if(Globel.courier!=null){postParams.put("usersid",Globel.courier.sid);}
		HttpRequest httpRequest=new HttpRequest(this);
		httpRequest.post("http://api.example/app/getWelcomeInfo", postParams, new AjaxCallBack<Object>() {

					@Override
					public void onLoading(long count, long current) {}

					@Override
					public void onSuccess(Object s) {
						ResultMap resultMap = new ResultMap((String) s);
						// 已忽略的优惠券和已读公告按快递员记录，未登录时不提醒
						if(resultMap.isSuccess() && Globel.courier != null) {
							String type = resultMap.get("type");
							String couponTitle = resultMap.get("couponTitle");
							String couponContent = resultMap.get("couponContent");
							String couponData = resultMap.get("couponData");
							
							String notiseId = resultMap.get("notiseId");
							String notiseTitle = resultMap.get("notiseTitle");
							String notiseContent = resultMap.get("notiseContent");
							String notiseUrl = resultMap.get("notiseUrl");
							String notiseImageUrl = resultMap.get("notiseImageUrl");
							
							// A coupon is shown when couponData is present and either type is "0"
							// or no notice id came back; otherwise the notice branch runs.
							if(couponData != null && ("0".equals(type) || StringUtil.isNullorEmpty(notiseId))) {
								// 从缓存中读取上次优惠券编号
								PrefUtil.read(MainActivity.this, Globel.courier.sid, "");
								Type couponType = new TypeToken<ArrayList<Coupon>>() {}.getType();
								List<Coupon> couponList = resultMap.getSubList("couponData", couponType);
								if(couponList != null && couponList.size() > 0) {
									for(Coupon coupon: couponList) {
										CouponRemindPopup.show(MainActivity.this,
												coupon.getSid(), couponTitle, couponContent,
												null, null, false, coupon, new ResultCallback() {
											@Override
											public void execute(String name, Object result) {
											}
										});
										// Only the first coupon of the list gets a popup, because
										// the loop stops after one.
										break;
									}
								} 	
							} else {
								// 从缓存中读取已阅读的公告编号
								String key = Globel.courier.sid + "_2";
								// Read notice ids are kept per courier under sid plus "_2", e.g.
								// sid abc uses key "abc_2"; the check below is a substring search
								// over that stored string.
								String readNidsStr = PrefUtil.read(MainActivity.this, key, "");
								
								// 如果当前公告编号不存在阅读列表中
								if(notiseId != null && readNidsStr.indexOf(notiseId) < 0 && !"2".equals(notiseId)) {
									// Reached only when a notice id exists, is not found in the
									// read string and is not "2".
									CouponRemindPopup.show(MainActivity.this,
											notiseId, notiseTitle, notiseContent,
											notiseUrl, notiseImageUrl, false, null, new ResultCallback() {
										@Override
										public void execute(String name, Object result) {
										}
									});
								} 	
							}
						}
					}

					@Override
					public void onStart() {
					
					}
					
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						// A failed request is only printed; the user sees no prompt.
						t.printStackTrace();
					}
				});
	}
	
	/**
	 * 登录
	 */
	private void login() {
		// Both this callback and the first-run one refresh the same three fragments, skipping any
		// whose field is null.
		LoginPopup.login(this, new ResultCallback() {
			@Override
			public void execute(String name, Object result) {
				if(userFragment != null) {
					userFragment.showUserInfo();
				}
				
				if(ivrFragment != null) {
					ivrFragment.updateIVRView();
				}
				
				if(smsFragment != null) {
					smsFragment.updateSMSView();
				}
			}
		});
	}
	
	private void initViews() {
		tabView = (MobileTab4View) findViewById(R.id.mtvTabs);
		tabView.setTabName(new String[]{
			"群呼", "短信", "历史", "我的"
		});
		tabView.setTabChangeListener(new MobileTab4View.OnTabClickListener() {
			@Override
			public void onTabClicked(int tabIndex) {
				// removeAllFragments commits its own removal first; showTab then removes again,
				// clears the fields and builds the chosen tab.
				removeAllFragments();
				showTab(tabIndex);
			}
		});
		
		container = (FrameLayout) findViewById(R.id.flContainer);
		fragmentManager = getSupportFragmentManager();
		
		pushReceiver = new PushMsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("push_broadcast_message"); //消息广播
		// Highest priority so this receiver is ordered first among local receivers for the action.
		intentFilter.setPriority(Integer.MAX_VALUE);
		LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, intentFilter);
		
		smsReceiver = new SMSReceiver();
		IntentFilter sms = new IntentFilter();
		sms.addAction("android.provider.Telephony.SMS_RECEIVED");
		sms.setPriority(Integer.MAX_VALUE);
		// Registered on the activity context; onDestroy unregisters it, so SMS are only caught
		// while this activity exists.
		registerReceiver(smsReceiver, sms);
	}
	
	/**
	 * 设置选中号码并跳转群呼页面
	 */
	public void showIvrFragment(HashMap<String, LogPhoneNum> map) {
		// An empty map returns at once, leaving selectedPhones and the current tab unchanged.
		if (map.size() == 0)
			return;
		
		selectedPhones=new ArrayList<String>();
		for (Iterator<Map.Entry<String, LogPhoneNum>> it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, LogPhoneNum> item = it.next();
			LogPhoneNum logPhone=item.getValue();
			if (logPhone!=null) {
				selectedPhones.add(item.getKey()+","+logPhone.getSid());
			}else {
				selectedPhones.add(item.getKey());
			}
		}
		
		tabView.swithTab(0);
		
		if(ivrFragment != null) {
			// Refreshes the group-call fragment only if its field is set at this point.
			ivrFragment.updateView();
		}
	}

	public void showIvrFragment() {
		showTab(0);
	}

	public void showCallLogFragment() {
		// Index -1 is the call log list, which has no button on the tab bar.
		showTab(-1);
	}

	/**
	 * 设置选中号码并跳转短信页面
	 */
	public void showSmsFragment(HashMap<String, LogPhoneNum> selectPhoneMap) {
		if(selectPhoneMap.size() == 0) {
			return;
		}
		selectedPhones = new ArrayList<String>();
		for(Iterator<Map.Entry<String, LogPhoneNum>> it = selectPhoneMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, LogPhoneNum> item = it.next();
			LogPhoneNum logPhone = item.getValue();
			if(logPhone != null) {
				selectedPhones.add(item.getKey() + "," + logPhone.getSid());
			}
			else {
				selectedPhones.add(item.getKey());
			}
		}

		tabView.swithTab(1);
		
		if(ivrFragment != null) {
			ivrFragment.updateView();
		}
	}

	public void showSmsFragment() {
		showTab(1);
	}

	public void showSmsLogFragment() {
		// Index -2 is the SMS log list, also reachable only from code.
		showTab(-2);
	}

	public void showHistoryFragment() {
		tabView.swithTab(2);
	}
	
	private void showTab(int index) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// Hiding here means removing: every fragment is detached and its field nulled in this same
		// transaction, so each case below takes its creation branch. Tags are "fragment_" plus the
		// index, e.g. "fragment_-2".
		hideAllFragments(ft);

		switch (index) {

		case -2: // 短信记录列表
			if (smsLogFragment == null) {
				smsLogFragment = new CallListFragment();
				Bundle bundle = new Bundle();
				// Both log lists use the same fragment class and differ only in this isCall
				// argument: false here, true for the call log.
				bundle.putBoolean("isCall", false);
				smsLogFragment.setArguments(bundle);
				ft.add(R.id.flContainer, smsLogFragment, "fragment_" + index);
			} else {
				ft.show(smsLogFragment);
			}
			break;

		case -1: // 呼叫记录列表
			if (callLogFragment == null) {
				callLogFragment = new CallListFragment();
				Bundle bundle = new Bundle();
				bundle.putBoolean("isCall", true);
				callLogFragment.setArguments(bundle);
				ft.add(R.id.flContainer, callLogFragment, "fragment_" + index);
			} else {
				ft.show(callLogFragment);
			}
			break;

		case 0: //群呼
			if (ivrFragment == null) {
				ivrFragment = new SelectIvrFragment();
				ft.add(R.id.flContainer, ivrFragment, "fragment_" + index);
			} else {
				ft.show(ivrFragment);
			}
			break;

		case 1: //短信
			if (smsFragment == null) {
				smsFragment = new SelectSmsFragment();
				ft.add(R.id.flContainer, smsFragment, "fragment_" + index);
			} else {
				ft.show(smsFragment);
			}
			break;

		case 2: //历史
			if (historyFragment == null) {
				historyFragment = new LocalHistoryFragment();
				ft.add(R.id.flContainer, historyFragment, "fragment_" + index);
			} else {
				ft.show(historyFragment);
			}
			break;

		case 3://我的
			if (userFragment == null) {
				userFragment = new UserInfoFragment();
				ft.add(R.id.flContainer, userFragment, "fragment_" + index);
			} else {
				ft.show(userFragment);
			}
			break;
		// Any other index leaves the container empty after the removals.
		default:
			break;
		}
		
		// commit only schedules the transaction, so a new fragment is not attached yet when
		// showTab returns.
		ft.commit();
	}

	private void hideAllFragments(FragmentTransaction ft) {
		if (callLogFragment != null) {
			ft.remove(callLogFragment);
			callLogFragment = null;
		}

		if (smsLogFragment != null) {
			ft.remove(smsLogFragment);
			smsLogFragment = null;
		}

		if (ivrFragment != null) {
			ft.remove(ivrFragment);
			ivrFragment = null;
		}

		if (smsFragment != null) {
			ft.remove(smsFragment);
			smsFragment = null;
		}

		if (historyFragment != null) {
			ft.remove(historyFragment);
			historyFragment = null;
		}

		if (userFragment != null) {
			ft.remove(userFragment);
			userFragment = null;
		}
	}

	/**
	 * Removes fragments but keeps their fields; the tab listener calls showTab right after, which
	 * clears them.
	 */
	private void removeAllFragments() {
		FragmentTransaction ft = fragmentManager.beginTransaction();

		if (callLogFragment != null) {
			ft.remove(callLogFragment);
		}

		if (smsLogFragment != null) {
			ft.remove(smsLogFragment);
		}

		if (ivrFragment != null) {
			ft.remove(ivrFragment);
		}

		if (smsFragment != null) {
			ft.remove(smsFragment);
		}

		if (historyFragment != null) {
			ft.remove(historyFragment);
		}

		if (userFragment != null) {
			ft.remove(userFragment);
		}
		
		ft.commit();
	}
	
	@Override
	protected void onDestroy() {
		// Cleared first so getInstance stops returning a closing activity.
		instance=null;
		if (pushReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
		}
		
		if (smsReceiver != null) {
			unregisterReceiver(smsReceiver);
		}
		
		super.onDestroy();
	}
	
	/**
	 * 接收推送消息的广播
	 */
	public class PushMsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "推送消息广播:"+intent.getStringExtra("type"));
			Log.d(TAG, "推送消息广播:"+intent.getStringExtra("content"));
			
			// 电话状态广播
			if ("1".equals(intent.getStringExtra("type"))) {
				// For type "1" the content extra is JSON for one LogPhoneNum.
				LogPhoneNum log = JsonUtil.json2bean(intent.getStringExtra("content"), LogPhoneNum.class);
				// 满足条件时直接发失败短信通知
				if(log.getSenttype() == 0 && "1".equals(log.getStatus())
						&& "1".equals(log.getIvrSmsType())
						&& "0".equals(log.getIsIvrSms())
						&& log.getRedialNum() == 0
						) {

					// The silent SMS is sent only when all five conditions above hold, and a log
					// entry with sent type 3 is then saved for the same call.
					ScreenUtil.sendSilentSMS(MainActivity.this, log.getPhoneNum(), log.getIvrSmsContent());
					
					// 生成发送日志
					sendFailSmsLog(MainActivity.this, log, 3, log.getIvrSmsContent());
				} 

				// The record is saved or updated first; the lists refresh only when that returned
				// true, meaning the record was non-null.
				if (MainActivity.updateLogPhoneNum(MainActivity.this, log)) {
					if (log != null) {
						if (callLogFragment != null) {
							callLogFragment.updateLogPhoneNum();
						}
						if (smsLogFragment != null) {
							smsLogFragment.updateLogPhoneNum();
						}
					}
				}
			} else if ("2".equals(intent.getStringExtra("type"))) {
				// 优惠券广播
				ResultMap resultMap = new ResultMap(intent.getStringExtra("content"));
				String couponTitle = resultMap.get("couponTitle");
				String couponContent = resultMap.get("couponContent");
				String couponData = resultMap.get("couponData");
				// 未登录时不提醒，同 getCouponMessage
				if(couponData != null && Globel.courier != null) {
					// 从缓存中读取上次优惠券编号
					PrefUtil.read(MainActivity.this, Globel.courier.sid, "");
						// A coupon push carries a single Coupon object, while the welcome request
						// returns a list.
						Coupon coupon = (Coupon) resultMap.get("couponData", Coupon.class);
						if(coupon != null) {
							CouponRemindPopup.show(MainActivity.this,
									coupon.getSid(), couponTitle, couponContent,
									null, null, false, coupon, new ResultCallback() {
								@Override
								public void execute(String name, Object result) {
								}
							});

						} 	
				}
			} else if ("receive".equals(intent.getStringExtra("type"))) {
					// A "receive" push only refreshes whichever log lists exist, without writing
					// to the database.
					if(callLogFragment != null) {
						callLogFragment.updateLogPhoneNum();
					}
					if(smsLogFragment != null) {
						smsLogFragment.updateLogPhoneNum();
					}
			} else if ("captcha".equals(intent.getStringExtra("type"))) {
				// 更新注册窗口中的验证码
				if(RegisterPopup.isShow()) {
					// The captcha is passed on only while the register popup is showing; otherwise
					// it is dropped.
					RegisterPopup.updateCaptcha(intent.getStringExtra("content"));
				}
			}
		}

	}
	
	
	/**
	 * 更新本地LogPhoneNum
	 */
	public static boolean updateLogPhoneNum(Context context, LogPhoneNum logPhoneNum) {
		// Null input writes nothing and returns false, so callers skip their refresh.
		if (logPhoneNum == null) {
			return false;
		}
		
		FinalDb database =DbHelper.instance(context);
		// Upsert keyed on sid: a new sid inserts a row and a known sid overwrites the stored
		// fields with the pushed ones.
		LogPhoneNum stored = database.findById(logPhoneNum.getSid(), LogPhoneNum.class);
		if (stored == null) {
			database.save(logPhoneNum);
		} else {
			database.update(logPhoneNum);
		}
		return true;
	}
	

	/**
	 * 发送未成功短信的日志
	 * @param logPhoneNum 拨打电话日志
	 */
	public static void sendFailSmsLog(Context context, LogPhoneNum logPhoneNum, int type, String content) {
		// Any exception while building or saving is printed and swallowed, so callers continue as
		// if the log were written.
		try {
			LogMark logMark = new LogMark();
			logMark.setCallDuration(null);
			logMark.setContentTemplateId(null);
			
			logMark.setDiyContent(content);
			// A fresh UUID each call means repeated failures for one call add separate rows.
			logMark.setId(ScreenUtil.getUUid()); //日志id
			
			logMark.setInsertTime(new Date());
			logMark.setLogPhoneNumId(logPhoneNum.getSid());
			logMark.setSentType(type);
			logMark.setText(null);
			logMark.setType(null);
			DbHelper.instance(context).save(logMark);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		AnalyticsHelper.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		AnalyticsHelper.onPause(this);
		super.onPause();
	}


	@Override
	public void onBackPressed() {
		//如果当前出现fragment,返回到tab界面
		if (callLogFragment!=null) {
			// At most one log list exists after showTab, so at most one of these branches runs;
			// either way exit() still follows, so the same press also starts the double-press
			// countdown.
			showIvrFragment();
		}
		if (smsLogFragment!=null) {
			showSmsFragment();
		}
		
		exit();
	}
	
	/**
	 * 退出程序
	 */
	boolean exitPending;
	public void exit() {
		// The first press sets the flag and shows a hint; a second press before the handler resets
		// it finishes the activity through the default back behaviour.
		if (!exitPending) {
			exitPending = true;
			UiUtils.showInfo(this, "再按一次退出程序");
			// The empty message comes back after 3000 ms and clears the flag, giving a
			// three-second window for the second press.
			exitHandler.sendEmptyMessageDelayed(0, 3000);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * 退出handler
	 */
	Handler exitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Clearing the flag restarts the sequence, so the next press shows the hint again.
			exitPending = false;
		}
	};
}
