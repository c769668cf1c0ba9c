/*
 * Creates and opens the SQLite database that holds the program handed to the Run screen. It has a
 * single usercode table whose integer primary key is the line number, plus text columns for a
 * directive, label, opcode and up to three operands. UserCodeLine carries one such row, and its id
 * is set apart from the columns through setLineNumber.
 */
package com.BrasaLor.The_8051_Simulator.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The compiled program: one row per code line, keyed by its line number. Run deletes the whole
 * database when it closes.
 */
public class UserCodeOpenHelper extends SQLiteOpenHelper {
	public UserCodeOpenHelper(Context context) {
		// Version 1 is passed here; raising it makes SQLite call onUpgrade on the next open.
		super(context, "codeDataBase", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE usercode(id INTEGER PRIMARY KEY," + "codeDirective TEXT," + "label TEXT,"
				+ "opcode TEXT," + "operand1 TEXT," + "operand2 TEXT," + "operand3 TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops every stored row instead of migrating it, and then rebuilds the table
		// through onCreate.
		db.execSQL("DROP TABLE IF EXISTS usercode");
		onCreate(db);
	}

	/**
	 * Row holder. The line number is the row id that updateUserCode matches.
	 */
	public static class UserCodeLine {
		/**
		 * Stays 0 until setLineNumber runs, because the constructor leaves it unset.
		 */
		int id;
		String codeDirective;
		String label;
		String opcode;
		String operand1;
		String operand2;
		String operand3;
		public UserCodeLine(String codeDirective, String label, String opcode, String operand1,
				String operand2, String operand3) {
			this.codeDirective = codeDirective;
			this.label = label;
			this.opcode = opcode;
			this.operand1 = operand1;
			this.operand2 = operand2;
			this.operand3 = operand3;
		}
		public void setLineNumber(int lineNumber) {
			this.id = lineNumber;
		}
		public int getId() {
			return id;
		}
		public String getCodeDirective() {
			return codeDirective;
		}
		public String getLabel() {
			return label;
		}
		public String getOpcode() {
			return opcode;
		}
		public String getOperand1() {
			return operand1;
		}
		public String getOperand2() {
			return operand2;
		}
		public String getOperand3() {
			return operand3;
		}
	}
}
