/*
 * Holds one record of a call or SMS sent to a phone number: who sent it, from where, with what
 * content, and the call, charge and voice-SMS details. Apart from clone, every member is a getter
 * or setter that stores or returns a field unchecked. Amounts, times and ids are kept as strings,
 * so any parsing is left to whoever reads them.
 */
package com.syvobex.express.entity;

import java.util.Date;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * One call or SMS sent to a phone number; row of the LogPhoneNum table keyed by sid. The field
 * names are also the column names and aliases of the app's SQL and the keys of the server's JSON
 * and form posts.
 */
@Table(name="LogPhoneNum")
public class LogPhoneNum implements Cloneable {

	@Id(column="sid")
	private String sid;
	private String userId;//快递员ID
	private String uphone;//快递员手机号
	private String uname;//快递员姓名
	/**
	 * Stored as given, without the cleaning ContactsFetcher applies to contact numbers.
	 */
	private String phoneNum;//收件人手机号
	/**
	 * Coordinates are strings; nothing here checks that they parse or lie in range.
	 */
	private String latitude;//纬度
	private String longitude;//经度
	/**
	 * An Integer, so it may be null; unboxing a null into an int throws NullPointerException.
	 */
	private Integer senttype;//发送类型 0:呼叫 1:短信
	/**
	 * Filled from IVRTemplate.getParamValues: the template's values joined by commas, where an
	 * empty value may appear as its param's name.
	 */
	private String contentTemplateId;//内容模板ID及参数值
	private String diyContent;//发送内容
	/**
	 * The only field whose object can change after it is set.
	 */
	private Date insertDate;//发送时间
	private String groupId;//分组ID
	private String groupName;//分组名称
	private String markId;//标记ID
	private String diyMarkText;//自定义标记
	private String batchTime;//批次时间(毫秒)
	private String status;//状态
	private String callId;//呼叫ID
	private String startTime;//开始时间
	private String endTime;//结束时间
	private String callDuration;//通话时长
	/**
	 * Balances and the deduction are strings as received, not numbers; nothing here checks their
	 * format.
	 */
	private String beforeBalance;//扣费前余额
	private String nowDeduct;//本次扣费
	private String nowBalance;//扣费后余额
	private String isIvrSms;//是否语音短信
	private String ivrSmsType;//语音短信类型
	private String ivrSmsContent;//语音短信内容
	private String ivrSmsTemplateId;//语音短信模板ID
	private String ivrSmsStatus;//语音短信状态
	/**
	 * A primitive int, so a new record starts at 0 redials and the value can never be null.
	 */
	private int redialNum;//重拨次数
	/**
	 * This field and isRecalled carry different data in query results, so a reader must know which
	 * query filled the record before using either.
	 */
	private String lastLogSid;//上一条记录ID / 查询时为标号
	private String isRecalled;//是否已回复 / 查询时为回复内容

	/**
	 * A field-by-field copy (insertDate is shared).
	 */
	@Override
	public LogPhoneNum clone() {
		try {
			// Object.clone copies each field's value. The Strings are immutable, so only
			// insertDate is really shared: mutating that Date shows in both records, while calling
			// setInsertDate on one does not affect the other.
			return (LogPhoneNum) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable; wrapping the exception keeps
			// clone free of a checked exception.
			throw new AssertionError(e);
		}
	}
	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUphone() {
		return uphone;
	}
	public void setUphone(String uphone) {
		this.uphone = uphone;
	}
	public String getUname() {
		return uname;
	}
	public void setUname(String uname) {
		this.uname = uname;
	}
	public String getPhoneNum() {
		return phoneNum;
	}
	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public Integer getSenttype() {
		return senttype;
	}
	public void setSenttype(Integer senttype) {
		this.senttype = senttype;
	}
	public String getContentTemplateId() {
		return contentTemplateId;
	}
	public void setContentTemplateId(String contentTemplateId) {
		this.contentTemplateId = contentTemplateId;
	}
	public String getDiyContent() {
		return diyContent;
	}
	public void setDiyContent(String diyContent) {
		this.diyContent = diyContent;
	}
	/**
	 * Returns the stored Date itself, not a copy, so changing it changes this record.
	 */
	public Date getInsertDate() {
		return insertDate;
	}
	public void setInsertDate(Date insertDate) {
		this.insertDate = insertDate;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getMarkId() {
		return markId;
	}
	public void setMarkId(String markId) {
		this.markId = markId;
	}
	public String getDiyMarkText() {
		return diyMarkText;
	}
	public void setDiyMarkText(String diyMarkText) {
		this.diyMarkText = diyMarkText;
	}
	public String getBatchTime() {
		return batchTime;
	}
	public void setBatchTime(String batchTime) {
		this.batchTime = batchTime;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getCallId() {
		return callId;
	}
	public void setCallId(String callId) {
		this.callId = callId;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public String getCallDuration() {
		return callDuration;
	}
	public void setCallDuration(String callDuration) {
		this.callDuration = callDuration;
	}
	public String getBeforeBalance() {
		return beforeBalance;
	}
	public void setBeforeBalance(String beforeBalance) {
		this.beforeBalance = beforeBalance;
	}
	public String getNowDeduct() {
		return nowDeduct;
	}
	public void setNowDeduct(String nowDeduct) {
		this.nowDeduct = nowDeduct;
	}
	public String getNowBalance() {
		return nowBalance;
	}
	public void setNowBalance(String nowBalance) {
		this.nowBalance = nowBalance;
	}
	public String getIsIvrSms() {
		return isIvrSms;
	}
	public void setIsIvrSms(String isIvrSms) {
		this.isIvrSms = isIvrSms;
	}
	public String getIvrSmsType() {
		return ivrSmsType;
	}
	public void setIvrSmsType(String ivrSmsType) {
		this.ivrSmsType = ivrSmsType;
	}
	public String getIvrSmsContent() {
		return ivrSmsContent;
	}
	public void setIvrSmsContent(String ivrSmsContent) {
		this.ivrSmsContent = ivrSmsContent;
	}
	public String getIvrSmsTemplateId() {
		return ivrSmsTemplateId;
	}
	public void setIvrSmsTemplateId(String ivrSmsTemplateId) {
		this.ivrSmsTemplateId = ivrSmsTemplateId;
	}
	public String getIvrSmsStatus() {
		return ivrSmsStatus;
	}
	public void setIvrSmsStatus(String ivrSmsStatus) {
		this.ivrSmsStatus = ivrSmsStatus;
	}
	public int getRedialNum() {
		return redialNum;
	}
	/**
	 * Stores the count as given; nothing stops a negative value.
	 */
	public void setRedialNum(int redialNum) {
		this.redialNum = redialNum;
	}
	public String getLastLogSid() {
		return lastLogSid;
	}
	public void setLastLogSid(String lastLogSid) {
		this.lastLogSid = lastLogSid;
	}
	public String getIsRecalled() {
		return isRecalled;
	}
	public void setIsRecalled(String isRecalled) {
		this.isRecalled = isRecalled;
	}

}
