/*
 * Runs every WebDavMethodsTest case with RootSupport=true added before the given settings, so the
 * share is served with root support on.
 */
package de.fentelix.android.webdrive;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootModeTest extends WebDavMethodsTest {
	@Override
	protected void start(String settings) throws Exception {
		Launcher.start(Launcher.parse("Root=" + share + ";RootSupport=true;" + settings), null);
	}
}
