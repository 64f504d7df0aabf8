/*
 * Wraps one app-private SharedPreferences file with typed string, boolean and int getters and
 * setters, opening the file again from the injected context on each call. Setters use commit,
 * which writes synchronously and returns a success flag that is ignored here.
 */
package com.meldenix.rentcar.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 *         存储App信息
 */
@EBean
public class PreferencesUtil {
	/**
	 * Name of the preferences file; every method opens this same file, so all keys share one
	 * namespace.
	 */
	private final static String shareName = "rentcar";

	/**
	 * Supplied by AndroidAnnotations; MyInfoFragment_ builds this bean from the fragment's
	 * activity.
	 */
	@RootContext
	Context context;

	/**
	 * 写入String key-value
	 *
	 * @param key
	 * @param value
	 */
	public void putString(String key, String value) {
		SharedPreferences setPreferences = context.getSharedPreferences(
				shareName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * 读取String
	 * 
	 * @param key
	 * @return
	 */
	public String getString(String key) {
		// A missing key yields an empty string rather than null.
		return context.getSharedPreferences(shareName, Context.MODE_PRIVATE)
				.getString(key, "");
	}

	/**
	 * 写入boolean key-value
	 *
	 * @param key
	 * @param bool
	 */
	public void putBoolean(String key, boolean bool) {
		SharedPreferences setPreferences = context.getSharedPreferences(
				shareName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setPreferences.edit();
		editor.putBoolean(key, bool);
		editor.commit();
	}

	/**
	 *
	 * @param key
	 * @param bool 默认值
	 * @return
	 */
	public boolean getBoolean(String key, boolean bool) {
		return context.getSharedPreferences(shareName, Context.MODE_PRIVATE)
				.getBoolean(key, bool);
	}

	/**
	 * 写入int key-value
	 *
	 * @param key
	 * @param value
	 */
	public void putInt(String key, int value) {
		SharedPreferences setPreferences = context.getSharedPreferences(
				shareName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setPreferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 *
	 * @param key
	 * @param value 默认值
	 * @return
	 */
	public int getInt(String key, int value) {
		return context.getSharedPreferences(shareName, Context.MODE_PRIVATE)
				.getInt(key, value);
	}
}
