package com.syvobex.express.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A coupon offered to or held by the courier, read from JSON by Gson. type "0" is 充X抵Y, "1" is
 * 充X送Y, "2" is a gift of cash, SMS and calls.
 */
public class Coupon {
	/**
	 * Gson is the only writer. There are no setters, so a Coupon does not change after parsing.
	 */
	@Expose
	@SerializedName("sid")
	private String sid;
	@Expose
	@SerializedName("name")
	private String name;//名称
	@Expose
	@SerializedName("type")
	private String type;//类型
	@Expose
	@SerializedName("discount")
	private Double discount;//抵扣金额
	@Expose
	@SerializedName("recharge")
	private Double recharge;//充值金额
	@Expose
	@SerializedName("donateCash")
	private Double donateCash;//赠送现金
	/**
	 * Counts are read as Double, so a JSON value of 100 arrives as 100.0.
	 */
	@Expose
	@SerializedName("donateSms")
	private Double donateSms;//赠送短信条数
	@Expose
	@SerializedName("donateCall")
	private Double donateCall;//赠送呼叫次数
	/**
	 * A string flag, not a boolean. Its values are whatever the server sends.
	 */
	@Expose
	@SerializedName("isUsed")
	private String isUsed;//是否已使用
	@Expose
	@SerializedName("beginDate")
	private Date beginDate;//生效日期
	@Expose
	@SerializedName("endDate")
	private Date endDate;//失效日期
	@Expose
	@SerializedName("description")
	private String description;//说明
	/**
	 * A separate id from sid, holding the courier's 领取记录ID.
	 */
	@Expose
	@SerializedName("couponInCourierSid")
	private String couponInCourierSid;//快递员领取记录ID
	@Expose
	@SerializedName("productSid")
	private String productSid;//对应充值产品ID

	public String getSid() {
		return sid;
	}
	public String getName() {
		return name;
	}
	public String getType() {
		return type;
	}
	public Double getDiscount() {
		return discount;
	}
	public Double getRecharge() {
		return recharge;
	}
	public Double getDonateCash() {
		return donateCash;
	}
	public Double getDonateSms() {
		return donateSms;
	}
	public Double getDonateCall() {
		return donateCall;
	}
	public String getIsUsed() {
		return isUsed;
	}
	public Date getBeginDate() {
		return beginDate;
	}
	public Date getEndDate() {
		return endDate;
	}
	public String getDescription() {
		return description;
	}
	public String getCouponInCourierSid() {
		return couponInCourierSid;
	}
	public String getProductSid() {
		return productSid;
	}

}
