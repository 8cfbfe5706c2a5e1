/*
 * Stores a PUT request body as a file under the served directory and answers the client. handle
 * joins the served root with the decoded request URL and refuses with 403 any target whose
 * canonical path leaves that root. Otherwise it opens the file and copies in either a chunked body
 * read from the request stream or the buffered postData sized by Content-Length. Each outcome is
 * recorded in the service history. Any exception is answered with 409 after the output stream is
 * closed.
 */
package de.fentelix.webdav.methods;

import android.net.Uri;

import de.fentelix.android.webdrive.WebDriveService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Date;

import org.apache.commons.httpclient.ChunkedInputStream;

import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.RequestStream;

/**
 * <strong>WebDAV PUT method.</strong> <br>
 * <br>
 * The PUT stores the attached file (POST data) into the filesystem.
 * 
 */
public class PutMethod {
	/**
	 * Tag passed to request.log for this method's messages.
	 */
	private static String NAME = "PUT";
	private static int BUFSIZE = 8192;

	public boolean handle(Request request, String path) {

		path = path.replaceAll("/$", "");

		// 201 Created on success; 409 Conflict for every failure handled below.
		int code = 201;
		int code_error = 409;
		File res = null;
		FileOutputStream fos = null;

		try {

			request.sock.setSoTimeout(0); // infinite timeout	
			String href = Uri.decode(request.url);

			res = new File(path + href);

			// An empty root becomes the filesystem root, so the canonical comparison still has a
			// directory to measure against.
			if (!isInside(new File(path.length() == 0 ? File.separator : path), res)) {
				request.sendError(403, "Unable to save file!");
				WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, 403, "Unable to save file!");
				return true;
			}

			// Opening the stream creates or truncates the file before any byte arrives, so a
			// transfer that fails below can leave a partial file.
			fos = new FileOutputStream(res);
			

			if (request.headers.get("Transfer-Encoding") != null 
					&& request.headers.get("Transfer-Encoding").toLowerCase().equals("chunked")) {

				request.log(5, NAME, "Transfer-Encoding: chunked");

				// Decodes the chunked framing from the request stream and writes the payload in
				// BUFSIZE pieces until end of body.
				ChunkedInputStream cis = new ChunkedInputStream(RequestStream.of(request));
				int read;
				byte[] buf = new byte[BUFSIZE];

				while ((read = cis.read(buf)) != -1) {
					fos.write(buf, 0, read);
				}  
				
				fos.close();
				cis.close();
													
				request.sendResponse("File saved", "text/plain", code);
				WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, code, "File saved");
				return true;
				
			} else if (request.headers.get("Transfer-Encoding") == null 
					|| !request.headers.get("Transfer-Encoding").toLowerCase().equals("chunked")) {
				
				long contentLength = 0;				
				
				// Without a Content-Length header the length stays 0, the copy loop never runs and
				// an empty file is saved.
				if (request.headers.get("Content-Length") != null) {	
					contentLength = Long.parseLong(request.headers.get("Content-Length"));
				}
				
				request.log(5, NAME, "Content-Length: " + request.headers.get("Content-Length"));
						
				ReadableByteChannel sourceChannel = Channels.newChannel(new ByteArrayInputStream(request.postData));
				FileChannel targetChannel = fos.getChannel();
				
				long buffsize = 32768; //32kiB
				long count = 0;
				
				for (long offset = 0; offset < contentLength; offset += count ) {
					// Each step copies at most 32 KiB at the current file offset; the size
					// expression equals contentLength - offset. For 70000 bytes the steps are
					// 32768, 32768 and 4464.
					count = targetChannel.transferFrom(sourceChannel, offset, (1 + (contentLength -1) - offset) >= buffsize ? buffsize : 1 + (contentLength -1) - offset);
					// A body that ends before Content-Length is no saved file
					if (count <= 0) {
						throw new IOException("Body ended after " + offset + " of " + contentLength + " bytes");
					}
				}
				
				targetChannel.close();
				
				request.sendResponse("File saved", "text/plain", code);
				WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, code, "File saved");
				return true;
			}

			request.sendError(code_error, "Unable to save file!");
			WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, code_error, "Unable to save file!");

		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (fos != null) fos.close();
			} catch (IOException ignored) {
			}
			
			request.sendError(code_error, "Unable to save file!");
			WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, code_error, "Unable to save file!");
		}

		return true;
	}

	/**
	 * Compares canonical paths, so '..' segments and symbolic links are resolved before the test.
	 * The appended separator keeps /data from matching /database/x, and it also makes the base
	 * directory itself count as outside.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return targetPath.startsWith(basePath);
	}
}
