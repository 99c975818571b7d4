/*
 * Log record that afinal's FinalDb maps to the "LogMark" table under a string primary key "id".
 * Each record ties a sending event to a template id and a logPhoneNumId, and carries the text, any
 * custom content, a send type, a send date and a call duration. The constructor stamps the
 * creation time, so every new instance has an insertTime before it is saved.
 */
package com.syvobex.express.entity;

import java.util.Date;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name="LogMark")
public class LogMark {

	private String deMark;//标识
    private Date insertTime;//插入时间
	private String contentTemplateId;//对应模板ID
	
	/**
	 * The Integer fields are boxed, so they stay null until a value is set; unboxing an unset one
	 * into an int throws.
	 */
	private Integer callDuration;
	private String diyContent;
	private Integer sentType;//發送類型
	private Date sentDate;
	/**
	 * The string id is the key afinal uses for lookups and updates by id.
	 */
	@Id(column="id")
	private String id;
	private String type;
	private String text;
	private String logPhoneNumId;

	/**
	 * insertTime defaults to the moment this object is created; setInsertTime replaces it, for
	 * example with a stored value.
	 */
	public LogMark(){
		insertTime = new Date();
	}
	public String getDeMark() {
		return deMark;
	}

	public void setDeMark(String deMark) {
		this.deMark = deMark;
	}

	public String getContentTemplateId() {
		return contentTemplateId;
	}

	public void setContentTemplateId(String contentTemplateId) {
		this.contentTemplateId = contentTemplateId;
	}

	public Integer getCallDuration() {
		return callDuration;
	}

	public void setCallDuration(Integer callDuration) {
		this.callDuration = callDuration;
	}

	public String getDiyContent() {
		return diyContent;
	}

	public void setDiyContent(String diyContent) {
		this.diyContent = diyContent;
	}
	public Integer getSentType() {
		return sentType;
	}
	public void setSentType(Integer sentType) {
		this.sentType = sentType;
	}
	public Date getSentDate() {
		return sentDate;
	}
	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getLogPhoneNumId() {
		return logPhoneNumId;
	}
	public void setLogPhoneNumId(String logPhoneNumId) {
		this.logPhoneNumId = logPhoneNumId;
	}
	public Date getInsertTime() {
		return insertTime;
	}
	public void setInsertTime(Date insertTime) {
		this.insertTime = insertTime;
	}

}
