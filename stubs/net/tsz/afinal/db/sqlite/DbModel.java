// Stand-in for the afinal library (not served by any registry), written from the app's calls:
// one row of FinalDb.findDbModelListBySQL, column label -> value as text (null for SQL NULL).
package net.tsz.afinal.db.sqlite;

import java.util.HashMap;

public class DbModel {
	private HashMap<String, Object> dataMap = new HashMap<String, Object>();

	public void set(String column, Object value) {
		dataMap.put(column, value);
	}

	public String getString(String column) {
		Object value = dataMap.get(column);
		return value == null ? null : value.toString();
	}

	public HashMap<String, Object> getDataMap() {
		return dataMap;
	}
}
