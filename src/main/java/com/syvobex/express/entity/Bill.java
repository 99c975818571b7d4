package com.syvobex.express.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One day's usage bill, read from JSON by Gson.
 */
public class Bill {
	/**
	 * Boxed fields stay null when the JSON lacks the key, so check before unboxing.
	 */
	@Expose
	@SerializedName("billDate")
	private Date billDate;//账单日期
	@Expose
	@SerializedName("smsCount")
	private Integer smsCount;//短信条数
	@Expose
	@SerializedName("ivrCount")
	private Integer ivrCount;//语音通数
	@Expose
	@SerializedName("cost")
	private Double cost;//费用

	public Date getBillDate() {
		return billDate;
	}
	public Integer getSmsCount() {
		return smsCount;
	}
	public Integer getIvrCount() {
		return ivrCount;
	}
	public Double getCost() {
		return cost;
	}

}
