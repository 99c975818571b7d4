/*
 * Keeps one lazily created FinalDb for the database file named by dbFileName and runs lookups
 * through it. Each lookup method first ensures that shared instance exists from the given Context,
 * then queries by entity class. Where only one row is wanted, it returns the first match or null.
 */
package com.syvobex.express.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class DbHelper {
	/**
	 * This instance is shared by all callers, created on first use and never reset.
	 */
	private static FinalDb db = null;
	
	public static String dbFileName = "client.dat";
	
	public static FinalDb instance(Context context) {
		if (db == null) {
			// Uses the application context so the static instance does not keep an Activity alive;
			// the schema is version 1 with an empty upgrade callback.
			db = FinalDb.create(context.getApplicationContext(), dbFileName,
					false, 1, new FinalDb.DbUpdateListener() {
				@Override
				public void onUpgrade(SQLiteDatabase sqlitedatabase, int i, int j) {
				}
			});
		}
		return db;
	}
	
	private static void prepareDb(SQLiteDatabase db){
		
	}
	
	/**
	 * Closes the cursor in finally; a failing query is printed and reported as false.
	 */
	public static boolean hasRows(SQLiteDatabase db, String sql) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, null);
			return cursor.getCount() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	public static <T> T get(Context context , Class<T> _class , String field , String value){
		if (db == null){
			db = instance(context);
		}
		List<T> list = null;
		
		// If either field or value is empty, the filter is dropped and the first row of the whole
		// table is returned.
		if ( !StringUtil.isNullorEmpty(field) && !StringUtil.isNullorEmpty(value)){
			// quotes are doubled so the value stays inside its SQL literal
			list = db.findAllByWhere(_class, field + "='" + value.replace("'", "''") + "'");
		}else{
			list = db.findAll(_class);
		}
		if (list != null && list.size() > 0)
			return list.get(0);
		else
			return null;
	}
	
	/**
	 * strWhere reaches the query unchanged, so any quoting inside it is the caller's job.
	 */
	public static <T> List<T> find(Context context , Class<T> cls , String strWhere){
		if (db == null){
			db = instance(context);
		}
		
		return db.findAllByWhere(cls, strWhere);
	}
	
	public static <T> T findOne(Context context , Class<T> cls , String strWhere){
		if (db == null){
			db = instance(context);
		}
		
		List<T> list = db.findAllByWhere(cls, strWhere);
		if (list != null && list.size() > 0)
			return list.get(0);
		else
			return null;
	}
}
