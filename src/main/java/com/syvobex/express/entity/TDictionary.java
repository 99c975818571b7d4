/*
 * Entity that the afinal annotations map to the TDictionary table, one row per code, with plain
 * getters and setters and no logic of its own.
 */
package com.syvobex.express.entity;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 数据字典: one code of a dictionary type, under a parent entry.
 */
@Table(name="TDictionary")
public class TDictionary {

	@Id(column="sid")
	private String sid;
	private String type;//字典类型
	/**
	 * Holds another entry's sid, so entries link into a tree.
	 */
	private String parentSid;//上级ID
	private String code;//编码
	private String name;//名称

	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getParentSid() {
		return parentSid;
	}
	public void setParentSid(String parentSid) {
		this.parentSid = parentSid;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

}
