/*
 * Orders contacts by sort letter using String.compareTo. Every "#" entry goes after all others,
 * and two "#" entries count as equal, so "ZHAO" sorts before "#".
 */
package com.syvobex.express.component.contact;

import java.util.Comparator;

/**
 * 按联系人首字母排序，实现Comparator接口
 * 
 * 
 */
public class ContactLetterComparator implements Comparator<Contact> {

	@Override
	public int compare(Contact entry0, Contact entry1) {
		int flag;
		if (entry0.getLetter().equals("#") && entry1.getLetter().equals("#")) {
			flag = 0;
		} else if (entry1.getLetter().equals("#")) {
			flag = -1;
		} else if (entry0.getLetter().equals("#")) {
			flag = 1;
		} else {
			flag = entry0.getLetter().compareTo(entry1.getLetter());
		}
		return flag;
	}
}
