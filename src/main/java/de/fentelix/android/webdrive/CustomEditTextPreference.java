/*
 * Edit-text preference that reads and writes its value in a fixed private SharedPreferences file
 * rather than the default store. When the XML sets android:password to true, persistString
 * encrypts the value with CryptUtil before saving, and onSetInitialValue loads it back through
 * Utils.getDecryptedPassword.
 */
package de.fentelix.android.webdrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import de.fentelix.android.webdrive.util.Constants;
import de.fentelix.android.webdrive.util.CryptUtil;
import de.fentelix.android.webdrive.util.Utils;

public class CustomEditTextPreference extends EditTextPreference {

	private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";
	/**
	 * Only the AttributeSet constructors set this; the single-argument constructor leaves it
	 * false.
	 */
	private boolean isPassword = false;

	public CustomEditTextPreference(Context context) {
		super(context);
	}

	public CustomEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads the standard android:password attribute, defaulting to false when it is absent.
		isPassword = attrs.getAttributeBooleanValue(NAMESPACE, "password",
				false);
	}

	public CustomEditTextPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		isPassword = attrs.getAttributeBooleanValue(NAMESPACE, "password",
				false);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

		SharedPreferences preferences = getContext().getSharedPreferences(
				"de.fentelix.android.webdrive", Context.MODE_PRIVATE);

		// The stored value is loaded whatever restoreValue says. For plain values the default
		// applies only when the key is missing, and a null default becomes an empty string.
		if (isPassword) {
			setText(Utils.getDecryptedPassword(getKey(), (String) defaultValue,
					preferences));
		} else {
			setText(preferences.getString(getKey(),
					defaultValue != null ? (String) defaultValue : ""));
		}
	}

	@Override
	public boolean persistString(String value) {
		// If encryption throws, nothing is written and false is returned.
		if (isPassword) {
			try {
				value = new String(CryptUtil.encrypt(Constants.SEC_KEY, value));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		SharedPreferences settings = getContext().getSharedPreferences(
				"de.fentelix.android.webdrive", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(getKey(), value);
		editor.commit();

		return true;
	}

}
