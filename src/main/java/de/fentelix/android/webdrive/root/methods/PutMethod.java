/*
 * Handles an upload by writing the request body to a RootFile at the root directory plus the
 * decoded URL, after rejecting any path with a ".." segment. A fixed-length body is copied from
 * the already buffered request.postData through NIO channels, up to Content-Length. A chunked body
 * is decoded straight from the connection through ChunkedInputStream. Success replies 201 and
 * records a history entry; any exception closes the output stream, replies 409 and records a
 * failed entry. handle returns true on every path.
 */
package de.fentelix.android.webdrive.root.methods;

import android.net.Uri;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.root.RootFile;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Date;

import org.apache.commons.httpclient.ChunkedInputStream;

import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.RequestStream;

public class PutMethod {
    private static String NAME = "PUT";
    private static int BUFSIZE = 8192;

    public boolean handle(Request request, String root) {
        // Strips one trailing slash so that root plus an href starting with "/" does not double
        // it, e.g. "/sdcard/" + "/a.txt" gives "/sdcard/a.txt".
        root = root.replaceAll("/$","");
        int code          = 201;
        int code_error    = 409;
        RootFile res = null;
        OutputStream fos = null;
        try {
            // A timeout of zero disables read timeouts, so a slow chunked upload read from the
            // socket does not fail partway.
            request.sock.setSoTimeout(0);
            // Decoding happens before the ".." check, so a percent-encoded "%2E%2E" segment is
            // seen and rejected as "..".
            String href = Uri.decode(request.url);
            if(!staysInsideRoot(href)) {
                throw new SecurityException("Invalid path: " + href);
            }
            res = new RootFile(root+href);

            fos = res.getOutputStream();

            // The comparison ignores case; a missing header or any value other than "chunked"
            // takes the fixed-length branch.
            if(request.headers.get("Transfer-Encoding") == null ||
                    !request.headers.get("Transfer-Encoding").toLowerCase().equals("chunked")) {
                // With no Content-Length header the length stays 0, so the loop below never runs
                // and no bytes are written.
                long contentLength = 0;
                if(request.headers.get("Content-Length")!=null) {
                    contentLength = Long.parseLong(request.headers.get("Content-Length"));
                }
                request.log(5,NAME,"Content-Length: " + request.headers.get("Content-Length"));
                // The body comes from postData, which the server has already read, not from the
                // socket.
                ReadableByteChannel sourceChannel = Channels.newChannel(new ByteArrayInputStream(request.postData));
                WritableByteChannel targetChannel = Channels.newChannel(fos);
                int buffsize = 32768;
                long position = 0;
                long rangeEnd = contentLength;
                ByteBuffer buf = ByteBuffer.allocate(buffsize);
                while(position < rangeEnd) {
                    // For example, with a 40000-byte body the first read fills 32768 bytes; 7232
                    // bytes then remain, so a new buffer of 7233 bytes is allocated.
                    if(rangeEnd - position < buffsize)
                        buf = ByteBuffer.allocate((int)(rangeEnd-position+1));
                    int count = sourceChannel.read(buf);
                    // -1 means postData ran out before Content-Length was reached, which ends the
                    // copy early.
                    if(count == -1) {
                        break;
                    } else {
                        position += count;
                    }
                    ((Buffer) buf).flip();
                    targetChannel.write(buf);
                    ((Buffer) buf).clear();
                }

                // Closing the channel also closes fos, so the file is complete before the response
                // is sent.
                targetChannel.close();

                request.sendResponse("File saved", "text/plain", code);
                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, code, "File saved");
                return true;
            } else if(request.headers.get("Transfer-Encoding") != null &&
                    request.headers.get("Transfer-Encoding").toLowerCase().equals("chunked")) {
                request.log(5,NAME,"Transfer-Encoding: chunked");
                // ChunkedInputStream strips the chunk size lines and returns -1 after the final
                // zero-size chunk.
                ChunkedInputStream cis = new ChunkedInputStream(RequestStream.of(request));

                byte buf[] = new byte[BUFSIZE];

                int read;
                while ((read = cis.read(buf)) != -1 ) {
                    fos.write(buf,0,read);
                }

                // Both streams are closed before replying, so a client that reads the file right
                // after the 201 finds it complete.
                fos.close();
                cis.close();

                request.sendResponse("File saved", "text/plain", code);
                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, code, "File saved");
                return true;
            }
            request.sendError( code_error, "Unable to save file!" );
            WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, code_error, "Unable to save file!");
        } catch( Exception e ) {
            // Closing fos here releases the file handle on failure; a failure to close is ignored
            // because the error reply follows anyway.
            e.printStackTrace();
            try {
                if (fos != null) fos.close();
            } catch (java.io.IOException ignored) {
            }
            request.sendError( code_error, "Unable to save file!" );
            WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, code_error, "Unable to save file!");
        }
        return true;
    }

    /**
     * Rejects any "/"-separated segment that is exactly "..", e.g. "/a/../b" is rejected while
     * "/a..b" is accepted.
     */
    private static boolean staysInsideRoot(String href) {
        for (String part : href.split("/")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }
}
