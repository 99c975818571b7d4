package com.syvobex.express.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One group of sent records in the history, read from JSON by Gson; batchTime is epoch
 * milliseconds as text.
 */
public class LogPhoneNumVO {
	@Expose
	@SerializedName("groupId")
	private String groupId;//分组ID
	@Expose
	@SerializedName("groupName")
	private String groupName;//分组名称
	@Expose
	@SerializedName("batchTime")
	private String batchTime;//批次时间
	@Expose
	@SerializedName("logPhoneNums")
	private List<LogPhoneNum> logPhoneNums;//发送记录
	@Expose
	@SerializedName("logPhoneNumsMark")
	private List<LogPhoneNum> logPhoneNumsMark;//有标记的发送记录

	public String getGroupId() {
		return groupId;
	}
	public String getGroupName() {
		return groupName;
	}
	public String getBatchTime() {
		return batchTime;
	}
	/**
	 * Gson leaves a list null when its key is missing from the JSON, so callers check for null
	 * before iterating.
	 */
	public List<LogPhoneNum> getLogPhoneNums() {
		return logPhoneNums;
	}
	public List<LogPhoneNum> getLogPhoneNumsMark() {
		return logPhoneNumsMark;
	}

}
