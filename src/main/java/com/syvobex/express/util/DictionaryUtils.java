/*
 * Resolves a dictionary code to its display name by querying TDictionary rows through the shared
 * DbHelper database.
 */
package com.syvobex.express.util;

import android.content.Context;

import com.syvobex.express.entity.TDictionary;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class DictionaryUtils {
	
	public static String getNameByCode(Context context , String type, String code){
		// Empty type or code returns "" at once, and no match also gives "". With several matches
		// the first row's name wins, and rows whose parentSid is '0' are excluded.
		if (StringUtil.isNullorEmpty(code) || StringUtil.isNullorEmpty(type))
			return "";

		String result = "";
		FinalDb db = DbHelper.instance(context);
		// quotes are doubled so the values stay inside their SQL literals
		List<TDictionary> listData = db.findAllByWhere(TDictionary.class, " type = '" + type.replace("'", "''") + "' and parentSid <> '0' and code='" + code.replace("'", "''") + "'");
		if (listData != null && listData.size() > 0){
			result = listData.get(0).getName();
		}
		return result;
	}
}
