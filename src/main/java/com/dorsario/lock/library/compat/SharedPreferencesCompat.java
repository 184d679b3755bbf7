/*
 * Lets preferences be saved through SharedPreferences.Editor.apply when the platform provides it,
 * and otherwise through commit. The methods are looked up once by reflection when the class loads,
 * and a null field marks one that is missing.
 */
package com.dorsario.lock.library.compat;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public class SharedPreferencesCompat {
	/**
	 * Null when Editor has no apply method.
	 */
	private static Method applyMethod = findApplyMethod();
	private static Method getStringSetMethod= findGetStringSetMethod();
	private static Method putStringSetMethod= findPutStringSetMethod();

	private static Method findApplyMethod() {
		try {
			Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
			return cls.getMethod("apply");
		} catch (NoSuchMethodException unused) {
			// fall through
		}
		return null;
	}

	private static Method findGetStringSetMethod() {
		try {
			Class<SharedPreferences> cls = SharedPreferences.class;
			return cls.getMethod("getStringSet", String.class, Set.class);
		} catch (NoSuchMethodException unused) {
			// fall through
		}
		return null;
	}
	private static Method findPutStringSetMethod() {
		try {
			Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
			return cls.getMethod("putStringSet", String.class, Set.class);
		} catch (NoSuchMethodException unused) {
			// fall through
		}
		return null;
	}

	/**
	 * Uses apply() when it is available, otherwise falls back to commit().
	 */
	public static void apply(SharedPreferences.Editor editor) {
		// Returns after a successful apply; if apply is missing or the reflective call throws,
		// control falls through to commit.
		if (applyMethod != null) {
			try {
				applyMethod.invoke(editor);
				return;
			} catch (InvocationTargetException unused) {
				// fall through
			} catch (IllegalAccessException unused) {
				// fall through
			}

		}
		// Synchronous save, used when apply could not run.
		editor.commit();
	}

}
