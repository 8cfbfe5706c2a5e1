package sunlabs.brazil.server;

import java.io.InputStream;

/**
 * Reaches the protected input stream of a Brazil request, which a chunked PUT reads itself.
 */
public class RequestStream {
	public static InputStream of(Request request) {
		return request.in;
	}
}
