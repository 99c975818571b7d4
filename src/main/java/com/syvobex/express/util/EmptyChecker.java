/*
 * Checks required form inputs, each given as a ValidateItem holding an EditText or a String plus a
 * prompt, and shows the prompt for the first empty one.
 */
package com.syvobex.express.util;

import android.content.Context;
import android.widget.EditText;

import java.util.ArrayList;

public class EmptyChecker {
	/**
	 * 
	 * @param context
	 * @param objects
	 * @return true-存在空值
	 */
	@SuppressWarnings("rawtypes")
	public static boolean existsEmpty(Context context, ArrayList<ValidateItem> objects){
		// Stops at the first empty item, so only one prompt is shown and later items go unchecked.
		for(ValidateItem item : objects){
			if(existsEmpty(context, item)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @param context
	 * @param item
	 * @return true-存在空值
	 */
	public static boolean existsEmpty(Context context, ValidateItem item){
		// A null object counts as empty but shows no prompt.
		if(item.getObj() == null){
			return true;
		}
		// An empty EditText also takes focus with its text selected; an object of any other type
		// passes as filled.
		if(item.getObj() instanceof EditText){
			String val = ((EditText)item.getObj()).getText().toString();
			if(StringUtil.isNullorEmpty(val)){
				UiUtils.showInfo(context, item.getPrompt());
				((EditText)item.getObj()).setSelectAllOnFocus(true);
				((EditText)item.getObj()).requestFocus();
				return true;
			}
		}
		 else if(item.getObj() instanceof String) {
			 String val = ((String)item.getObj());
			 if(StringUtil.isNullorEmpty(val)){
				 UiUtils.showInfo(context, item.getPrompt());
				 return true;
			 }
		 }
		 return false;
	}
}
