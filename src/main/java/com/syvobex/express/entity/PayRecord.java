package com.syvobex.express.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One recharge, read from JSON by Gson; insertDate is epoch milliseconds.
 */
public class PayRecord {
	/**
	 * Boxed types: either field is null when the JSON leaves it out, and unboxing it then throws.
	 */
	@Expose
	@SerializedName("pay")
	private Double pay;//充值金额
	@Expose
	@SerializedName("insertDate")
	private Long insertDate;//充值时间(毫秒)

	public Double getPay() {
		return pay;
	}
	public Long getInsertDate() {
		return insertDate;
	}

}
