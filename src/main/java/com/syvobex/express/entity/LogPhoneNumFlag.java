package com.syvobex.express.entity;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * The day's number given to a sent record, and the last SMS its recipient sent back; row of the
 * LogPhoneNumFlag table with the same sid as the LogPhoneNum.
 */
@Table(name="LogPhoneNumFlag")
public class LogPhoneNumFlag {

	/**
	 * The primary key is the sid of the LogPhoneNum this row belongs to, so a sent record has at
	 * most one flag row.
	 */
	@Id(column="sid")
	private String sid;
	private String flag;//当天的标号
	private String lastMessage;//收到的回复短信

	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}
	public String getLastMessage() {
		return lastMessage;
	}
	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

}
