package de.fentelix.android.webdrive;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafModeTest extends WebDavMethodsTest {
	@Override
	protected void start(String settings) throws Exception {
		Launcher.start(Launcher.parse(settings), share);
	}

	/** The Storage Access Framework offers no way to set a document's times. */
	@Override
	protected boolean setsTimes() {
		return false;
	}
}
