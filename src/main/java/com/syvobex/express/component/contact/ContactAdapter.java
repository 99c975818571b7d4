/*
 * Backs a contacts ListView in which each row shows a name and phone number. A letter header
 * appears only on the first row whose sort letter starts with that row's character. Sections are
 * the character codes of the first sort letter, and they are found by a linear scan. Tapping a row
 * reports the contact to the SelectionListener given at construction, which must not be null. The
 * list is held by reference and replaced through updateListView.
 */
package com.syvobex.express.component.contact;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.syvobex.express.R;

import java.util.List;

/**
 * 联系人适配器
 * 
 * 
 */
public class ContactAdapter extends BaseAdapter implements SectionIndexer {
	
	public interface SelectionListener {
		public void onSelected(String name,String caller);
	}
	
	public interface SizeCheckListener {
		public void onCheckSize(int size);
	}
	
	private SelectionListener listener;
	private static final String TAG = ContactAdapter.class.getSimpleName();

	private List<Contact> contacts = null;
	private Activity activity;
	
	public ContactAdapter(Activity activity, List<Contact> list, SelectionListener listener) {
		this.activity = activity;
		this.contacts = list;
		this.listener = listener;
	}

	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 * 
	 * @param list
	 */
	public void updateListView(List<Contact> list) {
		this.contacts = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.contacts.size();
	}

	public Object getItem(int position) {
		return contacts.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses a recycled row through the ViewHolder stored in its tag, so findViewById runs only
	 * when a row is first inflated.
	 */
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(activity).inflate(
					R.layout.activity_contacts_item, null);
			viewHolder.contactInfoLayout = (LinearLayout) view
					.findViewById(R.id.contact_info_layout);
			viewHolder.titleView = (TextView) view.findViewById(R.id.title);
			viewHolder.catalogView = (TextView) view.findViewById(R.id.catalog);
			viewHolder.callerView = (TextView) view
					.findViewById(R.id.caller_tv);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		if(position > contacts.size()) {
			Log.e(TAG, String.format("Invalid index %d, size is %d", position, contacts.size()));
			return view;
		}
		
		final Contact contact = contacts.get(position);
		
		Log.d("SortAdapter pos:", String.valueOf(position) + " " + "ContactInfo: " + contact.toString());
		
		// For example, with letters AN, BAI, BO, row 2 has section 66 ('B') and that section's
		// first row is 1, so row 2's header is hidden.
		int section = getSectionForPosition(position);

		if (position == getPositionForSection(section)) {
			viewHolder.catalogView.setVisibility(View.VISIBLE);
			viewHolder.catalogView.setText(contact.getLetter().toUpperCase()
					.substring(0, 1));
		} else {
			viewHolder.catalogView.setVisibility(View.GONE);
		}

		final TextView titleView = viewHolder.titleView;
		final TextView callerView = viewHolder.callerView;
		
		// A fresh listener on each bind captures this row's contact, so a recycled view never
		// reports the contact it showed before.
		viewHolder.contactInfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				titleView.performClick();
				callerView.performClick();
				listener.onSelected(contact.getName(), contact.getPhoneNumber());
			}
		});
		
		viewHolder.titleView.setText(contact.getName());
		viewHolder.callerView.setText(contact.getPhoneNumber());

		return view;
	}

	final static class ViewHolder {
		LinearLayout contactInfoLayout;
		TextView catalogView;
		TextView titleView;
		TextView callerView;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the UTF-16 code of the first character, so 'A' gives 65, and an empty letter
		// throws.
		return contacts.get(position).getLetter().charAt(0);
	}

	@Override
	public int getPositionForSection(int section) {
		// Scans from the top so the first matching row wins, and returns -1 when no row matches.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = contacts.get(i).getLetter();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	private String getSortLetter(String name) {
		String letter = "#";

		// Takes the trimmed first character and uppercases it, so " bob" gives B and "3x" gives #,
		// while an empty or blank name throws.
		String firstLetter = name.trim().substring(0, 1).toUpperCase();

		// 正则表达式，判断首字母是否是英文字母
		if (firstLetter.matches("[A-Z]")) {
			letter = firstLetter;
		} 
		return letter;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
