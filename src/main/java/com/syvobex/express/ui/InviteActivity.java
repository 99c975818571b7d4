/*
 * Screen where a courier invites someone by text message and records, once, the phone number of
 * whoever invited them. On opening it asks the server for a recorded inviter; if one comes back,
 * that field is filled, disabled and its save button hidden. The pick control fills the invite
 * field from a contact popup. The send button checks that field, offers an editable message and
 * sends it as an SMS once the popup returns key "1". The save button checks the inviter number,
 * asks for confirmation, and posts it with the courier's id and phone from Globel.courier, locking
 * the field on success.
 */
package com.syvobex.express.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.util.ResultMap;
import com.syvobex.express.util.HttpRequest;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.http.AjaxCallBack;

import unnamed.AlertPopup;
import unnamed.ContactPickerPopup;
import unnamed.EditTextPopup;
import unnamed.ResultCallback;
import unnamed.AnalyticsHelper;

/**
 * @Description 邀请
 * @FileName InviteActivity.java
 * @Package com.syvobex.express.ui
 */
public class InviteActivity extends Activity implements View.OnClickListener {
    /**
     * Views bound in onCreate: one EditText and Button pair serves the invite part of the screen,
     * the other the inviter part.
     */
    EditText invitePhoneEdit;
    TextView chooseView;
    Button sendButton;
    TextView descView;
    EditText sharePhoneEdit;
    Button saveSharePhoneButton;

    /**
     * Number cut out of the invite field by sendInvite. It is kept as a field because the message
     * popup's callback reads it later, when it sends the SMS.
     */
    String invitePhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        //初始化
        invitePhoneEdit = (EditText) findViewById(R.id.etInvitPhone);
        chooseView = (TextView) findViewById(R.id.tvChose);
        sendButton = (Button) findViewById(R.id.btnSend);
        descView = (TextView) findViewById(R.id.tvDesc);
        sharePhoneEdit = (EditText) findViewById(R.id.etSharePhone);
        saveSharePhoneButton = (Button) findViewById(R.id.btnSaveSharePhone);

        //注册事件
        chooseView.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        saveSharePhoneButton.setOnClickListener(this);

        // The title bar's logo parent acts as the back control and closes the screen; it has its
        // own listener, so onClick never receives it.
        TextView title = (TextView) findViewById(R.id.tvAppTitle);
        title.setText("邀请");
        ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);
        View parentView = (View) ivLogo.getParent();
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Runs after all views are bound, because the reply handler fills and disables
        // sharePhoneEdit and saveSharePhoneButton.
        loadSharePhone();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; ids not listed fall through to default and do nothing.
        switch (v.getId()) {
            case R.id.tvChose:
                ContactPickerPopup.show(this, new ResultCallback() {
                    @Override
                    public void execute(String key, Object value) {
                        // An empty key leaves the field unchanged. A non-empty value is cast to
                        // String, so the picker must pass a String or null there.
                        if (!StringUtil.isNullorEmpty(key)) {
                            if (value != null && !StringUtil.isNullorEmpty((String) value)) {
                                // The picker's key (the phone) goes first and the value in
                                // parentheses, so sendInvite can cut the number back out before
                                // the bracket.
                                invitePhoneEdit.setText(key + "(" + (String) value + ")");
                            } else {
                                invitePhoneEdit.setText(key);
                            }
                        }
                    }
                });
                break;
            case R.id.btnSaveSharePhone:
                saveSharePhone();
                break;
            case R.id.btnSend:
                sendInvite();
                break;
            default:
                break;
        }
    }

    /**
     * 发送邀请用户
     */
    private void sendInvite() {
        // Three checks run in order, and each failure shows a toast and returns focus to the
        // field: empty text, fewer than 11 characters, then checkPhone on the part before the
        // bracket.
        invitePhone = invitePhoneEdit.getText().toString();
        if (StringUtil.isNullorEmpty(invitePhone)) {
            Toast.makeText(this, "邀请的手机号不能为空，请重新输入", Toast.LENGTH_SHORT).show();
            Globel.stopProgressDialog();
            invitePhoneEdit.requestFocus();
        } else {
            // Length is measured on the raw text, label included. "1381234(Home)" has 13
            // characters, so it passes here, splits to "1381234", and only checkPhone can turn it
            // away.
            if (invitePhone.length() < 11) {
                Toast.makeText(this, "邀请的手机号不足11位，请重新输入", Toast.LENGTH_SHORT).show();
                Globel.stopProgressDialog();
                invitePhoneEdit.requestFocus();
            } else {
                // The field may hold "phone(name)" from the contact picker; the text before the
                // bracket is the phone, and checkPhone refuses anything but eleven digits.
                invitePhone = invitePhone.split("\\(")[0];// 将输入的电话括号去掉
                if (!StringUtil.checkPhone(invitePhone)) {
                    // 手机号格式不正确,请重新输入
                    Toast.makeText(this, "手机号格式不正确，请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                    Globel.stopProgressDialog();
                    invitePhoneEdit.requestFocus();
                } else {
                    String inviteMessage = "快递信通，为快递员打造的通知神器。主要解决派件时通知烦、送件难、话费高的问题。一次呼叫完成所有通知，帮助快递员精准高效的完成派件任务。前1000名注册用户，可获得30分钟免费时长。猛戳 http://api.example/app/d 下载";
                    // Opens with the fixed message above as editable text. The callback's key
                    // tells whether to send, and its value carries the message as the user left
                    // it.
                    EditTextPopup.show(this, "邀请好友", "请输入短信内容", inviteMessage, 130, "", new ResultCallback() {
                                @Override
                                public void execute(String key, Object value) {
                                    // Only key "1" sends; any other key closes the popup without
                                    // sending anything.
                                    if ("1".equals(key)) {
                                        // The recipient is the invitePhone field set earlier in
                                        // this call, not the field text, so the bracketed label
                                        // never reaches the SMS.
                                        ScreenUtil
                                                .sendSilentSMS(InviteActivity.this, InviteActivity.this.invitePhone,
                                                        (String) value);
                                    }
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Checks run in order: empty, checkPhone, then not the courier's own number (that check is
     * skipped when Globel.courier is null). Only after all three pass does the confirmation dialog
     * appear, because a saved inviter is locked on screen.
     */
    private void saveSharePhone() {
        String phone = sharePhoneEdit.getText().toString();
        if (StringUtil.isNullorEmpty(phone)) {
            Toast.makeText(this, "邀请的手机号不能为空，请重新输入", Toast.LENGTH_SHORT).show();
            sharePhoneEdit.requestFocus();
        } else if (!StringUtil.checkPhone(phone)) {
            Toast.makeText(this, "手机号格式不正确，请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            sharePhoneEdit.requestFocus();
        } else if (Globel.courier != null && phone.equals(Globel.courier.mphone)) {
            Toast.makeText(this, "邀请人不能是本人的注册号码,请输入其它的手机号码", Toast.LENGTH_SHORT).show();
            sharePhoneEdit.requestFocus();
        } else {
            AlertPopup.show(this, "操作提醒", "添加邀请人后,将不能修改邀请人信息. \n\n确认提交邀请人信息?", "提交", "取消", new ResultCallback() {
                @Override
                public void execute(String key, Object value) {
                    if("1".equals(key)){
                        // The progress dialog opened here is closed in both onSuccess and
                        // onFailure.
                        Globel.startProgressDialog(InviteActivity.this, "邀请", "正在提交邀请人信息，请稍等...");
                        HttpRequest httpRequest = new HttpRequest(InviteActivity.this);
                        Map<String, String> map = new HashMap<String, String>();
                        // With no logged-in courier, userId and tophone are left out and the
                        // request carries only mphone.
                        if (Globel.courier != null)
                            map.put("userId", Globel.courier.sid);
                        map.put("mphone", sharePhoneEdit.getText().toString());// 邀请人的电话号码
                        if (Globel.courier != null)
                            map.put("tophone", Globel.courier.mphone);// 被邀请人的手机号码
                        httpRequest.post("http://api.example/app/addLogShare", map, new AjaxCallBack<Object>() {
                            public void onLoading(long count, long current) {
                            }
                            public void onSuccess(Object obj) {
                                Globel.stopProgressDialog();
                                // The reply is cast to String and parsed by ResultMap; isSuccess
                                // picks the branch.
                                ResultMap resultMap = new ResultMap((String) obj);
                                if (!resultMap.isSuccess()) {
                                    // Shows the server's message when there is one, and a generic
                                    // retry text otherwise.
                                    if (StringUtil.isNullorEmpty(resultMap.getMessage())) {
                                        UiUtils.showInfo(InviteActivity.this, "邀请人信息发送失败!请稍后重试");
                                    } else {
                                        UiUtils.showInfo(InviteActivity.this, resultMap.getMessage());
                                    }
                                }else{
                                    // Success leaves the same read-only state that loadSharePhone
                                    // sets when an inviter already exists.
                                    saveSharePhoneButton.setEnabled(false);
                                    saveSharePhoneButton.setVisibility(View.GONE);
                                    sharePhoneEdit.setEnabled(false);
                                }
                            }
                            public void onStart() {
                            }
                            public void onFailure(Throwable e, int errorNo, String strMsg) {
                                e.printStackTrace();
                                UiUtils.showInfo(InviteActivity.this, "邀请人信息发送失败!请稍后重试~");
                                Globel.stopProgressDialog();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Fetches the recorded inviter for the logged-in courier. When Globel.courier is null no
     * request is made and the field stays editable.
     */
    private void loadSharePhone() {
        if (Globel.courier != null) {
            HttpRequest httpRequest = new HttpRequest(this);
            Map<String, String> map = new HashMap<String, String>();
            map.put("userId", Globel.courier.sid);
            map.put("tophone", Globel.courier.mphone);
            httpRequest.post("http://api.example/app/getLogShare", map, new AjaxCallBack<Object>() {
                public void onLoading(long count, long current) {
                }
                public void onSuccess(Object obj) {
                    Globel.stopProgressDialog();
                    ResultMap resultMap = new ResultMap((String) obj);
                    if (resultMap.isSuccess()) {
                        try {
                            // logShare is itself a serialized result, so a second ResultMap parses
                            // it. Any exception here is printed and the field is left as it was.
                            String logShare = resultMap.get("logShare");
                            ResultMap logShareResultMap = new ResultMap(logShare);
                            String phone = logShareResultMap.get("mphone");
                            // Both an empty value and the literal text "null" count as no inviter:
                            // the field is cleared and stays editable.
                            if (!StringUtil.isNullorEmpty(phone) && !"null".equals(phone)) {
                                sharePhoneEdit.setText(phone);
                                saveSharePhoneButton.setEnabled(false);
                                saveSharePhoneButton.setVisibility(View.GONE);
                                sharePhoneEdit.setEnabled(false);
                            } else {
                                sharePhoneEdit.setText("");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                public void onStart() {
                }
                // A failed load shows a toast but leaves the field and button enabled, so an
                // inviter can still be entered.
                public void onFailure(Throwable e, int errorNo, String strMsg) {
                    e.printStackTrace();
                    UiUtils.showInfo(InviteActivity.this, "邀请人信息发送失败!请稍后重试~");
                    Globel.stopProgressDialog();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        // Reports each resume of this screen to analytics, and onPause reports each pause.
        AnalyticsHelper.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        AnalyticsHelper.onPause(this);
        super.onPause();
    }
}
