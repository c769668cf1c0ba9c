/*
 * Saves and restores the code editor's rows as projects in SavedCodeDatabase. layoutToJson turns
 * each row's EditTexts into JSON, and loadLayout inflates codeline rows from that JSON and places
 * them before the buttons row. The open project's id is kept in the preference
 * "pref_current_open_file_entry". Id 1 serves as the fallback project and cannot be deleted. Each
 * database helper opens and closes its own connection.
 */
package com.BrasaLor.The_8051_Simulator.storage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.BrasaLor.The_8051_Simulator.PreferenceStore;
import com.BrasaLor.The_8051_Simulator.R;
import com.BrasaLor.The_8051_Simulator.storage.SavedCodeDatabase.SavedCodeEntry;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedFileManager {

	/**
	 * Falls back to 1 when no id is stored or the stored id has no row.
	 */
	public static int getCurrentOpenFileId(Activity c) {
		int id = PreferenceStore.getIntPref(c, "pref_current_open_file_entry", 1);
		SavedCodeEntry e = findEntry( c, id);
		if(e==null)
			return 1;
		else
			return id;
	}


	/**
	 * Returns the id treated as open; when loading throws, it returns 1 without loading that
	 * entry.
	 */
	public static int restoreCurrentFile(Activity c , LinearLayout l)
	{
		int id = getCurrentOpenFileId( c);

		try {
			loadLayout( c, l, id);
		} catch (JSONException e) {
			id = 1;
		}
		return id;
	}

	/**
	 * Tries an update by id first. When no row changes, or the update throws, the id is reset to 0
	 * so toContentValues leaves it out and the insert gets a fresh id. For example, saving entry 7
	 * after row 7 was deleted inserts a new row.
	 */
	private static long saveEntry(Activity context, SavedCodeEntry ce) {
		SavedCodeDatabase dbh = new SavedCodeDatabase(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		ContentValues vals = toContentValues(ce);
		int update=0;
		try{
			update =db.update("usercodes", vals, "id=?", new String[]{String.valueOf(ce.getId())});
		}catch(Exception e){}
		if(update==0){
			db.close();
			ce.setId(0);
			return insertEntry( context, ce);
		}else{
			db.close();
			return ce.getId();
		}
	}

	private static ContentValues toContentValues(SavedCodeEntry ce) {
		ContentValues vals = new ContentValues();
		// Leaving id out lets SQLite pick the row id.
		if(ce.getId()!=0)
			vals.put("id", ce.getId());
		vals.put("project_name", ce.getProjectName());
		vals.put("lines_data", ce.getLinesData());
		return vals;

	}
	/**
	 * Returns null when no row matches: on an empty cursor, moveToFirst fails and getInt throws,
	 * and the catch closes everything.
	 */
	private static SavedCodeEntry findEntry(Activity context, int id) {
		SavedCodeDatabase dbh = new SavedCodeDatabase(context);
		SQLiteDatabase sdb = dbh.getReadableDatabase();
		Cursor cursor = sdb.query("usercodes", new String[] { "id", "project_name", "lines_data" }, "id=?",
				new String[] { String.valueOf(id) }, null, null,
				null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			try{
				SavedCodeEntry ce = new SavedCodeEntry(cursor.getInt(0),
						cursor.getString(1),cursor.getString(2));
				cursor.close();
				sdb.close();
				return ce;
			}catch(Exception e){
				cursor.close();
				sdb.close();
			}
		}else{
			sdb.close();
		}
		return null;
	}

	/**
	 * Each map holds "title" and "rowid", in the order the query returns rows.
	 */
	public static ArrayList<HashMap<String, String>> listFileMaps(Context context) {
		HashMap<String, String> temp;
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		for(SavedCodeEntry e : loadAllEntries( context)){
			temp = new HashMap<String, String>();
			temp.put("title", e.getProjectName());
			temp.put("rowid", String.valueOf(e.getId()));
			list.add(temp);
		}

		return list;

	}


	/**
	 * Example: two code rows of three EditTexts each, plus the buttons row, give numberOfLines 2
	 * and two "columns" arrays of three {hint, data} objects.
	 */
	private static JSONObject layoutToJson(LinearLayout l)
			throws JSONException {
		final int linesCount = l.getChildCount();

		JSONArray lines= new JSONArray();
		for(int lineIndex=0; lineIndex<linesCount;lineIndex++)
		{
			JSONObject lineJson = new JSONObject();
			// Every child of l must be a LinearLayout, or this cast throws.
			LinearLayout line = (LinearLayout) l.getChildAt(lineIndex);
			if(line.getId()!=R.id.buttons){

				final int lineChildCount = line.getChildCount();

				JSONArray lineInfo = new JSONArray();

				for(int childIndex=0;childIndex<lineChildCount;childIndex++)
				{
					final View o = line.getChildAt(childIndex);

					// Only EditTexts count, so column positions index EditTexts, not all children.
					if(o instanceof EditText){
						final EditText code= (EditText)o;
						JSONObject label = new JSONObject();
						label.put("hint",code.getHint());
						label.put("data", code.getText().toString());
						lineInfo.put(label);
					}

				}
				lineJson.put("ViewId", line.getId());
				lineJson.put("columns", lineInfo);

				lines.put(lineJson);
			}
		}
		JSONObject j = new JSONObject();
		j.put("numberOfLines", lines.length());
		j.put("Lines", lines);
		return j;
	}


	public static void renameEntry(Activity c, int id, String value) {
		SavedCodeEntry ce = findEntry( c, id);
		if(ce!=null){
			ce.setProjectName(value);
			saveEntry(c, ce);
		}
	}

	/**
	 * A missing entry is reported as a JSONException, so callers handle it the same way as bad
	 * data.
	 */
	public static void loadLayout(Activity c,LinearLayout l,int id) throws JSONException {
		SavedCodeEntry ce = findEntry( c, id);

		if(ce == null)
			throw new JSONException("no entries");

		final String jsonLayout = ce.getLinesData();

		JSONObject jsonObject;

		JSONArray linesArray;


		jsonObject = new JSONObject(jsonLayout);

		// The value goes unused, but getInt throws if "numberOfLines" is absent.
		jsonObject.getInt("numberOfLines");

		linesArray = jsonObject.getJSONArray("Lines");

		// Removes whatever view sits at index 0 of l before the saved rows are added.
		l.removeViewAt(0);

		for(int lineIndex = 0; lineIndex < linesArray.length(); lineIndex++)
		{   

			JSONObject lineJson = linesArray.getJSONObject(lineIndex);

			final int viewId = lineJson.getInt("ViewId");

			LayoutInflater lf = c.getLayoutInflater();

			final LinearLayout line =  (LinearLayout) lf.inflate(R.layout.codeline, null);

			line.setId(viewId);

			final int linesChildCount = line.getChildCount();

			JSONArray lineArray = lineJson.getJSONArray("columns");

			int lineArrayLength = lineArray.length();

			// Example: a codeline with five children and three saved columns fills children 0 to
			// 2; at index 3 the while loop removes the extra children until three are left.
			for(int childIndex = 0; childIndex < linesChildCount; childIndex++){

				if(childIndex<lineArrayLength)
				{

					JSONObject codeJson = lineArray.getJSONObject(childIndex);
					String hint = codeJson.getString("hint");
					String data = codeJson.getString("data");
					final EditText et = (EditText)line.getChildAt(childIndex);
					et.setText(data);
					et.setHint(hint);

				}else{
					// drop the columns that have no saved data
					while(line.getChildCount()> lineArray.length())
					{
						line.removeView(line.getChildAt(childIndex));
					}
					break;
				}
			}
			final View buttons = l.findViewById(R.id.buttons);
			// Inserting just before the buttons row keeps the saved order; if it is not found, the
			// index is -1 and the row is appended at the end.
			l.addView(line, l.indexOfChild(buttons));
		}
	}

	/**
	 * A null id means a new row. A given id with no row becomes a new entry that carries that id,
	 * and saveEntry then inserts it when the update changes nothing. A layout that cannot be
	 * serialized is stored as "{}".
	 */
	public static void saveLayout(Activity c,String title, LinearLayout layout,Integer id) {
		JSONObject j;
		try {
			j = layoutToJson(layout);
		} catch (JSONException e) {
			j = new JSONObject();
		}
		long savedId=0;
		if(id==null)
			id=0;
		SavedCodeEntry ce = findEntry(c, id);
		if(ce==null){
			ce=new SavedCodeEntry(id,title,j.toString());
		}else{
			ce.setLinesData(j.toString());
		}
		if(id!=0){
			savedId= saveEntry(c, ce);
		}else{
			savedId= insertEntry(c, ce);
		}
		// A failed insert returns -1; getCurrentOpenFileId then falls back to 1.
		setCurrentOpenFileId(c, (int) savedId);
	}

	/**
	 * The current file is reset to 1 even when the deleted id was not the open one.
	 */
	public static void deleteFile(Context c ,int id) {
		if(id!=1){
			deleteEntryById(c, String.valueOf(id));
			setCurrentOpenFileId( c, 1);
		}else{
			Toast.makeText(c, "Its a system temporary file, cannot be deleted", Toast.LENGTH_SHORT).show();
		}
	}

	private static void deleteEntryById(Context context,String id) {
		SavedCodeDatabase d = new SavedCodeDatabase(context);
		SQLiteDatabase db = d.getWritableDatabase();
		db.delete("usercodes", "id=?", new String[] { id });
		db.close();
	}

	private static long insertEntry(Activity context ,SavedCodeEntry ce) {
		SavedCodeDatabase dbh = new SavedCodeDatabase(context);
		SQLiteDatabase db = dbh.getWritableDatabase();
		long id=db.insert("usercodes", null, toContentValues(ce));
		db.close();
		return id;
	}

	private static ArrayList<SavedCodeEntry> loadAllEntries(Context c) {
		ArrayList<SavedCodeEntry> entries = new ArrayList<SavedCodeEntry>();
		SavedCodeDatabase dbh = new SavedCodeDatabase(c);
		SQLiteDatabase sdb = dbh.getReadableDatabase();
		Cursor cursor = sdb.query("usercodes", new String[] { "id", "project_name", "lines_data"}, null,
				null, null, null,
				null, null);
		if (cursor != null) {
			while(cursor.moveToNext())
				entries.add(new SavedCodeEntry(cursor.getInt(0),
						cursor.getString(1),cursor.getString(2)));
			cursor.close();
			sdb.close();
		}else{
			sdb.close();
		}
		return entries;
	}


	public static void setCurrentOpenFileId(Context context, int id) {
		PreferenceStore.putIntPref(context, "pref_current_open_file_entry", id);
	}
}
