/*
 * Builds INSERT and UPDATE statement text from an object by reflection. The object's simple class
 * name is the table and its declared field names are the columns. For each declared field it calls
 * a public getter named get plus the capitalized field name, then writes the value by the field's
 * type name. Booleans become 1 or 0, numbers are written as they are, and dates go through
 * DateUtils.DateFormatLong in quotes. Anything else becomes a quoted string with single quotes
 * doubled. An exception while reading one field skips only that field, and an empty string comes
 * back when nothing can be built.
 */
package com.syvobex.express.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * 默认情况下，如果POJO类的field为空,则不产生相应的SQL语句
 */

public class SqlBuilder {

	public static String getInsertSql(Object pojoObject) {
		StringBuilder fields = new StringBuilder();
		StringBuilder temps = new StringBuilder();
		Class<?> tempClass = pojoObject.getClass();
		Method[] methods = tempClass.getDeclaredMethods();
		Field[] fs = tempClass.getDeclaredFields();
		Method fieldGetMet = null;

		// Columns follow the order getDeclaredFields returns, which Java does not fix. Fields and
		// values grow in the same step, so each column stays lined up with its value.
		for (Field field : fs) {
			try {
				String fs_type = field.getType().getSimpleName();
				String fieldGetName = parGetName(field.getName());
				Object fieldVal;
				// Only getX names are tried, so a field read through an isX getter is left out. A
				// getter that is declared but not public makes getMethod throw, and the catch
				// skips that field.
				if (!checkGetMet(methods, fieldGetName)) {
					continue;
				} else {
					fieldGetMet = tempClass.getMethod(fieldGetName);
					fieldVal = fieldGetMet.invoke(pojoObject);
					if (fieldVal == null) {
						continue;
					}

					if (fields.length() > 0) {
						fields.append(",");
						temps.append(",");
					}
					fields.append(field.getName());

					if ("Date".equals(fs_type)) {
						temps.append("'" + DateUtils.DateFormatLong((Date) fieldVal) + "'");
					} else if ("boolean".equals(fs_type) || "Boolean".equals(fs_type)) {
						temps.append(((Boolean) fieldVal) ? 1 : 0);
					} else if ("int".equals(fs_type) || "Integer".equals(fs_type)) {
						temps.append((Integer) fieldVal);
					} else if ("long".equals(fs_type) || "Long".equals(fs_type)) {
						temps.append((Long) fieldVal);
					} else if ("double".equals(fs_type) || "Double".equals(fs_type)) {
						temps.append((Double) fieldVal);
					} else if ("float".equals(fs_type) || "Float".equals(fs_type)) {
						temps.append((Float) fieldVal);
					} else if ("Short".equals(fs_type)) {
						temps.append((Short) fieldVal);
					} else {
						temps.append("'" + fieldVal.toString().replace("'", "''") + "'");
					}
				}
			} catch (Exception ex) {}
		}

		if (fields.length() == 0 || temps.length() == 0) {
			return "";
		}

		// For class Parcel with id = 5 and name = O'Neil, in that field order, this gives " INSERT
		// INTO Parcel (id,name) VALUES ( 5,'O''Neil') ".
		return " INSERT INTO " + tempClass.getSimpleName()
				+ " (" + fields.toString() + ")"
				+ " VALUES ( " + temps.toString() + ") ";
	}

	/**
	 * pkField names the field that becomes the WHERE condition; each other non-null field goes
	 * into SET.
	 */
	public static String getUpdateSql(Object pojoObject, String pkField) {
		StringBuilder uValue = new StringBuilder();
		StringBuilder uKey = new StringBuilder();
		Class<?> tempClass = pojoObject.getClass();
		Method[] methods = tempClass.getDeclaredMethods();
		Field[] fs = tempClass.getDeclaredFields();
		Method fieldGetMet = null;

		for (Field field : fs) {
			try {
				String fs_type = field.getType().getSimpleName();
				String fieldGetName = parGetName(field.getName());
				Object fieldVal;
				if (!checkGetMet(methods, fieldGetName)) {
					continue;
				} else {
					fieldGetMet = tempClass.getMethod(fieldGetName);
					fieldVal = fieldGetMet.invoke(pojoObject);
					if (fieldVal == null) {
						continue;
					}

					// The key value is left unquoted for int and long types and quoted for all
					// others.
					if (field.getName().equals(pkField)) {
						uKey.append(field.getName()).append("=");
						if ("int".equals(fs_type) || "Integer".equals(fs_type)) {
							uKey.append((Integer) fieldVal);
						} else if ("long".equals(fs_type) || "Long".equals(fs_type)) {
							uKey.append((Long) fieldVal);
						} else {
							uKey.append("'" + fieldVal.toString().replace("'", "''") + "'");
						}
					} else {
						if (uValue.length() > 0) {
							uValue.append(",");
						}
						uValue.append(field.getName()).append("=");

						if ("Date".equals(fs_type)) {
							uValue.append("'" + DateUtils.DateFormatLong((Date) fieldVal) + "'");
						} else if ("Date".equals(fs_type)) {
							uValue.append(((Date) fieldVal).getTime() / 1000);
						} else if ("boolean".equals(fs_type) || "Boolean".equals(fs_type)) {
							uValue.append(((Boolean) fieldVal) ? 1 : 0);
						} else if ("int".equals(fs_type) || "Integer".equals(fs_type)) {
							uValue.append((Integer) fieldVal);
						} else if ("long".equals(fs_type) || "Long".equals(fs_type)) {
							uValue.append((Long) fieldVal);
						} else if ("double".equals(fs_type) || "Double".equals(fs_type)) {
							uValue.append((Double) fieldVal);
						} else if ("float".equals(fs_type) || "Float".equals(fs_type)) {
							uValue.append((Float) fieldVal);
						} else if ("Short".equals(fs_type)) {
							uValue.append((Short) fieldVal);
						} else {
							uValue.append("'" + fieldVal.toString().replace("'", "''") + "'");
						}
					}

				}
			} catch (Exception ex) {}
		}

		// A null or missing key field, or no non-null field besides it, gives an empty string
		// rather than a statement without a WHERE or SET part.
		if (uValue.length() == 0 || uKey.length() == 0) {
			return "";
		}

		// With pkField "id", id = 5 and name = "a", this gives "UPDATE Parcel SET name='a' WHERE
		// id=5 ".
		return "UPDATE " + tempClass.getSimpleName() + " SET " + uValue.toString() + " WHERE " + uKey.toString() + " ";
	}

	/**
	 * Matches on name only, so any overload or parameter list counts.
	 */
	public static boolean checkSetMet(Method[] methods, String fieldSetMet) {
		for (Method met : methods) {
			if (fieldSetMet.equals(met.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches only the array it is given, which callers fill from getDeclaredMethods, so
	 * inherited getters are not found.
	 */
	public static boolean checkGetMet(Method[] methods, String fieldGetMet) {
		for (Method met : methods) {
			if (fieldGetMet.equals(met.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 拼接在某属性的 get方法
	 * 
	 * @param fieldName
	 * @return String
	 */
	public static String parGetName(String fieldName) {
		// For example, "weight" gives "getWeight"; only the first character changes, so "aBc"
		// gives "getABc".
		if (null == fieldName || "".equals(fieldName)) {
			return null;
		}
		return "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
	}

	/**
	 * 拼接某属性的 set方法
	 * 
	 * @param fieldName
	 * @return String
	 */
	public static String parSetName(String fieldName) {
		// For example, "weight" gives "setWeight"; a null or empty name gives null.
		if (null == fieldName || "".equals(fieldName)) {
			return null;
		}
		return "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
	}

}
