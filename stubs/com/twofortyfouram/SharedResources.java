/*
 * Stand-in for the Locale app's SharedResources helper, which no package serves: it looks the
 * named resource up in the Locale app's package and finds none when Locale is not installed.
 */
package com.twofortyfouram;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class SharedResources {
	/** The Locale app's package. */
	public static final String LOCALE_PACKAGE = "com.twofortyfouram.locale";

	private SharedResources() { }

	public static Drawable getDrawableResource(PackageManager pm, String name) {
		Resources res = getLocaleResources(pm);
		int id = res == null ? 0 : res.getIdentifier(name, "drawable", LOCALE_PACKAGE);
		return id == 0 ? null : res.getDrawable(id);
	}

	public static CharSequence getTextResource(PackageManager pm, String name) {
		Resources res = getLocaleResources(pm);
		int id = res == null ? 0 : res.getIdentifier(name, "string", LOCALE_PACKAGE);
		return id == 0 ? null : res.getText(id);
	}

	private static Resources getLocaleResources(PackageManager pm) {
		try {
			return pm.getResourcesForApplication(LOCALE_PACKAGE);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
