/*
 * Shows a full-screen list of the groups in Globel.phoneNumGroups and reports the chosen
 * PhoneNumGroup through a ResultCallback, keyed with SELECT_KEY. A tap selects a group. A long
 * press offers select, edit and delete through ChoiceListPopup, and the add row opens
 * GroupEditPopup for a new group. Edit and add pass the same callback on to GroupEditPopup and
 * then close this popup. Delete posts the group id to the server; on success it removes the group
 * from the global list and refreshes the adapter, whose backing list is refilled in place from
 * that global list.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.common.ViewCallbacks;
import com.syvobex.express.entity.PhoneNumGroup;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.ResultMap;
import com.syvobex.express.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.http.AjaxCallBack;

public class GroupListPopup extends PopupWindow {
    private View contentView; //总的布局Layout.
    private static final String TAG = "GroupListPopup";
    private ListView groupList;
    ItemListAdapter adapter;
    private static GroupListPopup instance = null;
    ResultCallback callback;
    public static final String SELECT_KEY = "1";
    private Activity activity = null;
    ArrayList<Object> groups;
    private LinearLayout addGroupView;
    public static void show(Activity activity, ResultCallback callback) {
        // A popup held for a different activity is replaced, because the popup is shown on its own
        // activity's window.
        if (instance == null || instance.activity != activity) {
            instance = new GroupListPopup(activity, callback);
        }
        instance.showAtCenter();
    }
    private void showAtCenter() {
        if(!isShowing()){
            // Centered on the activity's decor view with no offset. A call made while it is
            // already showing does nothing.
            showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }
    @Override
    public void dismiss() {
        AnalyticsHelper.onPopupDismiss(this);
        super.dismiss();
        // Clearing the singleton makes the next show() build a new popup with the callback it is
        // given.
        if (instance != null) {
            instance = null;
        }
    }
    private GroupListPopup(Activity activity, ResultCallback callback) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = layoutInflater.inflate(R.layout.view_group_list,null);
        setContentView(contentView);
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        // 点back键和其他地方使其消失,设置了这个才能触发OnDismisslistener ，设置其他控件变化等操作
        setBackgroundDrawable(new BitmapDrawable());
        this.activity = activity;// 外面的activity
        this.callback = callback;

        // groups has no initializer, so it is always null at this point. It must exist before
        // initViews binds the adapter to it, because refreshList later changes this same list
        // object.
        if (groups == null) {
            groups = new ArrayList<>();
        }
        //查找控件
        initViews();
        bindListeners();
        refreshList();
        AnalyticsHelper.onPopupCreate(this);
    }
    private void initViews() {
        groupList = contentView.findViewById(R.id.lvList);
        // itemRenderer is a field initializer, so it is already set when the constructor calls
        // this method.
        adapter = new ItemListAdapter(activity, groups, itemRenderer);
        groupList.setAdapter(adapter);
        TextView tvAppTitle = contentView.findViewById(R.id.tvAppTitle);
        tvAppTitle.setText("选择小区");
        // 新增小区的行（GroupListInlineAddPopup的行内输入框在这里不用）
        addGroupView = contentView.findViewById(R.id.llAddGroup);
        addGroupView.setVisibility(View.VISIBLE);
        ((View) contentView.findViewById(R.id.etGroup).getParent()).setVisibility(View.GONE);
        ImageView ivLogo = contentView.findViewById(R.id.ivLogo);
        ((View)ivLogo.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Any click that reaches the root view closes the popup.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
    private void bindListeners() {
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's tag is the PhoneNumGroup that itemRenderer stored.
                PhoneNumGroup info = (PhoneNumGroup)view.getTag();
                if (callback != null) {
                    callback.execute(SELECT_KEY, info);
                }
                dismiss();
            }
        });
        groupList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection callback fires only if "选择" is chosen.
                ArrayList<Pair<String, String>> pairs = new ArrayList<>();
                // These pair keys are the values the handler below compares: SELECT_KEY selects,
                // "2" edits and "3" deletes.
                pairs.add(new Pair<String, String>(SELECT_KEY, "选择"));
                pairs.add(new Pair<String, String>("2", "修改"));
                pairs.add(new Pair<String, String>("3", "删除"));
                ChoiceListPopup.show(activity, "选择操作类型", pairs, new ResultCallback() {
                    @Override
                    public void execute(String key, Object value) {
                        if (key.equals("0")) {
                            GroupEditPopup.show(activity, null, callback);
                            dismiss();
                        }
                        else if (key.equals(SELECT_KEY)) {
                            PhoneNumGroup info = (PhoneNumGroup)view.getTag();
                            if (callback != null) {
                                callback.execute(SELECT_KEY, info);
                            }
                            dismiss();
                        }
                        else if (key.equals("2")) {
                            PhoneNumGroup info = (PhoneNumGroup)view.getTag();
                            // GroupEditPopup receives the group being edited and this popup's
                            // callback, and then this popup closes.
                            GroupEditPopup.show(activity, info, callback);
                            dismiss();
                        }
                        else if (key.equals("3")) {
                            PhoneNumGroup info = (PhoneNumGroup)view.getTag();
                            // Deletion goes to the server and leaves this popup open. The list
                            // refreshes only if the server reports success.
                            removeGroup(info.getId());
                        }
                    }
                });
                // Returning true consumes the long press, so the ordinary item click does not also
                // fire.
                return true;
            }
        });
        addGroupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens GroupEditPopup with no group and the same callback, then closes this list.
                GroupEditPopup.show(activity, null, callback);
                dismiss();
            }
        });
    }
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
            if(convertView == null) {
                // A row is inflated only when there is no recycled view to reuse.
                myView = adapter.inflater.inflate(R.layout.view_group_list_item, null);
            }
            ImageView ivGroupLogo = myView.findViewById(R.id.ivGroupLogo);
            TextView tvGroupName = myView.findViewById(R.id.tvGroupName);
            PhoneNumGroup info = (PhoneNumGroup)adapter.getItem(position);
            // The logo is hidden on every row, recycled rows included.
            ivGroupLogo.setVisibility(View.GONE);
            tvGroupName.setText(info.getGroupName());
            // Both click listeners read this tag back as the row's group.
            myView.setTag(info);
            return myView;
        }
    };

    /**
     * Posts the id to the delete endpoint through HttpRequest. The progress dialog is stopped in
     * both onSuccess and onFailure.
     */
    public void removeGroup(final String id) {
        Globel.startProgressDialog(activity, "删除小区", "正在提交删除信息，请稍等...");
        HttpRequest httpRequest = new HttpRequest(activity);
        String url = "http://express.example/app/delPhoneNumGroup";
        Map<String,String> map = new HashMap<>();
        map.put("id",id);
        httpRequest.post(url, map, new AjaxCallBack<Object>() {
            @Override
            public void onStart() {
            }
            @Override
            public void onLoading(long count, long current) {
            }
            @Override
            public void onSuccess(Object resultStr) {
                Globel.stopProgressDialog();
                try {
                    // The response is cast to String and parsed. A cast or parse exception is
                    // caught below and shows the same failure message as a server-side failure.
                    ResultMap resultMap = new ResultMap((String) resultStr);
                    if (resultMap.isSuccess()) {
                        if (Globel.phoneNumGroups != null) {
                            for (PhoneNumGroup item : Globel.phoneNumGroups) {
                                // Only the first group with a matching id is removed. The break
                                // also ends the for-each loop right after the removal, before its
                                // iterator could detect the change and throw.
                                if (id.equals(item.getId())) {
                                    Globel.phoneNumGroups.remove(item);
                                    break;
                                }
                            }
                        }
                        // Rebuilds the adapter's list from the updated global list.
                        refreshList();
                    } else {
                        UiUtils.showInfo(activity, "删除失败!请稍后重试~");
                    }
                } catch (Exception e) {
                    UiUtils.showInfo(activity, "删除失败!请稍后重试~");
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                t.printStackTrace();
                UiUtils.showInfo(activity, "删除失败!请稍后重试~");
                Globel.stopProgressDialog();
            }
        });
    }
    private void refreshList() {
        // groups is a copy of the global list. It is refilled in place, so the adapter bound in
        // initViews keeps the same list object; a null global list leaves it empty.
        groups.clear();
        if (Globel.phoneNumGroups != null) {
            groups.addAll(Globel.phoneNumGroups);
        }
        adapter.notifyDataSetChanged(groups);
    }
};
