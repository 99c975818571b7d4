/*
 * Entity that the afinal annotations map to the TFeedback table, keyed by the text sid. It holds
 * who sent a message, the message, when it was sent, and the answer and handled state that come
 * back later. It has only plain getters and setters, with no checks.
 */
package com.syvobex.express.entity;

import java.util.Date;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 意见反馈: kept in the TFeedback table; the server's list fills in replay and isDeal.
 */
@Table(name="TFeedback")
public class TFeedback {

	@Id(column="sid")
	private String sid;
	private String username;//用户名
	private String phone;//手机号
	private String department;//部门
	private String content;//反馈内容
	private Date insertDate;//提交时间
	/**
	 * Stays null until an answer has been filled in.
	 */
	private String replay;//回复内容
	private String isDeal;//是否已处理

	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getDepartment() {
		return department;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public Date getInsertDate() {
		return insertDate;
	}
	public void setInsertDate(Date insertDate) {
		this.insertDate = insertDate;
	}
	public String getReplay() {
		return replay;
	}
	public void setReplay(String replay) {
		this.replay = replay;
	}
	public String getIsDeal() {
		return isDeal;
	}
	public void setIsDeal(String isDeal) {
		this.isDeal = isDeal;
	}

}
