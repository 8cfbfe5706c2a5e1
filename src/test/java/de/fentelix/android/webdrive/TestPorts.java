package de.fentelix.android.webdrive;

import java.io.IOException;
import java.net.ServerSocket;

final class TestPorts {
	private TestPorts() { }

	/** A port that no one listens on now. */
	static int free() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
