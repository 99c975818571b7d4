/*
 * Plain entity that afinal's FinalDb maps to the "CommonTemplate" table. It holds a reusable
 * message template as separate header, content and footer text, along with its template type, send
 * type and a single string of the variables it uses.
 */
package com.syvobex.express.entity;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

//常用模板
@Table(name="CommonTemplate")
public class CommonTemplate {

	private String tempalteType;//模板类型
	
	private String textFooter;//模板内容尾部
	/**
	 * The string sid is the table's primary key, stored in column "sid".
	 */
	@Id(column="sid")
	private String sid;
	private String sendType;//发送类型
	private String textHeader;//模板头部
	private String textContent;//模板内容
	/**
	 * All variable names are kept together in one string column rather than as a list.
	 */
	private String params;//模板使用的变量
	
	
	public String getTempalteType() {
		return tempalteType;
	}
	public void setTempalteType(String tempalteType) {
		this.tempalteType = tempalteType;
	}
	public String getTextFooter() {
		return textFooter;
	}
	public void setTextFooter(String textFooter) {
		this.textFooter = textFooter;
	}
	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public String getSendType() {
		return sendType;
	}
	public void setSendType(String sendType) {
		this.sendType = sendType;
	}
	public String getTextHeader() {
		return textHeader;
	}
	public void setTextHeader(String textHeader) {
		this.textHeader = textHeader;
	}
	public String getTextContent() {
		return textContent;
	}
	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
	}
	
}
