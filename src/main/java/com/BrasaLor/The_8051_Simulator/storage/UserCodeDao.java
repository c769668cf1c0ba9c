/*
 * Static helpers over UserCodeOpenHelper's "usercode" table, where each row is one code line with
 * a directive, a label, an opcode and three operands. Each call opens its own connection and
 * closes it before returning.
 */
package com.BrasaLor.The_8051_Simulator.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.BrasaLor.The_8051_Simulator.storage.UserCodeOpenHelper.UserCodeLine;

public class UserCodeDao {

	
	/**
	 * Fetches every row and counts them through the cursor.
	 */
	public static int countUserCode(Context context) {
		int length = 0;
		// Creating Database
		UserCodeOpenHelper dbh = new UserCodeOpenHelper(context);
		SQLiteDatabase sdb = dbh.getReadableDatabase();

		Cursor c = sdb.rawQuery("SELECT  * FROM usercode", null);

		length = c.getCount();
		c.close();
		sdb.close();

		return length;
	}

	public static long insertUserCode(Context context, UserCodeLine line) {
		UserCodeOpenHelper dbh = new UserCodeOpenHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		// SQLiteDatabase.insert returns the new row id, or -1 on error.
		long id = db.insert("usercode",null, toContentValues(line));
		db.close();
		return id;
	}
	
	/**
	 * The id is never put in, so inserts let the database choose it and updates never change it.
	 */
	private static ContentValues toContentValues(UserCodeLine line) {
		ContentValues vals = new ContentValues();
		vals.put("codeDirective", line.getCodeDirective());
		vals.put("label", line.getLabel());
		vals.put("opcode", line.getOpcode());
		vals.put("operand1", line.getOperand1());
		vals.put("operand2", line.getOperand2());
		vals.put("operand3", line.getOperand3());
		return vals;
	}
	public static  UserCodeLine newCode(String label, String opcode,
			String operand1, String operand2,
			String operand3)
	{ 
		// Every line built here gets the directive "Code".
		return new UserCodeLine("Code" , label,  opcode,operand1,operand2,operand3);
	}

	/**
	 * Returns five strings (label, opcode and three operands) and skips the queried id column;
	 * callers must check for the one-element null array returned when no row matches.
	 */
	public static String[] loadUserCode(Context context, String id) {
		// Creating Database
		SQLiteDatabase sdb;
		String[] row = null;
		UserCodeOpenHelper dbh = new UserCodeOpenHelper(context);
		sdb = dbh.getReadableDatabase();

		Cursor cursor = sdb.query("usercode", new String[] { "id", "label",
				"opcode", "operand1", "operand2", "operand3" }, "id=?",
				new String[] { id }, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			row = new String[]{cursor.getString(1), cursor.getString(2),
					cursor.getString(3), cursor.getString(4),
					cursor.getString(5) };
			cursor.close();
			sdb.close();
		} else {
			// No row has that id.
			row = new String[] { null };
			if (cursor != null)
				cursor.close();
			sdb.close();
		}
		return row;
	}

	/**
	 * Returns the number of rows changed, which is 0 when no row has the line's id.
	 */
	public static int updateUserCode(Context context, UserCodeLine line) {
		UserCodeOpenHelper dbh = new UserCodeOpenHelper(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		int num = db.update("usercode", toContentValues(line), "id=?", new String[]{String.valueOf(line.getId())});
		db.close();
		return num;
	}

	public static void deleteUserCodeDatabase(Context context) {
		// Deletes the database file by this name, with all its tables.
		context.deleteDatabase("codeDataBase");

	}
}
