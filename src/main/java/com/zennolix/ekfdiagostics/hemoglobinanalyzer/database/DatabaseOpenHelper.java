/*
 * Creates the Record table on first use and replaces it whenever the database version passed to
 * the constructor rises.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
	public DatabaseOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	} //end DatabaseOpenHelper constructor

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Only _id has a declared type, so each of the other columns takes whatever type its
		// stored value has.
		String createQuery = "CREATE TABLE Record"
				+ " (_id integer primary key autoincrement,"
				+ "timeStamp,hbReading,hbUnit,keyfieldName,keyfieldValue,field2Name,field2Value,field3Name,field3Value,field4Name,field4Value,field5Name,field5Value);";
				
		try {
			db.execSQL(createQuery);
		} catch (Exception e) {
		}

	} //end method onCreate

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping the table first discards all stored readings before onCreate rebuilds it with
		// the current columns.
		db.execSQL("DROP TABLE IF EXISTS Record");
		onCreate(db);
	} //end onUpgrade method
} //end class DatabaseOpenHelper
