package com.syvobex.express.entity;

import java.util.Date;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 常用地点: a saved place, kept in the TPlace table with an autoincrement id (0 before saving).
 */
@Table(name="TPlace")
public class TPlace {

	@Id(column="id")
	private int id;
	/**
	 * Place and 寄存地点 as one text joined by '|', e.g. "A|B"; readers split it back into the two
	 * parts.
	 */
	private String name;//地点名称 "地点|寄存地点"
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
	public Date getInsertDate() {
		return insertDate;
	}
	public void setInsertDate(Date insertDate) {
		this.insertDate = insertDate;
	}

}
