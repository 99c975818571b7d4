/*
 * Holds one phone contact for the contact list: a name, a phone number and a sort letter.
 * ContactsFetcher fills the name and number and leaves the letter null. The setters store values
 * unchecked, and toString prints all three.
 */
package com.syvobex.express.component.contact;

/**
 * 联系人
 */
public class Contact {
	private String name; // 姓名
	private String phoneNumber; // 电话号码
	private String letter; // 排序用的拼音字母，排序前可为null

	public Contact() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	@Override
	public String toString() {
		return "Contact [name=" + name + ", phoneNumber=" + phoneNumber
				+ ", letter=" + letter + "]";
	}
}
