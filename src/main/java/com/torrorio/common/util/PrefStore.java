package com.torrorio.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences under a file name. Writes gather in one editor, chained, until apply or
 * commit.
 */
public final class PrefStore {

	private final SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	private PrefStore(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	public static PrefStore open(Context context, String name) {
		return new PrefStore(context.getSharedPreferences(name, Context.MODE_PRIVATE));
	}

	private SharedPreferences.Editor editor() {
		if (editor == null) {
			editor = preferences.edit();
		}
		return editor;
	}

	/** Answers null when the key is absent. */
	public String getString(String key) {
		return preferences.getString(key, null);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	/** Answers 0 when the key is absent. */
	public int getInt(String key) {
		return preferences.getInt(key, 0);
	}

	/** Answers 0 when the key is absent. */
	public long getLong(String key) {
		return preferences.getLong(key, 0L);
	}

	public PrefStore putString(String key, String value) {
		editor().putString(key, value);
		return this;
	}

	public PrefStore putBoolean(String key, boolean value) {
		editor().putBoolean(key, value);
		return this;
	}

	public PrefStore setBoolean(String key, boolean value) {
		return putBoolean(key, value);
	}

	public PrefStore putInt(String key, int value) {
		editor().putInt(key, value);
		return this;
	}

	public PrefStore putLong(String key, long value) {
		editor().putLong(key, value);
		return this;
	}

	public PrefStore remove(String key) {
		editor().remove(key);
		return this;
	}

	public void apply() {
		if (editor != null) {
			editor.apply();
			editor = null;
		}
	}

	public boolean commit() {
		if (editor == null) {
			return true;
		}
		boolean result = editor.commit();
		editor = null;
		return result;
	}

}
