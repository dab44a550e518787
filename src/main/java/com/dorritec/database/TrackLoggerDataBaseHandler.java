/*
 * Logs rows of string values, keyed by integer identifiers, into a SQLite table and exports them
 * as a CSV file. The table's columns come from the non-empty entries of a string array resource.
 * startLogger must run before addRow, which keeps values in a pending row; each identifier-306
 * value inserts that row and starts a new one stamped with the current time. exportTrack sets
 * locked so addRow drops input, writes the file on a background task, and on success empties the
 * table through clearLogger.
 */
package com.dorritec.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.dorritec.Help;
import com.dorritec.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class TrackLoggerDataBaseHandler extends SQLiteOpenHelper {

	public static final String TAG = "TrackLoggerDBH";
	// Database Version
	private static int DATABASE_VERSION = 1;

	// Database Name
	private static String DATABASE_NAME = "track_logger.db";

	// Table Names
	private static String TRACK_TABLE_NAME = "track_logger";

	// Common column names
	private static String TRACK_ID = "time";

	private Context context;
	/**
	 * Pending row; stays null until the first identifier-306 value, so values that arrive earlier
	 * are dropped.
	 */
	private ContentValues contentValues;
	private SQLiteDatabase db;
	/**
	 * While true, addRow discards every value; exportTrack sets it and AsyncExport.onPostExecute
	 * clears it.
	 */
	public boolean locked;
	

	public TrackLoggerDataBaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Must be called before addRow first inserts, since addRow calls isOpen on this field.
	 */
	public void startLogger() {
		db = this.getWritableDatabase();
	}

	/**
	 * Synchronized so the insert and replacement of contentValues cannot interleave with puts from
	 * another thread. Example: addRow(306,"a"), addRow(5,"b"), addRow(306,"c") inserts one row
	 * holding time, id_306=a and id_5=b, then starts a new row holding c.
	 */
	public synchronized void addRow(int identifier, String value) {
		if (!locked) {
			if (identifier == 306) {
				if (contentValues != null) {
					// An export closes the database; logging that goes on after one opens it again.
					if (!db.isOpen()) {
						db = getWritableDatabase();
					}
					db.insert(TRACK_TABLE_NAME, null, contentValues);
				}
				contentValues = new ContentValues();
				// The start time in milliseconds becomes the row's primary key.
				contentValues.put(TRACK_ID, System.currentTimeMillis());
				contentValues.put("id_" + identifier, value);
			} else {
				if (contentValues != null){
					try {
						contentValues.put("id_" + identifier, value);
					} catch (ConcurrentModificationException e){
						Log.e(TAG, e.getLocalizedMessage());
					}
				}
			}
		}
	}

	/**
	 * getWritableDatabase hands back the helper's shared instance, so closing it here also closes
	 * the field db, which is why addRow checks isOpen.
	 */
	public void clearLogger() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TRACK_TABLE_NAME, null, null);
		db.close();
	}

	/**
	 * locked stays true until onPostExecute has cleared the table (or kept it, when the file was not
	 * written), so addRow ignores data during the whole export.
	 */
	public void exportTrack() {
		locked = true;
		new AsyncExport().execute();
	}

	private class AsyncExport extends AsyncTask<Void, Void, Void> {

		private boolean written;

		@Override
		protected Void doInBackground(Void... arg0) {
			String query = "SELECT  * FROM " + TRACK_TABLE_NAME;
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
				// The name is the current time in the pattern above plus "_", the localized track
				// string and ".csv"; if such a file already exists, createNewFile returns false,
				// nothing is written and the table is kept.
				File f = new File(Help.getDir(), sdf.format(new Date(System
						.currentTimeMillis()))
						+ "_"
						+ context.getString(R.string.track)
						+ ".csv");
				if (f.createNewFile()) {
					FileWriter fw = new FileWriter(f);
					String[] names = context.getResources().getStringArray(
							R.array.happy_blue_data_names);
					// Same non-empty-name filter as onCreate, so each collected index has a
					// matching id_ column.
					Vector<Integer> identifiers = new Vector<Integer>();
					for (int i = 0; i < names.length; i++) {
						if (names[i] != null && names[i].length() > 0) {
							identifiers.add(i);
						}
					}
					fw.write("Time");
					for (Integer identifier : identifiers) {
						// Header columns follow the order of identifiers, which the data columns
						// below keep as well.
						fw.write("," + context.getResources().getStringArray(R.array.happy_blue_data_names)[identifier]);
					}
					fw.write("\n");
					SQLiteDatabase db = getReadableDatabase();
					Cursor cursor = db.rawQuery(query, null);		
					Vector<Integer> columns = new Vector<Integer>();
					for (Integer i : identifiers) {
						columns.add(cursor.getColumnIndex("id_"+i));
					}
					if (cursor.moveToFirst()) {
						do {
							// time is the first column, followed by the id_ columns
							long time = cursor.getLong(0);
							fw.write(sdf.format(new Date(time)));
							for (Integer i : columns) {
								String value = cursor.getString(i);
								// A null cell becomes an empty field, so every line has as many
								// fields as the header.
								if (value == null) {
									fw.write(",");
								} else {
									fw.write("," + value);
								}
							}
							fw.write("\n");
						} while (cursor.moveToNext());
					}
					cursor.close();
					db.close();
					fw.close();
					written = true;
				}
			} catch (IOException e) {
				// written stays false here, so onPostExecute leaves the rows in the table.
				Log.e(TAG, e.getLocalizedMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs after doInBackground; the table is emptied only when the file was written, so
			// rows that could not be exported stay for the next export.
			if (written) {
				clearLogger();
			}
			locked = false;
			super.onPostExecute(result);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds time INTEGER PRIMARY KEY plus one Text column id_i for each index i with a
		// non-empty name. Example: names {"", "Speed", "", "Rpm"} gives "CREATE TABLE track_logger
		// ( time INTEGER PRIMARY KEY , id_1 Text, id_3 Text )".
		String[] names = context.getResources().getStringArray(R.array.happy_blue_data_names);
		Vector<Integer> identifiers = new Vector<Integer>();
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null && names[i].length() > 0) {
				identifiers.add(i);
			}
		}
		String CREATE_TRACK_TABLE = "CREATE TABLE " + TRACK_TABLE_NAME + " ( "
				+ TRACK_ID + " INTEGER PRIMARY KEY ";
		for (Integer i : identifiers) {
			CREATE_TRACK_TABLE = CREATE_TRACK_TABLE.concat(", id_" + i
					+ " Text");
		}
		CREATE_TRACK_TABLE = CREATE_TRACK_TABLE.concat(" )");

		db.execSQL(CREATE_TRACK_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade discards all logged rows and rebuilds the columns from the current resource
		// array.
		db.execSQL("DROP TABLE IF EXISTS " + TRACK_TABLE_NAME);
		onCreate(db);
	}

}
