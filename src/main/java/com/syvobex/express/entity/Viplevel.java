/*
 * Gson-mapped pricing record for a membership level, with per-message prices for SMS and other
 * channels. Fields keep their defaults when JSON omits them, because Gson creates the object with
 * the implicit no-argument constructor.
 */
package com.syvobex.express.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Viplevel {
	@Expose
	@SerializedName("viplevelid")
	public String viplevelid = "0";
	@Expose
	@SerializedName("vipname")
	public String vipname = "会员";

	@Expose
	@SerializedName("payofsms")
	public Double payofsms = 0.07;//短信价格
	@Expose
	@SerializedName("payofvoip")
	public Double payofvoip = 0.07;
	@Expose
	@SerializedName("payofvm")
	public Double payofvm = 0.09;
	@Expose
	@SerializedName("payofyuliu1")
	public Double payofyuliu1 = 0.07;
	@Expose
	@SerializedName("payofyuliu2")
	public Double payofyuliu2 = 0.07;
	@Expose
	@SerializedName("payofyuliu3")
	public Double payofyuliu3 = 0.07;

}
