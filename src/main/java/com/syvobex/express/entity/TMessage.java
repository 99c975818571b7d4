package com.syvobex.express.entity;

import java.util.Date;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 常用短信: a saved SMS text, kept in the TMessage table with an autoincrement id.
 */
@Table(name="TMessage")
public class TMessage {

	/**
	 * An int key is 0 until the row is saved, when the table's autoincrement assigns it; setting
	 * it by hand overrides that.
	 */
	@Id(column="id")
	private int id;
	/**
	 * Holds the SMS text itself, not a title.
	 */
	private String name;//短信内容
	private String type;//类型
	private Date insertDate;//保存时间

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Date getInsertDate() {
		return insertDate;
	}
	public void setInsertDate(Date insertDate) {
		this.insertDate = insertDate;
	}

}
