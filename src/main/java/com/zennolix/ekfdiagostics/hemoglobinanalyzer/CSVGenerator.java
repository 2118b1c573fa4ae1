/*
 * Exports all stored readings to a CSV file under the public Documents folder and returns that
 * file. generateCSVFile reads the delimiter preference, writes a localized header row, then opens
 * the database through DatabaseConnector and walks the cursor of all readings. For each row it
 * formats the time and reading and passes the name and value columns through csvValue. The cursor
 * and connector are closed on both the empty and the normal path before any file work starts, and
 * the finished text is written in UTF-8.
 */
package com.zennolix.ekfdiagostics.hemoglobinanalyzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.TimeFormatException;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.zennolix.ekfdiagostics.hemoglobinanalyzer.database.DatabaseConnector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CSVGenerator {
    public static final String TAG = "CSVGenerator";
    /**
     * Computed once when the class loads; generateCSVFile creates the directory on demand.
     */
    public static final String DATA_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath()+"/ekf/poc/reports";
    private final SimpleDateFormat appTimeFormat = new SimpleDateFormat(Utility.APP_DATE_FORMAT + " " + Utility.APP_TIME_FORMAT);

    /**
     * Builds the export as one header row plus one row per stored reading, in the same column
     * order. Every field, including the last, ends with the delimiter; a value that holds the
     * delimiter, a quote or a line break is quoted. Returns null after a toast when there are no
     * readings, and null when the file cannot be written, so callers must handle null.
     */
    public static File generateCSVFile(Context context) {
        // Column delimiter depends on the user preference.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key counts as false, so a comma is the default and ';' is used only when the
        // preference is on.
        final String delimiter = (!sharedPrefs.getBoolean("CSV_SEMICOLON_KEY", false)) ? "," : ";";
        final String timeFormat = Utility.APP_DATE_FORMAT+" "+Utility.APP_TIME_FORMAT;
        // A new formatter is built on each call and turns epoch-millisecond timestamps into the
        // app's date and time text.
        SimpleDateFormat appTimeFormat = new SimpleDateFormat(timeFormat);

        StringBuilder stringBuilder = new StringBuilder(1000);

        // Twelve header labels, each followed by the delimiter, in the same order the row loop
        // writes its values; a new column must be added in both places to keep rows aligned.
        stringBuilder.append(context.getResources().getString(R.string.time_stamp_csv)+delimiter);
        stringBuilder.append(context.getResources().getString(R.string.hb_value_csv)+delimiter);

        stringBuilder.append(context.getResources().getString(R.string.keyfield_name_csv)+delimiter);
        stringBuilder.append(context.getResources().getString(R.string.keyfield_value_csv)+delimiter);

        stringBuilder.append(context.getResources().getString(R.string.field2_name_csv)+delimiter);
        stringBuilder.append(context.getResources().getString(R.string.field2_value_csv)+delimiter);

        stringBuilder.append(context.getResources().getString(R.string.field3_name_csv)+delimiter);
        stringBuilder.append(context.getResources().getString(R.string.field3_value_csv)+delimiter);

        stringBuilder.append(context.getResources().getString(R.string.field4_name_csv)+delimiter);
        stringBuilder.append(context.getResources().getString(R.string.field4_value_csv)+delimiter);

        stringBuilder.append(context.getResources().getString(R.string.field5_name_csv)+delimiter);
        stringBuilder.append(context.getResources().getString(R.string.field5_value_csv)+delimiter);

        stringBuilder.append("\n");

        int colId;
        int colTimeStamp;
        int colReading;
        int colHbUnit;

        int colKeyfieldName;
        int colKeyfieldValue;

        int colfield2Name;
        int colfield2Value;

        int colfield3Name;
        int colfield3Value;

        int colfield4Name;
        int colfield4Value;

        int colfield5Name;
        int colfield5Value;

        String timeStamp;
        String hbReading;

        int numberOfRows;

        DatabaseConnector dbConnector = new DatabaseConnector(context);
        dbConnector.open();
        Cursor cursor = dbConnector.getAllReadings();

        numberOfRows = cursor.getCount();
        // The cursor and connector are both released before this early return, so nothing stays
        // open when there is nothing to export.
        if (numberOfRows == 0) {
            Toast.makeText(context, R.string.no_history_found, Toast.LENGTH_SHORT).show();
            cursor.close();
            dbConnector.close();
            return null;
        }
        for (int r = 0; r < numberOfRows; r++) {
            // A new cursor sits before its first row, so the first moveToNext lands on row 0;
            // getCount bounds the loop.
            cursor.moveToNext();

            // Indexes are looked up by column name. The _id and hbUnit columns are never written;
            // the unit only decides the conversion below.
            colId = cursor.getColumnIndex("_id");
            colTimeStamp = cursor.getColumnIndex("timeStamp");
            colReading = cursor.getColumnIndex("hbReading");
            colHbUnit = cursor.getColumnIndex("hbUnit");

            colKeyfieldName = cursor.getColumnIndex("keyfieldName");
            colKeyfieldValue = cursor.getColumnIndex("keyfieldValue");

            colfield2Name = cursor.getColumnIndex("field2Name");
            colfield2Value = cursor.getColumnIndex("field2Value");

            colfield3Name = cursor.getColumnIndex("field3Name");
            colfield3Value = cursor.getColumnIndex("field3Value");

            colfield4Name = cursor.getColumnIndex("field4Name");
            colfield4Value = cursor.getColumnIndex("field4Value");

            colfield5Name = cursor.getColumnIndex("field5Name");
            colfield5Value = cursor.getColumnIndex("field5Value");

            hbReading = cursor.getString(colReading).trim();
            // The unit text must parse as an integer, otherwise Integer.valueOf throws
            // NumberFormatException and the export stops with that exception.
            int unitCode = Integer.valueOf(cursor.getString(colHbUnit).trim());
            // Readings stored with unit code 3 are converted before export.
            if(unitCode == 3){
                // Worked example: stored "150" gives 150 * 0.1 = 15.0, then 15.0 / 0.06205 ≈
                // 241.7, which the int cast truncates to "241". The reading must be integer text
                // on this path.
                double hbVal = Integer.valueOf(hbReading).intValue()*0.1;
                hbReading = String.valueOf((int) (hbVal/0.06205));
            }

            try {
                // Epoch milliseconds are expected. Non-numeric text makes Long.valueOf throw
                // NumberFormatException, which the general handler catches, so the raw trimmed
                // text is exported unchanged.
                long time = Long.valueOf(cursor.getString(colTimeStamp));
                Date date = new Date(time);
                timeStamp = appTimeFormat.format(date);
            } catch (TimeFormatException e) {
                timeStamp = cursor.getString(colTimeStamp).trim();
            } catch (Exception ex) {
                timeStamp = cursor.getString(colTimeStamp).trim();
            }

            stringBuilder.append(timeStamp + delimiter);
            stringBuilder.append(hbReading + delimiter);

            // A NULL column becomes the text "null".
            stringBuilder.append(csvValue(cursor.getString(colKeyfieldName), delimiter) + delimiter);
            stringBuilder.append(csvValue(cursor.getString(colKeyfieldValue), delimiter) + delimiter);

            stringBuilder.append(csvValue(cursor.getString(colfield2Name), delimiter) + delimiter);
            stringBuilder.append(csvValue(cursor.getString(colfield2Value), delimiter) + delimiter);

            stringBuilder.append(csvValue(cursor.getString(colfield3Name), delimiter) + delimiter);
            stringBuilder.append(csvValue(cursor.getString(colfield3Value), delimiter) + delimiter);

            stringBuilder.append(csvValue(cursor.getString(colfield4Name), delimiter) + delimiter);
            stringBuilder.append(csvValue(cursor.getString(colfield4Value), delimiter) + delimiter);

            stringBuilder.append(csvValue(cursor.getString(colfield5Name), delimiter) + delimiter);
            stringBuilder.append(csvValue(cursor.getString(colfield5Value), delimiter) + delimiter);

            stringBuilder.append("\n");
        }
        cursor.close();
        dbConnector.close();
        // The current local time is built into the name as dd-MMM-yyyy-HH-mm-ss, so exports made
        // in different seconds get distinct files; MMM follows the device locale.
        String file_name = "ZennoLix_HbReport" + DateFormat.format("dd-MMM-yyyy-HH-mm-ss", new Date()).toString() + ".csv";
        File file = new File(DATA_PATH);
        // mkdirs creates every missing parent. Its result is not checked, so a failure shows up as
        // FileNotFoundException when the stream is opened.
        if (!file.exists())
            file.mkdirs();

        File filePath = new File(DATA_PATH, file_name);
        FileOutputStream fileOutputStream = null;
        try {
            // A missing directory or lack of write access lands here; the stack trace is printed
            // and null is returned.
            fileOutputStream = new FileOutputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // UTF-8 keeps non-ASCII labels and field text intact.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8);

        try {
            outputStreamWriter.write(stringBuilder.toString());
            // flush pushes the writer's buffered, encoded bytes into the stream before the stream
            // is closed; without it, buffered text could be lost.
            outputStreamWriter.flush();
            fileOutputStream.close();
            outputStreamWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return filePath;

    }

    /** One CSV column: quoted, its quotes doubled, when it holds the delimiter, a quote or a line break. */
    private static String csvValue(String value, String delimiter) {
        // String.valueOf maps a null column to "null". With delimiter ",", a,b is returned wrapped
        // in quotes as "a,b", and 5"x becomes "5""x". With ";", a,b is returned bare.
        String text = String.valueOf(value);
        if (text.contains(delimiter) || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    private static void writeCSVFile(String message){
    }
}
