package com.syvobex.express.entity;

import java.util.Date;

/**
 * A group (小区) the courier sends to; held in memory, the server keeps the list.
 */
public class PhoneNumGroup {

	private String id;
	private String groupName;//分组名称
	/**
	 * A Date here, unlike the epoch-millisecond text of LogPhoneNumVO.batchTime; convert when
	 * moving between them.
	 */
	private Date insertDate;//创建时间
	/**
	 * Text, not a boolean; compare it as a string.
	 */
	private String isDel;//是否删除
	private String userId;//所属快递员

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public Date getInsertDate() {
		return insertDate;
	}
	public void setInsertDate(Date insertDate) {
		this.insertDate = insertDate;
	}
	public String getIsDel() {
		return isDel;
	}
	public void setIsDel(String isDel) {
		this.isDel = isDel;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

}
