package com.syvobex.express.component.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 读取手机通讯录（姓名和电话号码）
 */
public class ContactsFetcher {
	private static final String TAG = "ContactsFetcher";

	/**
	 * 读取完成的回调
	 */
	public interface FetchCompleteListener {
		/**
		 * Called on the fetcher's background thread; the list may be empty, never null.
		 */
		void onFetcherContactsComplete(List<Contact> list);
	}

	public ContactsFetcher() {
	}

	/**
	 * Reads the contacts on a background thread and hands them to the listener on that thread.
	 * Each phone number gives one contact; the letter is left null for the caller's sort.
	 */
	public void start(Context context, final FetchCompleteListener listener) {
		// Resolved here on the calling thread, so the worker thread never touches the caller's
		// context.
		final ContentResolver resolver = context.getApplicationContext().getContentResolver();
		// Each call starts its own thread. Calls are not merged or cancelled, so two calls give
		// two callbacks.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Contact> list = fetch(resolver);
				if (listener != null) {
					listener.onFetcherContactsComplete(list);
				}
			}
		}, TAG).start();
	}

	private List<Contact> fetch(ContentResolver resolver) {
		List<Contact> list = new ArrayList<Contact>();
		HashSet<String> numbers = new HashSet<String>(); // 已读取的号码，同号只取一次
		String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER };
		Cursor cursor = null;
		try {
			// Ordered by display name in the query, so the list comes out in that order, not by
			// pinyin.
			cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					projection, null, null,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			if (cursor == null)
				return list;
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				String number = cleanNumber(cursor.getString(1));
				// Numbers are compared after cleaning, so "+86 138 0000 0000" and "13800000000"
				// count once, and the first row read keeps its name.
				if (number.length() == 0 || !numbers.add(number))
					continue;
				Contact contact = new Contact();
				// A contact with no display name is listed under its number.
				contact.setName(name != null ? name : number);
				contact.setPhoneNumber(number);
				list.add(contact);
			}
		} catch (SecurityException e) {
			// No permission to read contacts: an empty list.
			Log.w(TAG, "read contacts denied", e);
		} catch (Exception e) {
			// Any other failure still returns what was read so far, possibly an empty list, and
			// the listener is still called.
			Log.e(TAG, "read contacts failed", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}

	/**
	 * Drops spaces and dashes, and the "+86" country prefix, so "+86 138-0000-0000" gives
	 * "13800000000".
	 */
	private static String cleanNumber(String number) {
		if (number == null)
			return "";
		String result = number.replaceAll("[\\s-]", "");
		if (result.startsWith("+86"))
			result = result.substring(3);
		return result;
	}
}
