package com.syvobex.express.entity;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * The logged-in courier, read from JSON and kept in the Courier table keyed by sid. viplevel is
 * not a column: it comes separately at login.
 */
@Table(name="Courier")
public class Courier {

	/**
	 * sid is the primary key of the Courier table, so it must be set before the object is stored.
	 */
	@Id(column="sid")
	public String sid;
	public String mphone;//手机号
	public String uname;//姓名
	public String cardid;//身份证号
	/**
	 * A primitive, so a missing value reads as 0 rather than null.
	 */
	public int bindtype;//实名认证状态
	/**
	 * The balance fields are boxed and may be null until set.
	 */
	public Double balance;//账户余额
	public Double balanceCash;//赠送现金余额
	public Integer balanceCall;//剩余呼叫次数
	public Integer balanceSms;//剩余短信条数
	/**
	 * Has no getter or setter and is reached only through the public field.
	 */
	public Viplevel viplevel;//会员等级

	public String getSid() {
		return sid;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public String getMphone() {
		return mphone;
	}
	public void setMphone(String mphone) {
		this.mphone = mphone;
	}
	public String getUname() {
		return uname;
	}
	public void setUname(String uname) {
		this.uname = uname;
	}
	public String getCardid() {
		return cardid;
	}
	public void setCardid(String cardid) {
		this.cardid = cardid;
	}
	public int getBindtype() {
		return bindtype;
	}
	public void setBindtype(int bindtype) {
		this.bindtype = bindtype;
	}
	public Double getBalance() {
		return balance;
	}
	public void setBalance(Double balance) {
		this.balance = balance;
	}
	public Double getBalanceCash() {
		return balanceCash;
	}
	public void setBalanceCash(Double balanceCash) {
		this.balanceCash = balanceCash;
	}
	public Integer getBalanceCall() {
		return balanceCall;
	}
	public void setBalanceCall(Integer balanceCall) {
		this.balanceCall = balanceCall;
	}
	public Integer getBalanceSms() {
		return balanceSms;
	}
	public void setBalanceSms(Integer balanceSms) {
		this.balanceSms = balanceSms;
	}

}
