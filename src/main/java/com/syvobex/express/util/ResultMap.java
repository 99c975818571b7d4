/*
 * Wraps a decoded server reply as a string-keyed map and reads typed values from it. The value "s"
 * equal to "0" marks success, and "d" carries the message. Values that hold nested JSON are kept
 * as strings and decoded when asked for.
 */
package com.syvobex.express.util;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.JsonUtil;

public class ResultMap {

	public static Type stringMapType = new TypeToken<Map<String, String>>() {}.getType();

	private Map<String, Object> map;

	public ResultMap(@SuppressWarnings("rawtypes") Map map) {
		this.map = map;
	}

	/**
	 * A reply that fails to parse, or parses to null, leaves an empty map, so after this
	 * constructor the map is never null.
	 */
	public ResultMap(String mapJson) {
		try {
			Type type = new TypeToken<Map<String, Object>>() {}.getType();
			map = (Map) JsonUtil.json2bean(mapJson, type);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (map == null) {
			map = new HashMap<String, Object>();
		}
	}

	@SuppressWarnings("unused")
	private ResultMap() {}

	public int size() {
		return map.size();
	}

	public Map<String, Object> getMap() {
		return map;
	}

	/**
	 * A value that is not a String throws ClassCastException, which is caught and gives null.
	 */
	public String get(String key) {
		try {
			if (map.containsKey(key)) {
				return (String) map.get(key);
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	public int getInt(String key) {
		try {
			if (map.containsKey(key)) {
				// Expects the number as a Double and truncates it, so 3.9 gives 3; a value of any
				// other type is caught and gives 0.
				return ((Double) map.get(key)).intValue();
			} else {
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

    public Object get(String key, Class clazz) {
        // Only string values are decoded; a missing or non-string value gives null.
        return map.containsKey(key) && map.get(key) instanceof String? JsonUtil.json2bean((String) map.get(key), clazz): null;
    }

    public List getSubList(String key, Type type) {
		return map.containsKey(key) ? (List) JsonUtil.json2bean((String) map.get(key), type) : null;
	}

	public boolean isSuccess() {
		boolean result = false;
		// The null check covers the map constructor, which stores whatever map it is given.
		if(map != null) {
			String success = (String) map.get("s");
			if (!StringUtil.isNullorEmpty(success) && success.toLowerCase().equals("0")) {
				result = true;
			}
		}
		
		return result;
	}

	public String getMessage() {
		if(map == null){
			return null;
		}else{
			return (String) map.get("d");
		}
	}
	public String getMessage(String defaultMessage) {
		String msg = defaultMessage;
		if(map != null){
			msg = (String) map.get("d");
			if(StringUtil.isNullorEmpty(msg)){
				msg = defaultMessage;
			}
		}
		return msg;
	}

}
