// Stand-in for the afinal library (not served by any registry), written from the app's calls:
// a small ORM over Android's SQLite. An entity's table is @Table(name) or its class name with
// '.' replaced by '_'; its key is the @Id field, else a field named id or _id (an int or long key
// autoincrements); every non-static, non-transient field of a stored type is a column, and the
// table is created on first use by the ORM methods. Dates are kept as text "yyyy-MM-dd HH:mm:ss"
// because the app compares and orders them as such in its SQL. Where and order strings are
// put into the SQL as given.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.db.sqlite.DbModel;

public class FinalDb {
	private static final String TAG = "FinalDb";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public interface DbUpdateListener {
		void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	private final SQLiteOpenHelper helper;
	private final boolean debug;

	private FinalDb(Context context, String dbName, boolean debug, int version,
			final DbUpdateListener listener) {
		this.debug = debug;
		this.helper = new SQLiteOpenHelper(context, dbName, null, version) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// With no listener, an upgrade leaves the tables and their rows as they are,
				// unlike afinal, which drops every table when no listener is given.
				if (listener != null) {
					listener.onUpgrade(db, oldVersion, newVersion);
				}
			}
		};
	}

	/**
	 * Each call builds a new FinalDb with its own open helper, unlike afinal, which keeps one
	 * instance per database name and hands that same instance back on later calls.
	 */
	public static FinalDb create(Context context, String dbName, boolean debug, int version,
			DbUpdateListener listener) {
		return new FinalDb(context, dbName, debug, version, listener);
	}

	// ---- writing ----

	/** Inserts the object; a row with the same key is replaced. A new autoincrement key is written back. */
	public void save(Object entity) {
		Entity e = checkTable(entity.getClass());
		ContentValues values = new ContentValues();
		for (Field f : e.fields) {
			if (f == e.key && e.autoKey && isUnset(get(f, entity))) {
				continue;
			}
			put(values, e.column(f), get(f, entity));
		}
		// CONFLICT_REPLACE makes a save with an existing key overwrite that row, unlike afinal's
		// save, which runs a plain INSERT that fails with a constraint error on a duplicate key.
		long rowId = db().insertWithOnConflict(e.table, e.key == null ? null : e.column(e.key),
				values, SQLiteDatabase.CONFLICT_REPLACE);
		// The new row id is written back into a key that was unset (null or 0), unlike afinal,
		// whose save leaves the object's key untouched and only saveBindId does this. For example,
		// an int key of 0 saved as row 7 becomes 7 through (int) rowId.
		if (rowId != -1 && e.autoKey && isUnset(get(e.key, entity))) {
			Class<?> t = e.key.getType();
			set(e.key, entity, (t == long.class || t == Long.class) ? (Object) rowId : (Object) (int) rowId);
		}
	}

	/** Writes every column of the object to the row with its key. */
	public void update(Object entity) {
		Entity e = checkTable(entity.getClass());
		ContentValues values = new ContentValues();
		for (Field f : e.fields) {
			if (f != e.key) {
				put(values, e.column(f), get(f, entity));
			}
		}
		debugSql("UPDATE " + e.table + " WHERE " + e.column(e.requireKey()));
		db().update(e.table, values, e.column(e.key) + "=?", new String[] { keyArg(get(e.key, entity)) });
	}

	public void delete(Object entity) {
		Entity e = checkTable(entity.getClass());
		deleteById(entity.getClass(), get(e.requireKey(), entity));
	}

	public void deleteById(Class<?> clazz, Object id) {
		Entity e = checkTable(clazz);
		debugSql("DELETE FROM " + e.table + " WHERE " + e.column(e.requireKey()) + "=" + id);
		db().delete(e.table, e.column(e.key) + "=?", new String[] { keyArg(id) });
	}

	public void deleteByWhere(Class<?> clazz, String strWhere) {
		Entity e = checkTable(clazz);
		String sql = "DELETE FROM " + e.table + where(strWhere);
		debugSql(sql);
		db().execSQL(sql);
	}

	public void deleteAll(Class<?> clazz) {
		deleteByWhere(clazz, null);
	}

	// ---- reading ----

	public <T> T findById(Object id, Class<T> clazz) {
		Entity e = checkTable(clazz);
		String sql = "SELECT * FROM " + e.table + " WHERE " + e.column(e.requireKey()) + "=?";
		debugSql(sql);
		List<T> list = query(clazz, e, sql, new String[] { keyArg(id) });
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return findAllByWhere(clazz, null, null);
	}

	public <T> List<T> findAll(Class<T> clazz, String orderBy) {
		return findAllByWhere(clazz, null, orderBy);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
		return findAllByWhere(clazz, strWhere, null);
	}

	/** orderBy follows ORDER BY as given, so it may also carry a limit. */
	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String orderBy) {
		Entity e = checkTable(clazz);
		String sql = "SELECT * FROM " + e.table + where(strWhere);
		if (orderBy != null && orderBy.trim().length() > 0) {
			sql += " ORDER BY " + orderBy;
		}
		debugSql(sql);
		return query(clazz, e, sql, null);
	}

	/** Runs the SQL as given (no table is created) and returns each row by column label. */
	public List<DbModel> findDbModelListBySQL(String sql) {
		debugSql(sql);
		List<DbModel> list = new ArrayList<DbModel>();
		Cursor cursor = db().rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				DbModel model = new DbModel();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					model.set(cursor.getColumnName(i), cursor.getString(i));
				}
				list.add(model);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	// ---- internals ----

	private SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	private void debugSql(String sql) {
		if (debug) {
			Log.d(TAG, sql);
		}
	}

	private static String where(String strWhere) {
		return strWhere != null && strWhere.trim().length() > 0 ? " WHERE " + strWhere : "";
	}

	private <T> List<T> query(Class<T> clazz, Entity e, String sql, String[] args) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = db().rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				T obj = newInstance(clazz);
				for (Field f : e.fields) {
					int i = cursor.getColumnIndex(e.column(f));
					if (i >= 0) {
						set(f, obj, read(cursor, i, f.getType()));
					}
				}
				list.add(obj);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	private Entity checkTable(Class<?> clazz) {
		Entity e = new Entity(clazz);
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(e.table).append(" (");
		for (int i = 0; i < e.fields.size(); i++) {
			Field f = e.fields.get(i);
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(e.column(f)).append(' ');
			if (f == e.key) {
				sql.append(e.autoKey ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "TEXT PRIMARY KEY");
			} else {
				sql.append(sqlType(f.getType()));
			}
		}
		sql.append(")");
		db().execSQL(sql.toString());
		return e;
	}

	/** Table, key and column fields of one entity class. */
	private static class Entity {
		final String table;
		final List<Field> fields = new ArrayList<Field>();
		Field key;
		final boolean autoKey;

		Entity(Class<?> clazz) {
			Table t = clazz.getAnnotation(Table.class);
			table = t != null && t.name().trim().length() > 0 ? t.name() : clazz.getName().replace('.', '_');
			Field byName = null;
			for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					int m = f.getModifiers();
					if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
							|| sqlType(f.getType()) == null) {
						continue;
					}
					f.setAccessible(true);
					fields.add(f);
					if (key == null && f.isAnnotationPresent(Id.class)) {
						key = f;
					} else if (byName == null && ("id".equals(f.getName()) || "_id".equals(f.getName()))) {
						byName = f;
					}
				}
			}
			if (key == null) {
				key = byName;
			}
			Class<?> kt = key == null ? null : key.getType();
			autoKey = kt == int.class || kt == Integer.class || kt == long.class || kt == Long.class;
		}

		String column(Field f) {
			Id id = f.getAnnotation(Id.class);
			return id != null && id.column().length() > 0 ? id.column() : f.getName();
		}

		Field requireKey() {
			if (key == null) {
				throw new IllegalStateException(table + " has no @Id, id or _id field");
			}
			return key;
		}
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class || t == Date.class) {
			return "TEXT";
		}
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == short.class || t == Short.class || t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		}
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "REAL";
		}
		return null;
	}

	private static boolean isUnset(Object key) {
		return key == null || ((Number) key).longValue() == 0;
	}

	private static String keyArg(Object id) {
		return String.valueOf(id);
	}

	private static void put(ContentValues values, String column, Object v) {
		if (v == null) {
			values.putNull(column);
		} else if (v instanceof String) {
			values.put(column, (String) v);
		} else if (v instanceof Boolean) {
			values.put(column, ((Boolean) v) ? 1 : 0);
		} else if (v instanceof Date) {
			values.put(column, new SimpleDateFormat(DATE_FORMAT).format((Date) v));
		} else if (v instanceof Float || v instanceof Double) {
			values.put(column, ((Number) v).doubleValue());
		} else {
			values.put(column, ((Number) v).longValue());
		}
	}

	private static Object read(Cursor c, int i, Class<?> t) {
		if (c.isNull(i)) {
			return null;
		}
		if (t == String.class) {
			return c.getString(i);
		} else if (t == int.class || t == Integer.class) {
			return c.getInt(i);
		} else if (t == long.class || t == Long.class) {
			return c.getLong(i);
		} else if (t == short.class || t == Short.class) {
			return c.getShort(i);
		} else if (t == float.class || t == Float.class) {
			return c.getFloat(i);
		} else if (t == double.class || t == Double.class) {
			return c.getDouble(i);
		} else if (t == boolean.class || t == Boolean.class) {
			return c.getInt(i) != 0;
		} else if (t == Date.class) {
			if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
				return new Date(c.getLong(i));
			}
			try {
				return new SimpleDateFormat(DATE_FORMAT).parse(c.getString(i));
			} catch (ParseException ex) {
				return null;
			}
		}
		return null;
	}

	private static Object get(Field f, Object obj) {
		try {
			return f.get(obj);
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static void set(Field f, Object obj, Object value) {
		if (value == null && f.getType().isPrimitive()) {
			return;
		}
		try {
			f.set(obj, value);
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static <T> T newInstance(Class<T> clazz) {
		try {
			Constructor<T> c = clazz.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (Exception ex) {
			throw new RuntimeException("cannot create " + clazz.getName(), ex);
		}
	}
}
