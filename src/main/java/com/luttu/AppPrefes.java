package com.luttu;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the SharedPreferences file of the given name.
 */
public class AppPrefes {

	private SharedPreferences preferences;

	public AppPrefes(Context context, String name) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public void SaveData(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	/** "" when nothing is stored under key. */
	public String getData(String key) {
		return preferences.getString(key, "");
	}
}
