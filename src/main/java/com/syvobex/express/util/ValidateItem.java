/*
 * Pairs an object to check, an EditText or a String, with the prompt EmptyChecker shows when that
 * object is empty.
 */
package com.syvobex.express.util;

public class ValidateItem {
	private Object obj;
	private String prompt;
	
	public ValidateItem(Object obj, String prompt){
		this.setObj(obj);
		this.setPrompt(prompt);
	}

	@SuppressWarnings("unused")
	private ValidateItem(){
	}
	
	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	public String getPrompt() {
		return prompt;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}
}
