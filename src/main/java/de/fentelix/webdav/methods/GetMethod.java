/*
 * Serves the file at the request path under root, with support for one byte range, or an HTML
 * listing when the path is a directory. The path is checked against root after canonicalization. A
 * missing resource gets 404, and any exception gets 500 and closes the input stream. File bytes
 * are copied through NIO channels from start to end inclusive, and handle returns true on every
 * path.
 */
package de.fentelix.webdav.methods;

import android.net.Uri;
import android.text.TextUtils;

import de.fentelix.android.webdrive.WebDriveService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.Date;

import sunlabs.brazil.server.Request;

public class GetMethod {

    public boolean handle(Request request, String root) {
        // One trailing slash is removed so that root plus the "/"-prefixed href forms a single
        // path.
        root = root.replaceAll("/$", "");
        int code = HttpURLConnection.HTTP_OK;
        File res = null;
        FileInputStream fis = null;
        try {
            String href = Uri.decode(request.url);
            res = new File(root + href);
            if (!isWithinRoot(root, res)) {
                request.sendError(HttpURLConnection.HTTP_FORBIDDEN, "Access denied");
                return true;
            }

            // The stream is opened before the headers, so a file that cannot be read fails into
            // the 500 reply before anything is sent.
            if (res.exists() && !res.isDirectory()) {
                fis = new FileInputStream(res);
                String mime = Util.getResourceContentType(res);
                request.addHeader("Last-Modified", Util.getResourceModificationDate(res));
                request.addHeader("Content-Type", Util.getResourceContentType(res));
                request.addHeader("Accept-Ranges", "bytes");
                long start;
                long end;
                long length;
                if(request.getRequestHeader("Range") != null) {
                    String rangeHeader = request.getRequestHeader("Range");
                    // Splitting on "-" or "=" turns "bytes=100-199" into start 100, end 199,
                    // length 100 and Content-Range "bytes 100-199/size". "bytes=100-" runs to the
                    // end of the file, "bytes=-100" is the last 100 bytes, and an end beyond the
                    // file stops at its last byte. Any other form throws and ends in the 500 reply.
                    String[] vals = rangeHeader.split("-|=", -1);
                    if(vals[0].equals("bytes")) {
                        start = vals[1].length() == 0 ? Math.max(0, res.length() - Long.parseLong(vals[2])) : Long.parseLong(vals[1]);
                        end = vals[1].length() == 0 || vals[2].length() == 0 ? res.length() - 1 : Math.min(Long.parseLong(vals[2]), res.length() - 1);
                        length = end - start + 1;
                        code = HttpURLConnection.HTTP_PARTIAL;
                        request.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + res.length());
                    } else {
                        // A unit other than bytes, such as "items=0-5", ignores the range and
                        // sends the whole file with status 200.
                        start = 0;
                        length = res.length();
                        end = start + length -1;
                    }
                } else {
                    start = 0;
                    length = res.length();
                    end = start + length -1;
                }
                // Headers go out before any body byte, so the status and length must be final
                // here. The length is cast to int for the Content-Length.
                request.sendHeaders(code, mime, (int) length);

                FileChannel sourceChannel = fis.getChannel();
                WritableByteChannel targetChannel = Channels.newChannel(request.out);

                // The reads use a 32 KB buffer.
                int buffsize = 32768;
                ByteBuffer buf = ByteBuffer.allocate(buffsize);

                // Positioning the channel at start skips the bytes before the requested range.
                sourceChannel.position(start);
                // end is inclusive
                while(sourceChannel.position() <= end) {
                    // The last chunk gets a buffer of exactly the remaining bytes so no byte past
                    // end is written. For example, with position 100 and end 199, 99 is under
                    // 32768, so 100 bytes are allocated.
                    if(end - sourceChannel.position() < buffsize) {
                        buf = ByteBuffer.allocate((int) (end - sourceChannel.position() + 1));
                    }
                    long count = sourceChannel.read(buf);
                    // If the file ends before end, which can happen when it shrinks during the
                    // transfer, the loop stops early.
                    if(count == -1)
                        break;
                    // flip readies the buffer to be written and clear readies it for the next
                    // read.
                    buf.flip();
                    targetChannel.write(buf);
                    buf.clear();
                }
                // Closing the channel also closes the FileInputStream it came from.
                sourceChannel.close();
                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, code, "OK");
                return true;

            } else if (res.exists() && res.isDirectory()) {
                // Directory and file names are HTML-encoded before they are placed in the page.
                String listing = "<html><head><title>Directory Listing: " + TextUtils.htmlEncode(res.getName()) + "</title></head><body>";
                listing += "<h1>Directory Listing</h1>";

                File[] list = res.listFiles();
                // Entries are sorted by the File ordering, which compares path names.
                Arrays.sort(list);

                // The parent link is left out for the root directory itself.
                if (res.getParentFile() != null && !res.getAbsolutePath().equals(new File(root).getAbsolutePath())) {
                    listing += "<a href=\"..\"><b>parent directory</b></a><br>";
                }
                // Directories are listed first in bold, and files follow under their own heading.
                for (File file : list) {
                    if (file.isDirectory())
                        listing += "<a href=\"" + Util.getHref(request, file, root) + "\"><b>" + TextUtils.htmlEncode(file.getName()) + "</b></a><br>";
                }

                listing += "<h2>Files</h2>";
                for (File file : list) {
                    if (!file.isDirectory())
                        listing += "<a href=\"" + Util.getHref(request, file, root) + "\">" + TextUtils.htmlEncode(file.getName()) + "</a><br>";
                }

                listing += "</body></html>";
                request.sendResponse(listing);
                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, code, "OK");
            } else {
                request.sendError(HttpURLConnection.HTTP_NOT_FOUND, "Resource not found");
                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, HttpURLConnection.HTTP_NOT_FOUND, "Resource not found");
            }
        } catch (Exception e) {
            // The stream is closed only here; a successful transfer closes it through the channel.
            e.printStackTrace();
            request.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
            WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
            try {
                if (fis != null) fis.close();
            } catch (IOException ignored) {
            }
        }
        return true;

    }

    private static boolean isWithinRoot(String root, File file) throws IOException {
        String base = new File(root.length() == 0 ? "/" : root).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

}
