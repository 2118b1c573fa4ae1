/*
 * Stores readings, each with a timestamp, a unit code and five name/value field pairs, in the
 * Record table that DatabaseOpenHelper creates. Insert, update and delete each open a writable
 * connection and close it again before returning. The query methods use whatever connection is
 * current, so the caller must call open() first and close() after finishing with the returned
 * Cursor.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseConnector {

	private static final String DB_NAME = "Record";

	private final DatabaseOpenHelper dbOpenHelper;

	/**
	 * Set by open() and still referring to the closed connection after close(), so any query after
	 * a write needs a fresh open().
	 */
	private SQLiteDatabase database;

	public DatabaseConnector(Context context) {
		// Passes database version 5 to the helper; raising this number makes the helper's
		// onUpgrade drop and recreate the table, discarding stored rows.
		dbOpenHelper = new DatabaseOpenHelper(context, DB_NAME, null, 5);
	} //end DatabaseConnector constructor
	
	public void open() throws SQLException {
		database = dbOpenHelper.getWritableDatabase();
	} //end method open

	public void close() {
		// Guards the case where close() runs before any open().
		if (database != null)
			database.close();
	} //end method close

	public void insertReading(
			
			String timeStamp, 
			String hbReading,
			int hbUnit,
			String keyfieldName,
			String keyfieldValue, 
			String field2Name, 
			String field2Value,
			String field3Name,
			String field3Value,
			String field4Name, 
			String field4Value, 
			String field5Name, 
			String field5Value) {
		ContentValues newReading = new ContentValues();
		newReading.put("timeStamp", timeStamp);
		newReading.put("hbReading", hbReading);
		newReading.put("hbUnit", hbUnit);
		newReading.put("keyfieldName", keyfieldName);
		newReading.put("keyfieldValue", keyfieldValue);
		newReading.put("field2Name", field2Name);
		newReading.put("field2Value", field2Value);
		newReading.put("field3Name", field3Name);
		newReading.put("field3Value", field3Value);
		newReading.put("field4Name", field4Name);
		newReading.put("field4Value", field4Value);
		newReading.put("field5Name", field5Name);
		newReading.put("field5Value", field5Value);

		// Opening, writing and closing in one step leaves the shared connection closed on return,
		// so later queries need open() again.
		open();
		database.insert("Record", null, newReading);
		close();
	} //end method insertReading

	public void updateReading(
			String timeStamp, 
			String hbReading,
			int hbUnit,
			String keyfieldName,
			String keyfieldValue, 
			String field2Name, 
			String field2Value,
			String field3Name,
			String field3Value,
			String field4Name, 
			String field4Value, 
			String field5Name, 
			String field5Value) {
		ContentValues editReading = new ContentValues();
		editReading.put("timeStamp", timeStamp);
		editReading.put("hbReading", hbReading);
		editReading.put("hbUnit", hbUnit);
		editReading.put("keyfieldName", keyfieldName);
		editReading.put("keyfieldValue", keyfieldValue);
		editReading.put("field2Name", field2Name);
		editReading.put("field2Value", field2Value);
		editReading.put("field3Name", field3Name);
		editReading.put("field3Value", field3Value);
		editReading.put("field4Name", field4Name);
		editReading.put("field4Value", field4Value);
		editReading.put("field5Name", field5Name);
		editReading.put("field5Value", field5Value);

		open();
		// Rows are matched by keyfieldValue, so every row holding that value is overwritten, and
		// each keeps the same keyfieldValue text.
		database.update("Record", editReading, "keyfieldValue=?", new String[] { String.valueOf(keyfieldValue) });
		close();
	} //end method updateReading

	public Cursor getAllReadings() {
		// Returns every column of every row, and the caller is responsible for closing the Cursor.
		return database.query("Record", null, null, null, null, null, null);
	} //end method getAllReadings

	public Cursor getOneReading(long id) {
		// The long id is appended straight into the WHERE text, and when no row has that id the
		// Cursor is empty.
		return database.query("Record", null, "_id=" + id, null, null, null, null);
	} //end method getOneReading

	public void deleteReadings(long id) {
		open();
		database.delete("Record", "_id=" + id, null);
		close();
	} //end method deleteReadings

	public void deleteAllReadings() {
		open();
		// An empty WHERE clause deletes every row in the table.
		database.delete("Record", "", null);
		close();
	}
	
	/**
	 * Returns the matching rows rather than a boolean, so an empty Cursor means no row has this
	 * keyfieldValue.
	 */
	public Cursor isRecordAvailable(String keyfieldValue){
		return database.query("Record", null, "keyfieldValue=?", new String[] { String.valueOf(keyfieldValue) }, null, null, null);
	}
} //end class DatabaseConnector
