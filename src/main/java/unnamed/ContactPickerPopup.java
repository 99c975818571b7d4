/*
 * Shows a full-screen contact picker with an A–Z side bar and returns the tapped contact's phone
 * number and name through a ResultCallback. When the shared ContactManager cache already holds
 * entries, they are shown directly. Otherwise a ContactsFetcher loads contacts in the background;
 * each contact gets an index letter, the list is sorted, and the result is saved to the cache and
 * pushed into the adapter on the UI thread. As in the other popups, a static instance makes show()
 * reuse an open picker, and dismiss() clears it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.component.contact.Contact;
import com.syvobex.express.component.contact.ContactAdapter;
import com.syvobex.express.component.contact.ContactLetterComparator;
import com.syvobex.express.component.contact.ContactManager;
import com.syvobex.express.component.contact.ContactsFetcher;
import com.syvobex.express.component.contact.PinyinHelper;
import com.syvobex.express.component.contact.SideBar;
import com.syvobex.express.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactPickerPopup extends PopupWindow {

	private View contentView; //总的布局Layout.
	private static final String TAG = "LoginPopup";
    private static ContactPickerPopup instance = null;
    ResultCallback callback;
    public static final String SELECT_KEY = "1";
    private Activity activity = null;
    String registerLabel = "注册";
	public static void show(Activity activity, ResultCallback callback) {
		if (instance == null) {
			instance = new ContactPickerPopup(activity, callback);
		}
		instance.showPopup();
	}
	private void showPopup() {
		// Placed below the status bar. A call made while the picker is already showing does
		// nothing.
		if(!isShowing()){
			showAtLocation(activity.getWindow().getDecorView(), Gravity.CLIP_VERTICAL, 0, ScreenUtil.getStatusBarHeight(activity));
		}
	}
	@Override
	public void dismiss() {
		AnalyticsHelper.onPopupDismiss(this);
		super.dismiss();
		// Resetting the singleton means a later show() constructs a new picker that uses the new
		// callback.
		if (instance != null) {
		    instance = null;
        }
	}

    private ContactPickerPopup(Activity context, ResultCallback callback) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = layoutInflater.inflate(R.layout.activity_contacts_layout,null);
        setContentView(contentView);
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        // 点back键和其他地方使其消失,设置了这个才能触发OnDismisslistener ，设置其他控件变化等操作
        setBackgroundDrawable(new BitmapDrawable());
        // activity must be set before initViews, which passes it to ContactAdapter, and before any
        // fetch starts.
        this.activity = context;// 外面的activity
        this.callback = callback;
        //查找控件
        initViews();
        reserveSlot();
        //1.取出全部的系统联系人,填充到contacts中，2.设置contacts
        contactCache = ContactManager.getInstance();
        if (!contactCache.isEmpty()) {
            Log.d(TAG, "mCache");
            refreshList();
        } else {
            Log.d(TAG, "queryContactInfo");
            queryContacts();
        }
        AnalyticsHelper.onPopupCreate(this);
    }
    private ListView contactsList;
    private ContactAdapter contactAdapter;// 显示的adapter
    private ContactsFetcher contactFetcher;
    private ContactManager contactCache; // 显示的联系人list
    private SideBar sideBar;
    private void initViews() {
        contactsList = contentView.findViewById(R.id.contacts_listview);
        sideBar = contentView.findViewById(R.id.sidrbar);
        sideBar.setTextView((TextView) contentView.findViewById(R.id.dialog));
        //设置右侧[A-Z]快速导航栏触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = contactAdapter.getPositionForSection(s.charAt(0));

                if (position != -1) {
                    contactsList.setSelection(position);
                }
            }
        });
        // The adapter starts with an empty list; refreshList fills it once contacts are available.
        contactAdapter = new ContactAdapter(activity,
                new ArrayList<Contact>(), new ContactAdapter.SelectionListener() {
            @Override
            public void onSelected(String name, String telNo) {
                if (callback != null) {
                    // The phone number goes in the key slot and the name in the value slot. The
                    // picker closes even when no callback was given.
                    callback.execute(telNo, name);
                }
                dismiss();
            }
        });
        contactsList.setAdapter(contactAdapter);
        TextView tvAppTitle = contentView.findViewById(R.id.tvAppTitle);
        tvAppTitle.setText("选择被邀请人");
        ImageView ivLogo = contentView.findViewById(R.id.ivLogo);
        ((View)ivLogo.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
    private void reserveSlot() {
	}
    //联系人刷新
    private void refreshList() {
        // Shows whatever list the cache holds at this moment.
        contactAdapter.updateListView(contactCache.getCacheList());
    }
    private void queryContacts() {
        // The fetch listener stops this dialog before it checks the result, so the dialog closes
        // on both the empty and the non-empty path.
        Globel.startProgressDialog(activity, "", "联系人读取中...");
        contactFetcher = new ContactsFetcher();
        contactFetcher.start(activity, new ContactsFetcher.FetchCompleteListener() {
            @Override
            public void onFetcherContactsComplete(List<Contact> list) {
                Globel.stopProgressDialog();
                if (list != null && list.size() > 0) {
                    // Sorting happens in the listener before the thread switch. Only the cache
                    // save and the adapter update are posted to the UI thread.
                    sortContactsByLetter(list);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The sorted contacts are copied into a new list before they are saved
                            // to the cache.
                            List<Contact> listNew = new ArrayList<>();
                            for (Contact info : list) {
                                Log.d("runOnUiThread info", info.toString());
                                listNew.add(info);
                            }
                            contactCache.save(listNew);
                            refreshList();
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        });
    }
    /**
     * Gives each contact an upper-case index string and then sorts the list with
     * ContactLetterComparator. A contact that already has a letter value keeps it; otherwise the
     * value is derived from the name by PinyinHelper. The regex removes every character outside
     * its bracket class, so "zhang3" becomes "zhang" and then "ZHANG". A value with nothing left,
     * such as "123", is filed under "#".
     */
    private void sortContactsByLetter(List<Contact> contactList) {
        // 按字符排序
        ContactLetterComparator comparator = new ContactLetterComparator();
        String pinyin;
        for (int i = 0; i < contactList.size(); i++) {
            pinyin = contactList.get(i).getLetter();
            if (pinyin == null)
                pinyin = PinyinHelper.getPingYin(contactList.get(i).getName(), "");
            pinyin = pinyin.replaceAll("[^(a-z)(A-Z)]", "");
            if (!"".equals(pinyin)) {
                contactList.get(i).setLetter(pinyin.toUpperCase());
            } else {
                contactList.get(i).setLetter("#");
            }
        }
        Collections.sort(contactList, comparator);
    }
};
