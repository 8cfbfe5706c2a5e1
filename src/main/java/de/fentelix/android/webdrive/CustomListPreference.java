/*
 * List preference that loads and saves its selected value in the same fixed private
 * SharedPreferences file that CustomEditTextPreference uses, instead of the default store.
 */
package de.fentelix.android.webdrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class CustomListPreference extends ListPreference {

	public CustomListPreference(Context context) {
		super(context);
	}

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

		SharedPreferences preferences = getContext().getSharedPreferences(
				"de.fentelix.android.webdrive", Context.MODE_PRIVATE);

		// The stored value takes precedence, and the default is used only when the key is absent;
		// a null default becomes an empty string.
		setValue(preferences.getString(getKey(),
				defaultValue != null ? (String) defaultValue : ""));
	}

	@Override
	public boolean persistString(String value) {

		SharedPreferences settings = getContext().getSharedPreferences(
				"de.fentelix.android.webdrive", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(getKey(), value);
		editor.commit();

		return true;
	}

}
