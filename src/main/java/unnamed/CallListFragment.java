/*
 * Lets the user enter phone numbers on a keypad and turns each into a call record (isCall true) or
 * an SMS record, which is either sent at once or queued as pending ("-3") and sent later in one
 * batch. Records are built from the selection state held on MainActivity and the courier in
 * Globel. sendLog gives each new record a per-day flag number, stores it through
 * MainActivity.updateLogPhoneNum and posts it to the server, then applies the per-record reply.
 * The in-memory list logPhoneNums decides which rows reloadList reads back from the local database
 * and shows, and pull-to-refresh pulls the server's current copies of those rows. The list rows
 * are drawn by adapterUpdater.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.ViewCallbacks.ViewUpdater;
import com.syvobex.express.common.Globel;
import com.syvobex.express.common.Globel.ConnectListener;
import com.syvobex.express.control.expandablelistview.TreeGroup;
import com.syvobex.express.control.expandablelistview.TreeViewAdapter;
import com.syvobex.express.entity.IVRTemplate;
import com.syvobex.express.entity.LogPhoneNum;
import com.syvobex.express.entity.LogPhoneNumFlag;
import com.syvobex.express.ui.AccountBalanceActivity;
import com.syvobex.express.ui.MainActivity;
import com.syvobex.express.ui.view.KeyBoardView;
import com.syvobex.express.util.DateUtils;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.ResultMap;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.PrefUtil;
import com.syvobex.express.util.ReflectUtil;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;
import com.syvobex.express.util.ScreenUtil;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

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
 * One screen shared by call and SMS modes; isCall picks record type, labels and which screen the
 * back button returns to.
 */
public class CallListFragment extends Fragment implements OnClickListener {
    TextView groupNameView, personNumberView, messageContentView, tipView;
    ImageView backView;
    LinearLayout keyboardRegion;
    ImageView keyBroadOpenView;
    KeyBoardView keyBoardView;
    LinearLayout subTitleRegion;
    Button sendAllButton;
    ImageView keyboardSettingView;
    PullToRefreshExpandableListView listView;
    TreeViewAdapter adapter;

    public boolean isCall;// true call fragment,false message fragment
    /**
     * Midnight of the day the view was created. addPhone derives each record's batchTime from it,
     * so all records from one view share one batch time.
     */
    Date date;
    /**
     * Records of this session, in display order. Pending records ("-3") exist only here until
     * sent; the others are replaced by their database copies on each reload.
     */
    List<LogPhoneNum> logPhoneNums;
    HttpRequest httpClient;
    FinalDb db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frm_call, container, false);
        // getArguments() is null when no arguments were set, so the fragment must be created with
        // a bundle. A missing "isCall" key means call mode.
        isCall = getArguments().getBoolean("isCall", true);
        date = new Date();
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);

        httpClient = new HttpRequest(getActivity());

        bindViews(view);

        db = DbHelper.instance(getActivity());
        // A status of 1 counts as connected (see isDisconnected). The listener is added to Globel
        // on every view creation.
        Globel.addConnectListener(new ConnectListener() {

            @Override
            public void update(int status) {
                if (status == 1) {
                    isDisconnected();
                }
            }
        });
        isDisconnected();
        // A clickable root view consumes touches, so taps on empty space do not reach views drawn
        // behind this fragment.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return view;
    }

    private void bindViews(View view) {
        groupNameView = (TextView) view.findViewById(R.id.tvGroupName);
        personNumberView = (TextView) view.findViewById(R.id.tvPersonNumber);
        messageContentView = (TextView) view.findViewById(R.id.tvMessageContent);
        // Placeholder texts, replaced a few lines below from MainActivity's state.
        groupNameView.setText("默认组");
        personNumberView.setText("[0]");
        messageContentView.setText("");
        backView = (ImageView) view.findViewById(R.id.ivBack);
        keyboardSettingView = (ImageView) view.findViewById(R.id.ivKeybroadSetting);
        sendAllButton = (Button) view.findViewById(R.id.btnSendAll);
        listView = (PullToRefreshExpandableListView) view.findViewById(R.id.lvList);
        // Only pull-down is enabled, so a refresh always means a server sync of the current
        // records.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // The label shows the local time of this pull, before the sync result arrives.
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最近更新:" + new Date().toLocaleString());
                syncFromServer();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // Pull-up only ends the refresh indicator, since no data is loaded in that
                // direction.
                listView.onRefreshComplete();
            }
        });
        keyboardRegion = (LinearLayout) view.findViewById(R.id.llKeyboradRegion);
        subTitleRegion = (LinearLayout) view.findViewById(R.id.llSubTilteRegion);
        keyBroadOpenView = (ImageView) view.findViewById(R.id.ivKeyBroadOpen);
        tipView = (TextView) view.findViewById(R.id.tvTip);
        // The group name view holds MainActivity.lastPhone. Its text becomes groupId and groupName
        // of new records and is the groupName filter in reloadList, so changing it changes which
        // rows are shown.
        groupNameView.setText(MainActivity.getInstance().lastPhone);
        personNumberView.setText("[0]");
        // The "{courier}" placeholder is stripped from the text shown here. Records still store
        // lastUserName unchanged, and sendLog strips it only when it substitutes a flag.
        messageContentView.setText(MainActivity.getInstance().lastUserName.replace("{courier}", ""));
        keyBroadOpenView.setOnClickListener(this);
        backView.setOnClickListener(this);
        sendAllButton.setOnClickListener(this);
        keyboardSettingView.setOnClickListener(this);
        // The adapter calls back into adapterUpdater for each row, so adapterUpdater must exist
        // before this line (it is set in a field initializer).
        adapter = new TreeViewAdapter(getActivity(), adapterUpdater);
        listView.getRefreshableView().setAdapter(adapter);
        // Numbers handed over from another screen are added one per second. With none pending, the
        // keypad is opened right away instead.
        if (MainActivity.getInstance().selectedPhones != null && MainActivity.getInstance().selectedPhones.size() > 0) {
            processPendingPhones();
        } else {
            showKeyBoard();
        }

        // 设置发送方式
        int sendType = PrefUtil.read(getActivity(), "keybroadSendType", 0);
        // Type 0 sends each number as it is entered. Type 1 queues numbers and shows the send-all
        // button.
        sendAllButton.setVisibility(sendType == 0 ? View.GONE : View.VISIBLE);
        if (PrefUtil.read(getActivity(), "keybroadSendType", -1) == -1) {
            keyboardSettingView.performClick();
        }
    }

    /**
     * Adds the first pending number, removes it, and schedules itself again after one second until
     * the list is empty. Example: three numbers are added at about 1 s, 2 s and 3 s, and the check
     * at 4 s stops the chain. The list is checked inside run because the back button may clear it
     * between steps.
     */
    private void processPendingPhones() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (MainActivity.getInstance().selectedPhones != null && MainActivity.getInstance().selectedPhones.size() > 0) {
                    addPhone(MainActivity.getInstance().selectedPhones.get(0));
                    MainActivity.getInstance().selectedPhones.remove(0);
                    processPendingPhones();
                }
            }
        }, 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                // Clearing the shared list also stops a running processPendingPhones chain at its
                // next check.
                if (MainActivity.getInstance().selectedPhones != null)// 清空未处理好的phone
                    MainActivity.getInstance().selectedPhones.clear();
                if (isCall)
                    MainActivity.getInstance().showIvrFragment();
                else
                    MainActivity.getInstance().showSmsFragment();
                break;
            case R.id.btnSendAll:
                sendAll();
                break;
            case R.id.ivKeybroadSetting:
                final int sendType = PrefUtil.read(getActivity(), "keybroadSendType", 0);
                // The current send type is preselected. Only a callback with key "1" applies the
                // choice, and the index selects the matching label.
                ChoiceListPopup.show(getActivity(), "设置发送方式", new String[] { "号码输入,立刻发送", "批量输入,统一发送" }, sendType, new ResultCallback() {

                    @Override
                    public void execute(String key, final Object value) {
                        // The saved value is what addPhone and later bindViews calls read. The
                        // lines below only update the visible controls to match it.
                        if ("1".equals(key)) {
                            switch ((Integer) value) {
                                case 0:
                                    PrefUtil.write(getActivity(), "keybroadSendType", 0);
                                    break;
                                case 1:
                                    PrefUtil.write(getActivity(), "keybroadSendType", 1);
                                    break;
                                default:
                                    break;
                            }

                            int chosenType = ((Integer) value).intValue();
                            // With pending phones the keypad is not created yet; it reads the
                            // saved type when it is.
                            if (keyBoardView != null)
                                keyBoardView.addKeyText.setText(chosenType == 0 ? "发送" : "下条");
                            // The send-all button is hidden in type 0, where nothing is ever left
                            // pending.
                            sendAllButton.setVisibility(chosenType == 0 ? View.GONE : View.VISIBLE);
                        }
                    }
                });
                break;
            case R.id.ivKeyBroadOpen:
                showKeyBoard();
                break;
        }
    }

    /**
     * Reloads rows for the in-memory sids from the database, replaces the sent records with those
     * copies, and rebuilds the tree, count and empty tip. It returns early when called before
     * bindViews has created the adapter.
     */
    private void reloadList() {
        if (adapter == null)
            return;
        if (logPhoneNums == null) {
            logPhoneNums = new ArrayList<LogPhoneNum>();
        }

        List<TreeGroup> treeNode = adapter.getTreeNode();
        treeNode.clear();

        // The '-1' seed keeps the OR group valid when the list is empty. Example: sids a and b
        // give " and ( l.sid='-1'  or l.sid ='a' or l.sid ='b') ".
        String where = " and ( l.sid='-1' ";
        for (LogPhoneNum l : logPhoneNums) {
            where += " or l.sid ='" + l.getSid() + "'";
        }
        where += ") ";
        // The join aliases f.flag as lastLogSid and f.lastMessage as isRecalled. After loading,
        // those two fields hold the flag number and the flag row's last message, which is what the
        // row view shows in those places.
        String sql = " select l.sid,l.userId,l.uphone,l.uname,l.phoneNum,l.latitude,l.longitude,l.senttype,l.contentTemplateId,l.diyContent,l.insertDate,"
                + "l.groupId, l.groupName,l.markId,l.diyMarkText,l.batchTime,l.status,l.callId,l.startTime,l.endTime,l.callDuration, l.beforeBalance,"
                + "l.nowDeduct,l.nowBalance,l.isIvrSms,l.ivrSmsType,l.ivrSmsContent,l.ivrSmsTemplateId,l.ivrSmsStatus,l.redialNum, f.flag as lastLogSid, f.lastMessage  as isRecalled "
                + " from LogPhoneNum l "
                + " left join LogPhoneNumFlag f on l.sid=f.sid "
                + " where  "
                + "l.groupName='"
                // escape quotes so the group name cannot break the query
                + groupNameView.getText().toString().replace("'", "''")
                + "' and l.uphone='"
                + Globel.courier.mphone
                + "'"
                + where
                + " order by  l.insertDate desc ";

        // Rows also must match the courier's mphone and the current group name, so records of
        // other couriers or groups are never shown.
        List<DbModel> l = db.findDbModelListBySQL(sql);

        List<LogPhoneNum> list = new ArrayList<LogPhoneNum>();
        for (DbModel dbModel : l) {
            LogPhoneNum info = new LogPhoneNum();
            // ReflectUtil copies each column into the same-named field, including the two aliased
            // columns.
            ReflectUtil.setFieldValues(info, dbModel.getDataMap());
            list.add(info);
        }
        // When the database returns no rows the in-memory list is kept as it is. This keeps
        // freshly added records visible even if they were not stored.
        if (list != null && list.size() > 0) {
            // Walking backwards keeps the indexes valid while removing. Pending "-3" records stay
            // in their order ahead of the database rows, which come newest first.
            for (int i = logPhoneNums.size() - 1; i >= 0; i--) {
                if (!"-3".equals(logPhoneNums.get(i).getStatus())) {// 等待发送不移除
                    logPhoneNums.remove(i);
                }
            }
            logPhoneNums.addAll(list);
        }

        if (logPhoneNums != null) {
            for (LogPhoneNum info : logPhoneNums) {
                TreeGroup node = new TreeGroup();
                node.data = info;
                // Each group's only child is the group itself. The child view callbacks return
                // their view unchanged, so only the group rows are drawn.
                node.items.add(node);
                treeNode.add(node);
            }
            adapter.notifyDataSetChanged();
            personNumberView.setText("[" + treeNode.size() + "]");
        }
        // The tip appears only when there are no rows.
        tipView.setVisibility(treeNode.size() > 0 ? View.GONE : View.VISIBLE);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Asks the server for current copies of every in-memory record and writes any it returns into
     * the database, then reloads. An empty list ends the refresh at once without a request.
     */
    private void syncFromServer() {
        Map<String, String> map = new HashMap<String, String>();
        if (logPhoneNums == null || logPhoneNums.size() == 0) {
            listView.onRefreshComplete();
            Globel.stopProgressDialog();
            return;
        }
        // Builds a comma-joined sid list. Example: a, b, c gives "a,b,c". The check skips the
        // comma before the first id.
        String ids = "";
        for (LogPhoneNum logPhoneNum : logPhoneNums) {
            if (!StringUtil.isNullorEmpty(ids))
                ids += ",";
            ids += logPhoneNum.getSid();
        }
        map.put("ids", ids);

        httpClient.post("http://courier.example/app/logPhoneNum", map, new AjaxCallBack<Object>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onLoading(long count, long current) {
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object obj) {
                // The progress dialog is closed before parsing, so it also closes when parsing
                // fails.
                Globel.stopProgressDialog();
                try {
                    ResultMap resultMap = new ResultMap((String) obj);
                    if (resultMap.isSuccess()) {
                        // The TypeToken subclass captures the generic list type for Gson.
                        Type type = new TypeToken<ArrayList<LogPhoneNum>>() {
                        }.getType();
                        List<LogPhoneNum> ls = resultMap.getSubList("data", type);
                        if (ls == null) {
                            listView.onRefreshComplete();
                            // no rows to update, but the list is still reloaded below
                            ls = new ArrayList<LogPhoneNum>();
                        }
                        // 更新本地数据库
                        for (LogPhoneNum logPhoneNum : logPhoneNums) {
                            for (LogPhoneNum logPhoneNum2 : ls) {
                                if (logPhoneNum.getSid().equals(logPhoneNum2.getSid())) {
                                    db.update(logPhoneNum2);
                                    break;
                                }
                            }
                        }

                        // The reload reads the updated rows back, so the display shows the
                        // server's values and not the parsed objects.
                        reloadList();
                        listView.onRefreshComplete();

                    } else {
                        UiUtils.showInfo(getActivity(), "更新信息失败。请稍后重试");
                        listView.onRefreshComplete();
                    }
                } catch (Exception e) {
                    listView.onRefreshComplete();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable e, int errorNo, String strMsg) {
                Globel.stopProgressDialog();
                e.printStackTrace();
                UiUtils.showInfo(getActivity(), "更新信息失败。请稍后重试");
                listView.onRefreshComplete();
            }
        });
    }

    /**
     * Redraws rows from the in-memory list without reading the database. Used after in-memory
     * edits, and it leaves the count label and empty tip unchanged.
     */
    private void rebuildTree() {
        List<TreeGroup> treeNode = adapter.getTreeNode();
        treeNode.clear();

        for (LogPhoneNum info : logPhoneNums) {
            TreeGroup node = new TreeGroup();
            node.data = info;
            node.items.add(node);
            treeNode.add(node);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Creates the keypad once and reuses it afterwards. Its callback sends "add" with a number or
     * "hidden" when it is closed.
     */
    private void showKeyBoard() {
        if (keyBoardView == null) {
            keyBoardView = new KeyBoardView(getActivity(), new ResultCallback() {

                @Override
                public void execute(String key, final Object value) {
                    if ("add".equals(key)) {
                        // Input is ignored while Globel reports no connection, and a null number
                        // is ignored.
                        if (isDisconnected())
                            return;
                        if (value == null)
                            return;
                        final String phone = (String) value;

                        boolean exist = false;
                        if (logPhoneNums != null) {
                            // Duplicate check compares the typed text with every in-memory
                            // record's number, pending ones included. On a match the number is
                            // added only after the user confirms with key "1".
                            for (LogPhoneNum info : logPhoneNums) {
                                if (info.getPhoneNum().equals(phone)) {
                                    exist = true;
                                    break;
                                }
                            }
                        }
                        if (exist) {
                            AlertPopup.show(getActivity(), (isCall ? "呼叫" : "发送") + "提醒",
                                    "该号码[ " + phone + " ]已经被" + (isCall ? "呼叫" : "发送") + "！\n\n是否再次" + (isCall ? "呼叫" : "发送") + "？", "确定", "取消",
                                    new ResultCallback() {

                                        @Override
                                        public void execute(String key, Object value) {
                                            if ("1".equals(key)) {
                                                addPhone(phone);
                                                reloadList();
                                            } else if ("1".equals(key)) {
                                            }
                                        }
                                    });
                        } else {
                            addPhone(phone);
                            reloadList();
                        }
                    } else if ("hidden".equals(key)) {
                        // The keypad has hidden itself, so the open button is shown to bring it
                        // back.
                        keyBroadOpenView.setVisibility(View.VISIBLE);
                    }
                }
            });
            // The keypad fills its region. Later calls only make the existing view visible again.
            keyboardRegion.addView(keyBoardView, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            keyBoardView.setVisibility(View.VISIBLE);
        }
        keyBroadOpenView.setVisibility(View.GONE);
    }

    /**
     * 每次处理一个号码
     */
    private void addPhone(final String phone) {
        // Without a logged-in courier or with an empty input, nothing is added.
        if (Globel.courier == null || StringUtil.isNullorEmpty(phone))
            return;
        String phoneNumber = null;
        String lastLogSid = null;// 最后一条
        // The input may be "number,lastLogSid". Example: "123,xyz" gives number "123" and
        // lastLogSid "xyz", and any third part is ignored. A leading comma gives index 0, so the
        // whole string is then used as the number.
        if (phone.indexOf(",") > 0) {
            String[] arr = phone.split(",");
            phoneNumber = arr[0];
            lastLogSid = arr[1];
        } else {
            phoneNumber = phone;
        }

        LogPhoneNum log = new LogPhoneNum();
        // A fresh unique sid per record. sendLog, reloadList and the server reply all match
        // records by it.
        log.setSid(ScreenUtil.getUUid());
        log.setUserId(Globel.courier.sid);
        log.setUphone(Globel.courier.mphone);
        log.setUname(Globel.courier.getUname());
        log.setPhoneNum(phoneNumber);
        log.setLastLogSid(lastLogSid);
        if (Globel.location != null) {
            log.setLatitude(Globel.location.getLatitude() + "");
            log.setLongitude(Globel.location.getLongitude() + "");
        }
        // Call records use senttype 0 and SMS records use 1. The row view picks its icon and
        // wording from this.
        if (isCall) {
            log.setSenttype(0);
            // A selected sound takes priority over MainActivity.lastContent as the template id.
            if (MainActivity.getInstance().selectedSound != null) {
                log.setContentTemplateId(MainActivity.getInstance().selectedSound.getTemplateId());
            } else {
                log.setContentTemplateId(MainActivity.getInstance().lastContent);
            }
            log.setDiyContent(MainActivity.getInstance().lastUserName);
            // A non-empty lastTitle adds an IVR SMS to the call. Tab 1 gives isIvrSms "0" and type
            // "0", tab 2 gives "0" and type "1", and any other tab gives "1" with an empty type.
            if (!StringUtil.isNullorEmpty(MainActivity.getInstance().lastTitle)) {
                if (MainActivity.getInstance().currentTab == 1) {
                    log.setIsIvrSms("0");
                    log.setIvrSmsType("0");
                } else if (MainActivity.getInstance().currentTab == 2) {
                    log.setIsIvrSms("0");
                    log.setIvrSmsType("1");
                } else {
                    log.setIsIvrSms("1");
                    log.setIvrSmsType("");
                }
                log.setIvrSmsContent(MainActivity.getInstance().lastTitle);
                log.setIvrSmsTemplateId(MainActivity.getInstance().lastUrl);
                log.setRedialNum(3);
            } else {
                log.setIsIvrSms("1");
                log.setIvrSmsType("");
            }

        } else {
            log.setSenttype(1);
            if (MainActivity.getInstance().smsTemplate == null) {
                // A text typed without a template (MessageSelectFragment) is handed on in lastUserName.
                log.setDiyContent(MainActivity.getInstance().lastUserName);
            } else {
                // The SMS template id is stored as "sid,valueSequ", and its content becomes the
                // record's text.
                log.setContentTemplateId(MainActivity.getInstance().smsTemplate.getSid() + "," + MainActivity.getInstance().smsTemplate.getValueSequ());
                log.setDiyContent(MainActivity.getInstance().smsTemplate.getContent());
            }
        }
        log.setInsertDate(new Date());

        log.setGroupId(groupNameView.getText().toString());
        log.setGroupName(groupNameView.getText().toString());
        log.setMarkId(null);
        log.setDiyMarkText(null);
        // Whole seconds followed by "000", so the value is in milliseconds with the remainder
        // cleared. Example: getTime 86400123 gives 86400 and then "86400000".
        log.setBatchTime(date.getTime() / 1000 + "000");
        // "-1" is the sending state, drawn with a progress bar until a reply changes it.
        log.setStatus("-1");

        int sendType = PrefUtil.read(getActivity(), "keybroadSendType", 0);
        // Type 0 sends now. Otherwise the record is marked pending and kept only in memory, where
        // the "-3" rule in reloadList keeps it visible until sendAll.
        if (sendType == 0) {
            sendLog(log);
        } else {
            log.setStatus("-3");
            if (logPhoneNums == null) {
                logPhoneNums = new ArrayList<LogPhoneNum>();
            }
            logPhoneNums.add(log);
            reloadList();
        }
    }

    /**
     * Sends one record, or a batch built by sendAll whose sid and phoneNum are equal-length comma
     * lists. Each sid gets a flag number, its record is stored and added to the list if new, and
     * then the whole record is posted once. A list length mismatch or a missing sid sends nothing.
     */
    private void sendLog(final LogPhoneNum log) {
        if (log.getSid() == null || "".equals(log.getSid())) {
            return;
        }
        final String[] sids = log.getSid().split(",");
        final String[] phoneNums = log.getPhoneNum().split(",");
        if (sids.length != phoneNums.length) {
            return;
        }
        if (logPhoneNums == null) {
            logPhoneNums = new ArrayList<LogPhoneNum>();
        }
        for (int i = 0; i < sids.length; i++) {
            // Pairs with an empty sid or number are skipped, but the batch is still posted
            // afterwards.
            if (sids[i] == null || "".equals(sids[i]) || phoneNums[i] == null || "".equals(phoneNums[i])) {
                continue;
            }
            boolean exist = false;
            for (LogPhoneNum l : logPhoneNums) {
                if (sids[i].equals(l.getSid())) {
                    // A flag row already stored for this sid, for example on resend, is kept, and
                    // the text is not substituted again.
                    LogPhoneNumFlag flag = db.findById(sids[i], LogPhoneNumFlag.class);
                    if (flag == null) {
                        flag = new LogPhoneNumFlag();
                        flag.setSid(sids[i]);
                        // A record whose earlier record has no stored flag row draws a new number
                        // too.
                        if (l.getLastLogSid() == null || "".equals(l.getLastLogSid())
                                || db.findById(l.getLastLogSid(), LogPhoneNumFlag.class) == null) {
                            // The counter restarts at 1 when the stored day differs from today.
                            // Example: the first record of a day gets "1" and the stored index
                            // becomes 2, then the next gets "2".
                            String strDate = PrefUtil.read(getActivity(), "c_call_flag_date", "");
                            if (!DateUtils.DateFormatShort(new Date()).equals(strDate)) {
                                PrefUtil.write(getActivity(), "c_call_flag_date", DateUtils.DateFormatShort(new Date()));
                                PrefUtil.write(getActivity(), "c_call_flag_index", 1);
                            }
                            int index = PrefUtil.read(getActivity(), "c_call_flag_index", 1);
                            flag.setFlag(index + "");
                            PrefUtil.write(getActivity(), "c_call_flag_index", ++index);

                        } else {
                            // A record that follows an earlier one reuses that record's stored
                            // flag number instead of drawing a new one.
                            LogPhoneNumFlag lastFlag = db.findById(l.getLastLogSid(), LogPhoneNumFlag.class);
                            if (l.getLastLogSid() != null) {
                                // The condition above already ensured lastLogSid is non-empty and
                                // that its flag row exists.
                                flag.setFlag(lastFlag.getFlag());
                            }
                        }
                        if (!StringUtil.isNullorEmpty(l.getContentTemplateId())) {
                            // "number" in the template id and "{number}" in the text become the
                            // flag, and "{courier}" is removed. For a batch, the posted record
                            // takes the values of the last record that got a new flag.
                            l.setContentTemplateId(l.getContentTemplateId().replace("number", flag.getFlag()));
                            l.setDiyContent(l.getDiyContent().replace("{number}", flag.getFlag()).replace("{courier}", ""));
                            log.setContentTemplateId(l.getContentTemplateId());
                            log.setDiyContent(l.getDiyContent());
                        }
                        db.save(flag);
                    }
                    // Stores the record through MainActivity, so reloadList can find it by sid.
                    MainActivity.updateLogPhoneNum(getActivity(), l);
                    exist = true;
                    break;
                }
            }
            // A sid not in the list is handled as a single new record using log's own sid. It is
            // numbered the same way and then appended to the list.
            if (!exist) {
                LogPhoneNumFlag flag = db.findById(log.getSid(), LogPhoneNumFlag.class);
                if (flag == null) {
                    flag = new LogPhoneNumFlag();
                    flag.setSid(log.getSid());
                    if (log.getLastLogSid() == null || "".equals(log.getLastLogSid())
                            || db.findById(log.getLastLogSid(), LogPhoneNumFlag.class) == null) {
                        String strDate = PrefUtil.read(getActivity(), "c_call_flag_date", "");
                        if (!DateUtils.DateFormatShort(new Date()).equals(strDate)) {
                            PrefUtil.write(getActivity(), "c_call_flag_date", DateUtils.DateFormatShort(new Date()));
                            PrefUtil.write(getActivity(), "c_call_flag_index", 1);
                        }
                        int index = PrefUtil.read(getActivity(), "c_call_flag_index", 1);
                        flag.setFlag(index + "");
                        PrefUtil.write(getActivity(), "c_call_flag_index", ++index);

                    } else {
                        LogPhoneNumFlag lastFlag = db.findById(log.getLastLogSid(), LogPhoneNumFlag.class);
                        if (log.getLastLogSid() != null) {
                            flag.setFlag(lastFlag.getFlag());
                        }
                    }
                    if (!StringUtil.isNullorEmpty(log.getContentTemplateId())) {
                        log.setContentTemplateId(log.getContentTemplateId().replace("number", flag.getFlag()));
                        log.setDiyContent(log.getDiyContent().replace("{number}", flag.getFlag()).replace("{courier}", ""));
                    }
                    db.save(flag);
                }

                MainActivity.updateLogPhoneNum(getActivity(), log);
                logPhoneNums.add(log);
            }
        }

        // Every field of the record becomes a form parameter. For a batch, sid and phoneNum carry
        // the comma lists.
        Map<String, String> map = ReflectUtil.getFieldValueMap(log);
        httpClient.post("http://courier.example/app/yunService4", map, new AjaxCallBack<Object>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onLoading(long count, long current) {
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object obj) {
                try {
                    // The reply is a JSON array of strings. Each string is a result holding "sid",
                    // an optional record in "dt" and a code in "s".
                    List<String> lists = JsonUtil.json2bean((String) obj, new TypeToken<List<String>>() {
                    }.getType());

                    for (String str : lists) {
                        ResultMap resultMap = new ResultMap(str);
                        String sid = resultMap.get("sid");
                        LogPhoneNum tmp = null;
                        for (LogPhoneNum t : logPhoneNums) {
                            if (sid != null && !"".equals(sid) && sid.equals(t.getSid())) {
                                tmp = t;
                                break;
                            }
                        }
                        // A reply entry whose sid matches no in-memory record ends handling of the
                        // whole reply. Later entries and the reload are then skipped.
                        if (tmp == null)
                            return;

                        // When the server returns a record, it is stored in place of the in-memory
                        // one. Otherwise the in-memory record is stored.
                        LogPhoneNum log = JsonUtil.json2bean(resultMap.get("dt"), LogPhoneNum.class);
                        if (!resultMap.isSuccess()) {

                            String code = resultMap.get("s");
                            // Code "-1" offers a recharge screen on key "1" and marks the record
                            // "-4", drawn as "failed, balance too low".
                            if ("-1".equals(code)) {// 余额不足
                                AlertPopup.show(getActivity(), "余额提醒", "亲，你的账户余额不足，充值后才能正常使用哦~", "我要充值", "暂时不充", new ResultCallback() {

                                    @Override
                                    public void execute(String key, Object value) {
                                        if ("1".equals(key)) {
                                            Intent intent = new Intent(getActivity(), AccountBalanceActivity.class);
                                            startActivity(intent);
                                        } else if ("1".equals(key)) {
                                        }
                                    }
                                });

                                if (log != null) {// 返回的数据
                                    log.setStatus("-4");
                                } else {
                                    tmp.setStatus("-4");
                                }

                            } else if ("-2".equals(code)) {// 今日服务次数已达上限
                                UiUtils.showInfo(getActivity(), resultMap.getMessage("今日服务次数已达上线！"));
                                if (log != null)
                                    log.setStatus("-2");
                                else
                                    tmp.setStatus("-2");
                            } else {// 其他的错误
                                UiUtils.showInfo(getActivity(), resultMap.getMessage("发送请求失败!请稍后重试~"));
                                if (log != null)
                                    log.setStatus("-2");
                                else
                                    tmp.setStatus("-2");
                            }
                        }
                        if (log != null) {
                            MainActivity.updateLogPhoneNum(getActivity(), log);
                        } else {
                            MainActivity.updateLogPhoneNum(getActivity(), tmp);
                        }
                    }
                    // Reloading reads the stored results back, so the rows show what was saved
                    // above.
                    reloadList();
                } catch (Exception e) {
                    // A parse error shows a message but leaves statuses unchanged, so rows may
                    // stay in the sending state.
                    UiUtils.showInfo(getActivity(), "发送请求失败!请稍后重试~");
                }
            }

            @Override
            public void onFailure(Throwable e, int errorNo, String strMsg) {
                // On a network failure each sid's in-memory record is marked "-2", stored and
                // redrawn so it can be resent.
                for (int i = 0; i < sids.length; i++) {
                    if (sids[i] == null || "".equals(sids[i])) {
                        continue;
                    }
                    for (LogPhoneNum l : logPhoneNums) {
                        if (sids[i].equals(l.getSid())) {
                            l.setStatus("-2");
                            MainActivity.updateLogPhoneNum(getActivity(), l);
                            break;
                        }
                    }
                }
                reloadList();
                e.printStackTrace();
                UiUtils.showInfo(getActivity(), "发送请求失败!请稍后重试~");
                Globel.stopProgressDialog();
            }
        });
    }

    /**
     * 批量发送,设置发送时间.
     */
    private void sendAll() {
        // With no records at all, a message is shown. When records exist but none are pending, the
        // method returns without a message.
        if (logPhoneNums == null || logPhoneNums.size() == 0) {
            UiUtils.showInfo(getActivity(), "没有需要发送的" + (isCall ? "信息" : "短信") + "!");
            return;
        }
        List<String> sids = new ArrayList<String>();
        List<String> phoneNums = new ArrayList<String>();

        LogPhoneNum temp = null;
        for (LogPhoneNum log : logPhoneNums) {
            // Pending records get a fresh insert time and leave the pending state before the post.
            // The first one is cloned as the shared batch record that carries the other fields.
            if ("-3".equals(log.getStatus())) {
                log.setInsertDate(new Date());
                log.setStatus("-2");
                if (temp == null)
                    temp = log.clone();
                sids.add(log.getSid());
                phoneNums.add(log.getPhoneNum());
            }
        }

        // Example: pending a with number 111 and b with number 222 give a batch sid of "a,b" and
        // phoneNum "111,222", which sendLog splits again.
        if (temp != null) {
            temp.setSid(listToString(sids, ","));
            temp.setPhoneNum(listToString(phoneNums, ","));
            sendLog(temp);
        }
        return;
    }

    /**
     * Joins items with the separator and adds none after the last one. Example: ["a","b"] with ","
     * gives "a,b", and an empty list gives "".
     */
    public String listToString(List<String> list, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i));
            if (i < list.size() - 1) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * Public entry point that reloads the rows from the database.
     */
    public void updateLogPhoneNum() {
        reloadList();
    }

    /**
     * Draws one group row per record, reusing the row view's holder. Tapping a pending number
     * edits it, the resend link sends again, and the remove icon deletes after a second tap.
     */
    ViewUpdater adapterUpdater = new ViewUpdater() {

        @Override
        public View update(final int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            final ViewHolder holder;
            // A new row view is inflated only when there is none to reuse. Its subviews are looked
            // up once and cached in the holder tag.
            if (view == null) {
                if (view == null) {
                    view = adapter.inflater.inflate(R.layout.frm_call_list_item, null);
                }
                holder = new ViewHolder();
                holder.iconView = (ImageView) view.findViewById(R.id.ivType);
                holder.lastMessageView = (TextView) view.findViewById(R.id.tvLastMessage);
                holder.phoneView = (TextView) view.findViewById(R.id.tvPhone);
                holder.timeView = (TextView) view.findViewById(R.id.tvTime);
                holder.statusView = (TextView) view.findViewById(R.id.tvStatus);
                holder.flagView = (TextView) view.findViewById(R.id.tvFlag);
                holder.resendView = (TextView) view.findViewById(R.id.tvResend);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.pbSend);
                holder.removeView = (ImageView) view.findViewById(R.id.ivRemove);
                holder.confirmRemoveView = (TextView) view.findViewById(R.id.tvConfirmRemove);
                view.setTag(holder);
            } else
                holder = (ViewHolder) view.getTag();
            final LogPhoneNum info = (LogPhoneNum) adapter.getGroup(groupPosition);
            boolean bPostFlag = true;
            // The first template whose id equals the record's template id decides the label. Type
            // 1, or no match, gives the "collect tomorrow" wording for status "6", and any other
            // type gives the "pick up tomorrow" wording.
            for (IVRTemplate temp : Globel.ivrTemplates) {// 是否是揽件
                if (!StringUtil.isNullorEmpty(info.getContentTemplateId()) && info.getContentTemplateId().equals(temp.getId())) {
                    if (temp.getType() == 1) {// 实时取件：0;实时收件：1
                        bPostFlag = true;
                    } else {
                        bPostFlag = false;
                    }
                    break;
                }
            }
            if (info.getSenttype() == 0) {
                holder.iconView.setImageResource(R.drawable.his_phone);
            } else {
                holder.iconView.setImageResource(R.drawable.his_sms);
            }
            // isRecalled holds the flag row's last message. When present it is shown in blue
            // instead of the record's text.
            if (StringUtil.isNullorEmpty(info.getIsRecalled())) {
                if (info.getSenttype() == 0) {
                    holder.lastMessageView.setText(info.getDiyContent());
                } else {
                    holder.lastMessageView.setText(info.getDiyContent());
                }
                holder.lastMessageView.setTextColor(Color.parseColor("#888888"));
            } else {
                if (info.getSenttype() == 0) {// 电话
                    holder.lastMessageView.setText(info.getIsRecalled());
                } else {
                    holder.lastMessageView.setText(info.getIsRecalled());
                }
                holder.lastMessageView.setTextColor(Color.parseColor("#0000FF"));
            }

            if ("-3".equals(info.getStatus())) {
                holder.phoneView.setTextColor(Color.parseColor("#6495ED"));
            } else {
                holder.phoneView.setTextColor(Color.parseColor("#888888"));
            }
            holder.phoneView.setText(info.getPhoneNum());
            holder.phoneView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only pending records can be edited. The popup allows up to 12 characters and
                    // digits only, with no leading zero.
                    if ("-3".equals(info.getStatus())) {
                        EditTextPopup.show(getActivity(), "修改呼叫号码", "请输入呼叫号码", ((TextView) v).getText().toString(), 12, "^[1-9]\\d*$",
                                new ResultCallback() {

                                    @Override
                                    public void execute(String key, Object value) {
                                        if ("1".equals(key)) {
                                            // groupPosition indexes logPhoneNums directly. This
                                            // works because the tree is always built from that
                                            // list in the same order.
                                            logPhoneNums.get(groupPosition).setPhoneNum(value.toString());
                                            db.update(logPhoneNums.get(groupPosition));
                                            rebuildTree();
                                        }
                                    }
                                });
                    }
                }
            });
            holder.timeView.setText(DateUtils.DateFormat(info.getInsertDate(), "HH:mm:ss"));
            // lastLogSid holds the joined flag number here. A value of 10 or more characters, or
            // none, is shown as "--". Example: "7" is shown, and a sid-length value is not.
            if (info.getLastLogSid() != null && !"".equals(info.getLastLogSid()) && info.getLastLogSid().length() < 10) {
                holder.flagView.setText(info.getLastLogSid());
            } else {
                holder.flagView.setText("--");
            }
            // The remove confirmation is shown on the row that got the first tap on its remove
            // icon.
            if (selectedPosition == groupPosition) {
                holder.confirmRemoveView.setVisibility(View.VISIBLE);
            } else {
                holder.confirmRemoveView.setVisibility(View.GONE);
            }
            holder.removeView.setVisibility(View.GONE);
            holder.resendView.setVisibility(View.GONE);
            // "0" means ready to deliver. "1", "-9", "-10" and "-11" are shown as in progress.
            // Every other code gets its own label, and unknown codes fall through to "failed" with
            // a resend link.
            if ("0".equals(info.getStatus())) {
                holder.statusView.setText("可送件");
                holder.statusView.setTextColor(Color.parseColor("#3B9C0D"));
                holder.progressBar.setVisibility(View.GONE);
            } else if (!"1".equals(info.getStatus()) && !"-9".equals(info.getStatus()) && !"-11".equals(info.getStatus()) && !"-10".equals(info.getStatus())) {
                if ("7".equals(info.getStatus())) {
                    holder.statusView.setText("未接通");
                    holder.statusView.setTextColor(Color.parseColor("#FF9C00"));
                    holder.progressBar.setVisibility(View.GONE);
                } else if ("8".equals(info.getStatus())) {
                    holder.statusView.setText("放至寄存点");
                    holder.statusView.setTextColor(Color.parseColor("#3B9C0D"));
                    holder.progressBar.setVisibility(View.GONE);
                } else if ("6".equals(info.getStatus())) {
                    holder.statusView.setText(bPostFlag ? "明天收件" : "明天取件");
                    holder.statusView.setTextColor(Color.parseColor("#FF9C00"));
                    holder.progressBar.setVisibility(View.GONE);
                } else if ("2".equals(info.getStatus())) {
                    holder.statusView.setText("用户未确认");
                    holder.statusView.setTextColor(Color.parseColor("#FF9C00"));
                    holder.progressBar.setVisibility(View.GONE);
                } else if ("3".equals(info.getStatus())) {
                    holder.statusView.setText("短信发送成功");
                    holder.statusView.setTextColor(Color.parseColor("#3B9C0D"));
                    holder.progressBar.setVisibility(View.GONE);
                } else if ("4".equals(info.getStatus())) {
                    holder.statusView.setText("短信发送失败");
                    holder.statusView.setTextColor(Color.RED);
                    holder.progressBar.setVisibility(View.GONE);
                } else if ("-1".equals(info.getStatus())) {// 发送请求
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.statusView.setTextColor(Color.parseColor("#FF9C00"));
                    holder.statusView.setText("发送请求..");
                } else if ("-3".equals(info.getStatus())) {// 等待发送
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusView.setTextColor(Color.parseColor("#8FBC8B"));
                    holder.statusView.setText("等待发送");
                    // Only pending rows show the remove icon.
                    holder.removeView.setVisibility(View.VISIBLE);
                } else if ("-4".equals(info.getStatus())) {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusView.setTextColor(Color.RED);
                    holder.statusView.setText("发送失败,余额不足");
                } else {
                    holder.statusView.setText("发送失败");
                    holder.statusView.setTextColor(Color.RED);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.resendView.setVisibility(View.VISIBLE);
                }
            } else {// 正在发送
                holder.statusView.setText("正在" + (info.getSenttype() == 0 ? "呼叫" : "发送") + "...");
                holder.statusView.setTextColor(Color.parseColor("#FF9C00"));
                holder.progressBar.setVisibility(View.GONE);
            }
            holder.resendView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Resend goes through the sending state and sendLog again. A stored flag row
                    // is reused there, so the record keeps its flag number.
                    info.setStatus("-1");
                    sendLog(info);
                    v.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
            });
            holder.removeView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // A second tap on the same row within about a second deletes the stored row
                    // and the in-memory record. The bounds check guards against a list that has
                    // shrunk since the row was drawn.
                    if (selectedPosition == groupPosition) {
                        selectedPosition = -1;
                        if (groupPosition < logPhoneNums.size()) {
                            LogPhoneNum log = logPhoneNums.get(groupPosition);
                            if (log != null)
                                db.deleteById(LogPhoneNum.class, log.getSid());
                            logPhoneNums.remove(groupPosition);
                        }
                    } else {
                        selectedPosition = groupPosition;
                        ((View) v.getParent().getParent()).findViewById(R.id.tvConfirmRemove).setVisibility(View.VISIBLE);
                        // The first tap only marks the row, and after one second the mark is
                        // cleared and the rows redrawn.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                selectedPosition = -1;
                                rebuildTree();
                            }
                        }, 1000);
                    }
                    rebuildTree();
                }
            });
            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            return view;
        }

        @Override
        public View update(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return convertView;
        }

        @Override
        public View update(int position, View view) {
            return view;
        }
    };

    /**
     * Row waiting for a delete confirmation, or -1 for none.
     */
    int selectedPosition = -1;

    static class ViewHolder {
        ImageView iconView;
        TextView phoneView;
        TextView timeView;
        TextView statusView;
        TextView flagView;
        TextView lastMessageView;
        TextView resendView;
        ProgressBar progressBar;
        ImageView removeView;
        TextView confirmRemoveView;
    }

    /**
     * Only status 1 from Globel counts as connected.
     */
    private boolean isDisconnected() {// 断开提示
        return Globel.getConnectStatus() != 1;
    }
}
