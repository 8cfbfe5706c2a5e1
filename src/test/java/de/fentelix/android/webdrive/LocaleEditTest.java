/*
 * Drives the Locale plug-in edit screen the way a host app would. open builds an EDIT_SETTING
 * intent carrying a breadcrumb and a settings bundle, resolves it through the package manager to
 * the app's own activity, and brings that activity up. One test flips the stored switch and saves,
 * then checks the returned bundle and blurb; the other leaves without saving and checks the cancel
 * result.
 */
package de.fentelix.android.webdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ToggleButton;

import de.fentelix.android.webdrive.plugin.locale.EditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocaleEditTest {
	/**
	 * Key under which the bundle holds the on/off state; the test writes it into the edit intent
	 * and reads it back from the result.
	 */
	private static final String STATE = "de.fentelix.android.webdrive.plugin.locale.STATE";

	private static EditActivity open(boolean state) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(STATE, state);
		Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Situations")
				.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
		// The component comes from resolveActivity, so the activity opens only if the app declares
		// a filter for this action; a null resolve fails with an exception here.
		Intent resolved = new Intent(edit).setComponent(RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(edit, 0).getComponentInfo().getComponentName());
		return Robolectric.buildActivity(EditActivity.class, resolved).setup().get();
	}

	@Test
	public void saveReturnsStateAndBlurb() {
		EditActivity activity = open(true);
		assertEquals("Situations > WebDrive", activity.getTitle().toString());
		ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.LocaleToggleButton);
		assertTrue(toggle.isChecked());
		toggle.setChecked(false);

		shadowOf(activity).clickMenuItem(1);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// getBoolean defaults to true, so a missing key cannot pass as the expected false.
		assertEquals(false, result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE").getBoolean(STATE, true));
		String blurb = result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB");
		assertEquals("WebDrive off", blurb);
		assertTrue(blurb.length() <= 40);
	}

	@Test
	public void dontSaveCancels() {
		EditActivity activity = open(false);
		shadowOf(activity).clickMenuItem(2);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
