package com.syvobex.express.entity;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * A recharge option from the login answer, kept in the Product table.
 */
@Table(name="Product")
public class Product {

	@Id(column="id")
	private String id;
	/**
	 * Boxed Doubles are null when the login answer leaves them out. Doubles hold binary fractions,
	 * so format amounts before showing them.
	 */
	private Double money;//充值金额
	private Double sendMoney;//赠送金额

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Double getMoney() {
		return money;
	}
	public void setMoney(Double money) {
		this.money = money;
	}
	public Double getSendMoney() {
		return sendMoney;
	}
	public void setSendMoney(Double sendMoney) {
		this.sendMoney = sendMoney;
	}

}
