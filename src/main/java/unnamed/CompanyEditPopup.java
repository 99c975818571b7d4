/*
 * Shows a full-screen popup that lists the names in Globel.companyNames, filters them as the user
 * types in the search box, and returns the chosen name through a ResultCallback. One instance is
 * kept in a static field: show() builds it on first use, and dismiss() clears it so the next
 * show() builds a fresh one with new arguments. The constructor sets up the views, then binds the
 * list click handler and the text watcher. Each edit rebuilds the adapter through filterCompanies,
 * which always appends a trailing "其它..." row; that row opens an EditTextPopup where the user can
 * type any name.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.common.ViewCallbacks;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.StringUtil;

import java.util.ArrayList;

public class CompanyEditPopup extends PopupWindow {
    private View contentView; //总的布局Layout.
    EditText companySearchInput;
    ItemListAdapter adapter;
    ListView companyList;
    Button actionButton;
    private static final String TAG = "CompanyEditPopup";
    /**
     * Holds the popup while it is open. While it is non-null, show() reuses it and ignores the new
     * defValue and callback.
     */
    private static CompanyEditPopup instance = null;
    ResultCallback callback;
    public static final String SELECT_KEY = "1";
    private Activity activity = null;
    String defaultValue;
    public static void show(Activity activity, String defValue, ResultCallback callback) {
        if (instance == null) {
            instance = new CompanyEditPopup(activity, defValue, callback);
        }
        instance.showPopupWindow();
    }
    public void showPopupWindow() {
        if(!isShowing()){
            // Anchored to the activity's decor view and pushed down by the status bar height, so
            // the popup starts below the status bar. A call made while it is already showing does
            // nothing.
            showAtLocation(activity.getWindow().getDecorView(), Gravity.CLIP_VERTICAL, 0, ScreenUtil.getStatusBarHeight(activity));
        }
    }
    @Override
    public void dismiss() {
        AnalyticsHelper.onPopupDismiss(this);
        super.dismiss();
        // Clearing the static reference makes the next show() create a new popup instead of
        // reopening one that holds an old callback and default text.
        if (instance != null) {
            instance = null;
        }
    }
    public CompanyEditPopup(Activity activity, String defValue, ResultCallback callback) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = layoutInflater.inflate(R.layout.view_company_edit,null);
        setContentView(contentView);
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        // 点back键和其他地方使其消失,设置了这个才能触发OnDismisslistener ，设置其他控件变化等操作
        setBackgroundDrawable(new BitmapDrawable());
        // activity, callback and defaultValue must be set before initViews and filterCompanies
        // run, because both read them.
        this.activity = activity;// 外面的activity
        this.callback = callback;
        this.defaultValue = defValue;
        //查找控件
        initViews();
        bindListeners();
        // The default text was set before bindListeners added the watcher, so it did not trigger
        // filtering. Passing null here therefore lists every company, whatever defaultValue holds.
        filterCompanies(null);
        AnalyticsHelper.onPopupCreate(this);
    }
    private void initViews() {
        companySearchInput = contentView.findViewById(R.id.etPlace);
        if (!StringUtil.isNullorEmpty(defaultValue)) {
            companySearchInput.setText(defaultValue);
        }
        companyList = contentView.findViewById(R.id.lvList);
        TextView tvAppTitle = contentView.findViewById(R.id.tvAppTitle);
        tvAppTitle.setText("选择快递公司");
        ImageView ivLogo = contentView.findViewById(R.id.ivLogo);
        ((View)ivLogo.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
    private void bindListeners() {
        companyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last row is always the appended "其它..." entry, even when the filter matched
                // nothing; it is then row 0 of a one-row list. It opens a free-text editor instead
                // of selecting.
                if (position == companyList.getCount() - 1) {
                    EditTextPopup.show(activity, "编辑公司名称", "请输入快递公司名称", "", 10,"", new ResultCallback() {
                        @Override
                        public void execute(String key, Object value) {
                            if (SELECT_KEY.equals(key)) {
                                // The typed name is passed as the key with a null value, the same
                                // shape as a normal row selection below. This popup closes only
                                // when the editor reports SELECT_KEY.
                                callback.execute((String)value, null);
                                dismiss();
                            }
                        }
                    });
                }
                else {
                    // The renderer stores each row's name as the view tag, so the tag is the
                    // selected company name.
                    callback.execute((String)view.getTag(),null);
                    dismiss();
                }
            }
        });
        companySearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit. Clearing the box makes the key empty, which restores the
                // full list.
                filterCompanies(editable.toString());
            }
        });
    }
    /**
     * Matching is a case-sensitive substring test through indexOf, and a null or empty key keeps
     * every name. For example, if three names are loaded and one contains the key, the list has
     * two rows: that name and the trailing entry. A new adapter is built on each call rather than
     * updating the old one.
     */
    private void filterCompanies(String key) {
        String[] arr = Globel.companyNames;
        ArrayList<Object> names = new ArrayList<>();
        for(String str:arr) {
            if (StringUtil.isNullorEmpty(key)  || str.indexOf(key) >= 0)
                names.add(str);
        }
        names.add("其它...");
        adapter = new ItemListAdapter(activity, names, itemRenderer);
        companyList.setAdapter(adapter);
    }
    /**
     * Set as a field initializer, so it already exists when the constructor body calls
     * filterCompanies. This flat list uses only the single-position update overload; the group and
     * child overloads return null.
     */
    ViewCallbacks.ViewUpdater itemRenderer = new ViewCallbacks.ViewUpdater() {
        @Override
        public View update(int groupPosition, boolean showItems, View convertView, ViewGroup parent) {
            return null;
        }
        @Override
        public View update(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return null;
        }
        @Override
        public View update(int position, View convertView) {
            View myView = convertView;
            // A row is inflated only when the list has no recycled view to reuse.
            if(convertView == null) {
                myView = adapter.inflater.inflate(R.layout.view_company_list_item, null);
            }
            TextView tvName = myView.findViewById(R.id.tvName);
            String info = (String)adapter.getItem(position);
            tvName.setText(info);
            // The item click handler reads this tag back as the selected name.
            myView.setTag(info);
            return myView;
        }
    };
};
