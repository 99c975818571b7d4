/*
 * Handles incoming SMS broadcasts. Each PDU is decoded into a message, and messages with an empty
 * body are skipped. A message is first checked for a verification code, which is broadcast
 * locally. Any other message is treated as a reply: the sender number is normalised, the newest
 * LogPhoneNum record for that number is found, a log is sent through MainActivity.sendFailSmsLog,
 * the matching LogPhoneNumFlag gets the text as its last message, and the UI is notified by a
 * local "push_broadcast_message" broadcast of type "receive".
 */
package com.syvobex.express.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.syvobex.express.entity.LogPhoneNum;
import com.syvobex.express.entity.LogPhoneNumFlag;
import com.syvobex.express.ui.MainActivity;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.StringUtil;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class SMSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("SMSReceiver", "onReceive");

		// The action is dereferenced directly, so an intent with no action throws here.
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

			Bundle bundle = intent.getExtras();
			// pdus 短信内容
			Object pdus[] = (Object[]) bundle.get("pdus");
			// Each PDU becomes its own SmsMessage, so a long message split into several PDUs is
			// checked and recorded part by part.
			SmsMessage[] message = new SmsMessage[pdus.length];
			for (int i = 0; i < pdus.length; i++) {
				byte[] pdu = (byte[]) pdus[i];
				message[i] = SmsMessage.createFromPdu(pdu);
				Log.i("SMSReceiver", "message:" + message[i].getDisplayMessageBody());

				String phone =message[i].getDisplayOriginatingAddress();
				String content = message[i].getDisplayMessageBody();

				if(StringUtil.isNullorEmpty(content))
					continue;
				//不是短信码，往日志那边发送
				if(!handleCaptcha(context,content))
					recordReplySms(context,phone,content);
			}

		}
	}

	/**
	 * Messages from a null or empty sender are dropped without any lookup.
	 */
	private void recordReplySms(Context context,String phone,String message){
		if(StringUtil.isNullorEmpty(phone))
			return;

		// "+86" is removed, then only the first 11 characters are kept, so "+86" followed by 12
		// digits matches on its first 11 digits.
		phone = phone.replace("+86","");
		if(phone.length() > 11)
			phone = phone.substring(0,11);

		FinalDb db = DbHelper.instance(context);
		// 转义单引号，防止号码中的引号破坏查询语句
		List<LogPhoneNum> numList=db.findAllByWhere(LogPhoneNum.class, " phoneNum='" + phone.replace("'", "''") + "' "," insertDate desc limit 0,1");
		if(numList!=null&&numList.size()>0)
		{
			MainActivity.sendFailSmsLog(context,numList.get(0), 4,message);
			// The flag row is looked up by the same sid as the LogPhoneNum record, so the two
			// tables must share keys; if no flag row exists, the next line throws.
			LogPhoneNumFlag flag = db.findById(numList.get(0).getSid(),LogPhoneNumFlag.class);
			flag.setLastMessage(message);
			db.update(flag);

			//post event to ui
			Intent intentMsg = new Intent("push_broadcast_message");
			intentMsg.putExtra("type", "receive");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intentMsg);
		}
	}

	/**
	 * Returns true only when the fixed marker appears. The code is the four characters right after
	 * the marker, so fewer than four characters after it make substring throw.
	 */
	private boolean handleCaptcha(Context context,String message){
		boolean isCaptchaSMS = false;

		String flag="【快递信通】您的验证码是";
		int index =  message.indexOf(flag);
		if(index<0){
			isCaptchaSMS = false;
		}else{
			String code = message.substring(index+flag.length(),index+flag.length()+4);
			Log.i("SMSReceiver", "验证码:" + code);
			isCaptchaSMS = true;
			// The code travels in the "content" extra under type "captcha" on the same local
			// action used for replies.
			Intent intentMsg = new Intent("push_broadcast_message");
			intentMsg.putExtra("type", "captcha");
			intentMsg.putExtra("content", code);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intentMsg);
		}

		return isCaptchaSMS;
	}
}
