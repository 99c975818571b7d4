/*
 * Message template that fills named placeholders in tmpContent with values matched by position.
 * paramSequ and valueSequ are parallel comma-separated lists, and getContent pairs their entries
 * by index. Every string field starts as "" and the insert date starts as the construction time,
 * so an instance from the no-argument constructor returns its content unchanged. The four-argument
 * constructor never sets valueSequ, so setValueSequ must be called before getContent can
 * substitute anything.
 */
package com.syvobex.express.entity;

import com.syvobex.express.util.StringUtil;

import java.util.Date;

//短信模板
public class SMSTemplate {

	private String sid = "";
	private String tmpContent = "";
	private String paramSequ = "";//参数列表以逗号分隔
	/**
	 * Values are matched to names by position, so a value that itself contains a comma shifts
	 * every later pair.
	 */
	private String valueSequ = "";//参数值列表
	private String isInvalid = "0";
	private String isDel = "0";
	private String insertUserId = "";
	private Date insertDate = new Date();
	private String type;

	public SMSTemplate() {

	}

	/**
	 * Unlike the field defaults, insertUserId ends up null here, not "".
	 */
	public SMSTemplate(String sid, String tmpContent, String paramSequ, String type) {
		super();
		this.sid = sid;
		this.tmpContent = tmpContent;
		this.paramSequ = paramSequ;
		this.isInvalid = "0";
		this.isDel = "0";
		this.insertUserId = null;
		this.type = type;
	}

	/**
	 * Every "{name}" occurrence is replaced, because String.replace handles all matches. Example:
	 * tmpContent "Hi {a}, {b}", paramSequ "a,b", valueSequ "X,Y" gives "Hi X, Y". If any of the
	 * three strings is null or empty, the raw template is returned.
	 */
	public String getContent() {
		String result = tmpContent;
		if (!StringUtil.isNullorEmpty(this.tmpContent)&&!StringUtil.isNullorEmpty(this.paramSequ)&&!StringUtil.isNullorEmpty(this.valueSequ)) {
			String[]  paramList =  paramSequ.split(",");
			String[]  valueList =  valueSequ.split(",");
			for (int i = 0; i < paramList.length;i++)
			{
				// Empty names such as the middle one in "a,,b" are skipped. Names with no value at
				// their index leave their placeholder untouched.
				if (!StringUtil.isNullorEmpty(paramList[i])&&valueList.length>i)
					result = result.replace("{" + paramList[i] + "}",valueList[i]);
			}
		} else {
			result = tmpContent;
		}
		return result;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParamSequ() {
		return paramSequ;
	}

	public void setParamSequ(String paramSequ) {
		this.paramSequ = paramSequ;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getTmpContent() {
		return tmpContent;
	}

	public void setTmpContent(String tmpContent) {
		this.tmpContent = tmpContent;
	}

	public String getIsInvalid() {
		return isInvalid;
	}

	public void setIsInvalid(String isInvalid) {
		this.isInvalid = isInvalid;
	}

	public String getIsDel() {
		return isDel;
	}

	public void setIsDel(String isDel) {
		this.isDel = isDel;
	}

	public String getInsertUserId() {
		return insertUserId;
	}

	public void setInsertUserId(String insertUserId) {
		this.insertUserId = insertUserId;
	}

	public Date getInsertDate() {
		return insertDate;
	}

	public void setInsertDate(Date insertDate) {
		this.insertDate = insertDate;
	}

	public String getValueSequ() {
		return valueSequ;
	}

	public void setValueSequ(String valueSequ) {
		this.valueSequ = valueSequ;
	}
}
