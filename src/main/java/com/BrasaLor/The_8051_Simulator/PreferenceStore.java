/*
 * Static helpers read and write string, boolean and int settings by key, and every one of them
 * picks its store the same way: from Honeycomb on, the file named after the package plus
 * "_preferences" opened with MODE_MULTI_PROCESS, and on older systems the default shared
 * preferences. Because all the methods resolve the store alike, a value stored by a put method is
 * what the matching get method returns for that key. Writes go through commit.
 */
package com.BrasaLor.The_8051_Simulator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class PreferenceStore
{
	
	/**
	 * Returns defValue when the key is absent; SharedPreferences throws ClassCastException if the
	 * key holds a value of another type.
	 */
	public static String getStringPref ( Context context , String key , String defValue )
	{
		SharedPreferences mpref;
		// MODE_MULTI_PROCESS makes the store reload changes that other processes of the app have
		// written when it is opened again.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			mpref = context.getSharedPreferences( context.getPackageName()+ "_preferences", Context.MODE_MULTI_PROCESS);
		else 
			mpref = PreferenceManager.getDefaultSharedPreferences(context);
		
		return mpref.getString(key, defValue );
	}
	
	public static boolean getBooleanPref ( Context context , String key , boolean defValue )
	{
		SharedPreferences mpref;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			mpref = context.getSharedPreferences( context.getPackageName()+ "_preferences", Context.MODE_MULTI_PROCESS);
		else 
			mpref = PreferenceManager.getDefaultSharedPreferences(context);
		return mpref.getBoolean(key,defValue);
	}
	
	public static int getIntPref ( Context context , String key , int defValue )
	{
		SharedPreferences mpref;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			mpref = context.getSharedPreferences( context.getPackageName()+ "_preferences", Context.MODE_MULTI_PROCESS);
		else 
			mpref = PreferenceManager.getDefaultSharedPreferences(context);
		return mpref.getInt(key, defValue);
	}
	
	/**
	 * Replaces any earlier value under key, whatever its type, so later reads of that key with
	 * getIntPref or getBooleanPref would hit a type mismatch.
	 */
	public static void putStringPref(Context context , String key , String value)
	{
		SharedPreferences mpref;
		SharedPreferences.Editor editor;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			mpref = context.getSharedPreferences( context.getPackageName()+ "_preferences", Context.MODE_MULTI_PROCESS);
		}
		else{
			mpref = PreferenceManager.getDefaultSharedPreferences(context);
		} 
		editor = mpref.edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is on storage by the time this method returns.
		editor.commit();
	}
	
	public static void putBooleanPref(Context context , String key , boolean value)
	{
		SharedPreferences mpref;
		SharedPreferences.Editor editor;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			mpref = context.getSharedPreferences( context.getPackageName()+ "_preferences", Context.MODE_MULTI_PROCESS);
		}
		else{
			mpref = PreferenceManager.getDefaultSharedPreferences(context);
		} 
		editor = mpref.edit();
		
		editor.putBoolean(key, value);
		editor.commit();
		
	}
	
	public static void putIntPref(Context context , String key , int value)
	{
		SharedPreferences mpref;
		SharedPreferences.Editor editor;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			mpref = context.getSharedPreferences( context.getPackageName()+ "_preferences", Context.MODE_MULTI_PROCESS);
		}
		else{
			mpref = PreferenceManager.getDefaultSharedPreferences(context);
		} 
		editor = mpref.edit();
		
		editor.putInt(key, value);
		editor.commit();
		
	}

}
