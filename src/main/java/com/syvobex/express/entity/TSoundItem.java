package com.syvobex.express.entity;

import java.util.Date;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * 录音: a recorded greeting of the courier, kept in the TSoundItem table; templateId is the id the
 * server gave the uploaded recording.
 */
@Table(name="TSoundItem")
public class TSoundItem {

	/**
	 * A String key is not autoincremented, so set it before saving, e.g. from
	 * ScreenUtil.getUUid().
	 */
	@Id(column="id")
	private String id;
	private String userId;//所属快递员
	private String title;//录音标题
	/**
	 * Path of a local file; the row can outlive the file, so check that it exists before playing.
	 */
	private String soundPath;//录音文件路径
	/**
	 * Null until set; only an uploaded recording carries one.
	 */
	private String templateId;//服务器模板ID
	private Date insertDate;//录制时间

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSoundPath() {
		return soundPath;
	}
	public void setSoundPath(String soundPath) {
		this.soundPath = soundPath;
	}
	public String getTemplateId() {
		return templateId;
	}
	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
	public Date getInsertDate() {
		return insertDate;
	}
	public void setInsertDate(Date insertDate) {
		this.insertDate = insertDate;
	}

}
