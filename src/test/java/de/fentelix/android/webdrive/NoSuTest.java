package de.fentelix.android.webdrive;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs with no su on the PATH (the pom's without-su execution). */
@RunWith(RobolectricTestRunner.class)
public class NoSuTest {
	@Test
	public void rootSupportIsDisabledWithoutSu() {
		Preferences screen = Robolectric.setupActivity(Preferences.class);
		assertFalse(screen.findPreference("RootSupport").isEnabled());
	}
}
