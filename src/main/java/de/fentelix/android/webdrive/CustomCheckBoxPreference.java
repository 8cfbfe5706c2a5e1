/*
 * Keeps the check box's state in the private "de.fentelix.android.webdrive" preferences file
 * instead of the default one. Reading happens in onSetInitialValue and writing in persistBoolean,
 * so both sides use the same file.
 */
package de.fentelix.android.webdrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * Check-box preference backed by the same named preferences file as CustomListPreference rather
 * than the default one.
 */
public class CustomCheckBoxPreference extends CheckBoxPreference {

	public CustomCheckBoxPreference(Context context) {
		super(context);
	}

	public CustomCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

		SharedPreferences preferences = getContext().getSharedPreferences(
				"de.fentelix.android.webdrive", Context.MODE_PRIVATE);

		// restoreValue is ignored. A value already stored under the key always wins. When nothing
		// is stored, the XML default applies, and false applies when there is no default either.
		setChecked(preferences.getBoolean(getKey(),
				defaultValue != null ? (Boolean) defaultValue : false));
	}

	@Override
	public boolean persistBoolean(boolean value) {

		SharedPreferences settings = getContext().getSharedPreferences(
				"de.fentelix.android.webdrive", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(getKey(), value);
		// commit writes synchronously. The method reports true without checking commit's result.
		editor.commit();

		return true;
	}

}
