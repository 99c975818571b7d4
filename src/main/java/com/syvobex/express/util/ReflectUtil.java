package com.syvobex.express.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Moves bean properties to and from maps by field name, through the beans' getters and setters.
 */
public class ReflectUtil {

	/**
	 * Every declared field with a getter and a non-null value, as text; dates as
	 * "yyyy-MM-dd HH:mm:ss". Null values are left out.
	 */
	public static Map<String, String> getFieldValueMap(Object bean) {
		Map<String, String> map = new HashMap<String, String>();
		if (bean == null)
			return map;
		Class<?> cls = bean.getClass();
		// getDeclaredFields skips inherited fields, so a superclass's properties are never copied.
		for (Field field : cls.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()))
				continue;
			try {
				// getMethod finds only public getters, and a boolean field x needs getX; isX is
				// not looked up.
				Method getter = cls.getMethod(getterName(field));
				Object value = getter.invoke(bean);
				if (value == null)
					continue;
				if (value instanceof Date) {
					map.put(field.getName(), DateUtils.DateFormatLong((Date) value));
				} else {
					map.put(field.getName(), String.valueOf(value));
				}
			} catch (Exception e) {
				// no getter for this field
			}
		}
		return map;
	}

	/**
	 * Sets every declared field that has a setter and a non-empty entry of the same name in data
	 * (a database row: column or alias -> value), converting text to the field's type. Entries
	 * that do not convert are skipped.
	 */
	public static void setFieldValues(Object bean, Map<String, ?> data) {
		if (bean == null || data == null)
			return;
		Class<?> cls = bean.getClass();
		for (Field field : cls.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()))
				continue;
			Object raw = data.get(field.getName());
			if (raw == null)
				continue;
			// Empty text is skipped, so an empty column leaves the field's current value rather
			// than clearing it.
			String text = String.valueOf(raw);
			if (text.length() == 0)
				continue;
			try {
				Class<?> type = field.getType();
				// A boxed Integer for an int field fails isInstance and goes through convert as
				// text.
				Object value = type.isInstance(raw) ? raw : convert(text, type);
				if (value == null)
					continue;
				// The setter must take exactly the field's type; one taking the boxed type of a
				// primitive field is not found.
				Method setter = cls.getMethod(setterName(field), type);
				setter.invoke(bean, value);
			} catch (Exception e) {
				// no setter, or the text does not fit the field's type
			}
		}
	}

	private static Object convert(String text, Class<?> type) {
		if (type == String.class) {
			return text;
		} else if (type == Date.class) {
			// Ten or more digits read as epoch milliseconds, e.g. "1700000000000"; shorter digit
			// runs go to DateUtils.parseDate.
			if (text.matches("\\d{10,}")) {
				return new Date(Long.parseLong(text));
			}
			return DateUtils.parseDate(text);
		} else if (type == int.class || type == Integer.class) {
			// Parsing through double accepts "12.0"; fractions are cut toward zero, e.g. "3.9"
			// gives 3, and values beyond int clamp to its limits.
			return Integer.valueOf((int) Double.parseDouble(text));
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf((long) Double.parseDouble(text));
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(text);
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(text);
		} else if (type == short.class || type == Short.class) {
			return Short.valueOf((short) Double.parseDouble(text));
		} else if (type == boolean.class || type == Boolean.class) {
			// Only "1" and "true" in any case give true; anything else, such as "yes", gives
			// false.
			return Boolean.valueOf("1".equals(text) || "true".equalsIgnoreCase(text));
		}
		return null;
	}

	private static String getterName(Field field) {
		return "get" + capitalize(field.getName());
	}

	private static String setterName(Field field) {
		return "set" + capitalize(field.getName());
	}

	private static String capitalize(String name) {
		return name.substring(0, 1).toUpperCase() + name.substring(1);
	}
}
