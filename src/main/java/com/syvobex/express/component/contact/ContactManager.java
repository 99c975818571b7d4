/*
 * A process-wide singleton that caches the device contact list and a separate list of contacts
 * added for the current session. queryContactInfo fetches contacts, gives each one an uppercase
 * sort letter, sorts them and posts a copy to the handler. The handler stores that copy as the
 * cache and then broadcasts ACTION_CONTACTS_COMPLETE. Session contacts are kept both in a list and
 * in a map keyed by phone number, and every add and remove updates both.
 */
package com.syvobex.express.component.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.syvobex.express.common.Globel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 联系人通讯录管理类
 * 
 * 
 */
@SuppressLint("UseValueOf")
public class ContactManager {
	// 本地联系人缓存
	private List<Contact> cacheList;
	// 本次会话联系人
	private List<Contact> sessionContacts = new ArrayList<Contact>();
	/**
	 * Indexes session contacts by phone number and keeps at most one contact per number.
	 */
	private HashMap<String, Contact> sessionContactMap = new HashMap<String, Contact>();
	/** 保存 */
	private final static int WHAT_SAVE = 0;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case WHAT_SAVE:
				@SuppressWarnings("unchecked")
				final List<Contact> newList = (List<Contact>) msg.obj;
				save(newList);
				
				context.sendBroadcast(new Intent(ACTION_CONTACTS_COMPLETE));
				
				break;
			}
		};
	};
	private Context context;
	
	public static final String ACTION_CONTACTS_COMPLETE = "com.syvobex.express.component.contact.fetchercontactscomplete";
	
	private static ContactManager instance;
	private ContactManager() {
		cacheList = new ArrayList<Contact>();
		context = Globel.application.getApplicationContext();
	}

	public static ContactManager getInstance() {
		if(instance == null)
			instance = new ContactManager();
		return instance;
	}

	/**
	 * 保存联系人信息
	 * 
	 */
	public void save(final List<Contact> list) {

		// Stores the caller's list by reference, so clear empties that same list for every holder.
		// Null is allowed, and isEmpty treats it as empty.
		cacheList = list;
	}

	/**
	 * 清除联系人信息
	 * 
	 * 
	 */
	public void clear() {
		cacheList.clear();
	}

	/**
	 * 判断联系人数据是否为空
	 */
	public boolean isEmpty() {
		return cacheList == null ? true : cacheList.isEmpty();
	}

	/**
	 * 获得联系人列表
	 * @return
	 */
	public List<Contact> getCacheList() {
		return cacheList;
	}
	
	/**
	 * 根据电话号码查找联系人
	 * 
	 * @param caller
	 * @return
	 */
	public String findPeopleNameByCaller(String caller) {
		if(caller!=null) {
			for (Contact entry : cacheList) {
				if(entry!=null) {
					if (caller.equals(entry.getPhoneNumber())) {
						return entry.getName();
					}
				}
			}
		}
		
		// Falls back to the number itself when no cached contact matches, so callers can display
		// the result directly; a null caller gives null.
		return caller;
	}
	
	/**
	 * 本次会话增加临时联系人
	 * 
	 * @param name
	 * @param phoneNumber
	 */
	public void addSessionContact(String name, String phoneNumber) {
		if(!sessionContactMap.containsKey(phoneNumber)) {
			Contact item = new Contact();
			item.setName(name);
			item.setPhoneNumber(phoneNumber);
			sessionContacts.add(item);
			sessionContactMap.put(phoneNumber, item);
		}
	}
	
	/**
	 * 本次会话增加临时联系人
	 * 
	 * @param item
	 */
	public void addSessionContact(Contact item) {
		String phoneNumber = item.getPhoneNumber();
		// Duplicate numbers are ignored, so the first contact added for a number stays.
		if(!sessionContactMap.containsKey(phoneNumber)) {
			sessionContacts.add(item);
			sessionContactMap.put(phoneNumber, item);
		}
	}
	
	/**
	 * 清除会话临时联系人
	 * 
	 * @param phoneNumber
	 */
	public void removeSessionContact(String phoneNumber) {
		Contact item = sessionContactMap.get(phoneNumber);
		if(item != null) {
			sessionContacts.remove(item);
			sessionContactMap.remove(phoneNumber);
		}
	}

	/**
	 * 清除会话临时联系人
	 * 
	 */
	public void clearSessionContacts() {
		sessionContacts.clear();
		sessionContactMap.clear();
	}

	
	/**
	 * 获取会话临时联系人
	 * @return
	 */
	public List<Contact> getSessionContacts(){
		// Returns the live list, so changing it directly bypasses the map and
		// getSessionContactSize.
		return sessionContacts;
	}

	/**
	 * 获取会话联系人数
	 * @return
	 */
	public int getSessionContactSize(){
		return sessionContactMap.size();
	}
	
	/**
	 * 根据电话号码查找会话联系人
	 */
	public Contact getSessionContact(String caller) {
		return sessionContactMap.get(caller);
	}
	
	/**
	 * 查询联系人库
	 */
	public void queryContactInfo(){
		ContactsFetcher contactsFetcher = new ContactsFetcher();
		contactsFetcher.start(context, new ContactsFetcher.FetchCompleteListener() {
			@Override
			public void onFetcherContactsComplete(List<Contact> infoList) {
				List<Contact> unsortedList = new ArrayList<Contact>();
				// An empty or null result posts nothing, so the cache stays as it is and no
				// broadcast is sent.
				if (null != infoList && infoList.size() > 0) {
					ContactLetterComparator pinyinComparator = new ContactLetterComparator();// 联系人拼音排序

					for (int i = 0; i < infoList.size(); i++) {
						infoList.get(i).getLetter();
						String pinyin = PinyinHelper.getPingYin(
								infoList.get(i).getName(), "");
						// Strips every character except ASCII letters and parentheses, so a result
						// such as "zhang san" becomes ZHANGSAN after uppercasing.
						String sortString = pinyin.replaceAll("[^(a-z)(A-Z)]",
								"");
						// 去除非英文字母后为空时归入“#”
						if (!"".equals(sortString)) {
							infoList.get(i).setLetter(sortString.toUpperCase());
						} else {
							infoList.get(i).setLetter("#");
						}

						unsortedList.add(infoList.get(i));
					}

					// Sorts infoList in place with '#' entries last; unsortedList keeps the unsorted
					// order and is never used after this.
					Collections.sort(infoList, pinyinComparator);

					List<Contact> showList = new ArrayList<Contact>();
					Iterator<Contact> iterator = infoList.iterator();
					while (iterator.hasNext()) {
						showList.add(iterator.next());
					}

					// Posting instead of saving here moves the save and the broadcast onto the
					// handler's thread.
					Message message = new Message();
					message.what = ContactManager.WHAT_SAVE;
					message.obj = showList;
					handler.sendMessage(message);
				}
			}
		});
		
	}
	
	public static void setInstanceNull(){
		// The next getInstance call builds a fresh manager with empty caches and a new handler.
		instance=null;
	}
}
