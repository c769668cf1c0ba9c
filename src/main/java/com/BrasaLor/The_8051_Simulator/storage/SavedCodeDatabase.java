/*
 * Opens the SQLite database "SavedCodeDatabase" at version 1 with one table of saved projects, and
 * defines SavedCodeEntry as the in-memory form of one of its rows.
 */
package com.BrasaLor.The_8051_Simulator.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SavedCodeDatabase  extends SQLiteOpenHelper{
	public SavedCodeDatabase(Context context) {
		super(context, "SavedCodeDatabase", null, 1);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// An id INTEGER PRIMARY KEY column is SQLite's row id, so an insert without an id gets a
		// new unique number.
		db.execSQL("CREATE TABLE usercodes(id INTEGER PRIMARY KEY,"
				+ "project_name TEXT," + "lines_data TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops every saved project and then recreates an empty table.
		db.execSQL("DROP TABLE IF EXISTS usercodes");

		// Create tables again
		onCreate(db);
	}

	public static class SavedCodeEntry{
		int id;
		String projectName;
		String linesData;
		public SavedCodeEntry(int id, String projectName, String linesData) {
			this.id = id;
			this.projectName = projectName;
			this.linesData = linesData;
		}
		public String getLinesData() {
			return linesData;
		}
		public void setId(int id) {
			this.id = id;
		}
		public void setLinesData(String linesData) {
			this.linesData = linesData;
		}
		public int getId() {
			return id;
		}
		public void setProjectName(String projectName) {
			this.projectName = projectName;
		}
		public String getProjectName() {
			return projectName;
		}
	}
}
