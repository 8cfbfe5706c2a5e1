/*
 * Serves GET requests: a file is streamed with optional support for a single byte range, a
 * directory is rendered as an HTML listing, and anything else gets 404. For files, headers are
 * added first, then the Range header decides start, end and length. sendHeaders announces the
 * length, and the stream is skipped to start and copied through NIO channels until end. Both
 * success paths record the request with WebDriveService.addToHistory; on an exception the input
 * stream is closed and handle returns false.
 */
package de.fentelix.android.webdrive.saf.methods;

import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.support.v4.provider.SafFile;
import android.text.TextUtils;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.saf.SafUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import sunlabs.brazil.server.Request;

/**
 * GET Method for getting a (binary) file
 */

public class GetMethod {

    public boolean handle(Request request, String root) {

        boolean handled = false;
        InputStream fis = null;

        try {
            int code = HttpURLConnection.HTTP_OK; // ok

            String href = Uri.decode(request.url);
            SafFile res = SafUtil.getSafFileFromPath(href);

            // Ok handling, set status code 200
            if (res.exists() && !res.isDirectory()) {

                fis = res.getInputStream();
                String mime = res.getType();

                request.addHeader("Last-Modified", Util.getResourceModificationDate(res));
                request.addHeader("Content-Type", res.getType());
                request.addHeader("Accept-Ranges", "bytes");

                long start = 0;
                long end;
                long len;

                // Range request for this files
                if (request.getRequestHeader("Range") != null) {

                    String rangeHeader = request.getRequestHeader("Range");

                    // Splitting "bytes=100-199" with limit -1 gives ["bytes", "100", "199"]; the
                    // -1 keeps an empty last field, so "bytes=100-" still yields three entries.
                    String[] vals = rangeHeader.split("-|=", -1); // split by - or =

                    // currently only the "bytes" Range definition is supported; "bytes=100-" runs
                    // to the end of the file, "bytes=-100" is the last 100 bytes, and an end beyond
                    // the file stops at its last byte
                    if (vals[0].equals("bytes")) {

                        // Example for a 1000-byte file: "bytes=900-1500" gives start 900, end
                        // min(1500, 999) = 999 and len 100, so Content-Range is "bytes
                        // 900-999/1000"; "bytes=-100" also gives start 900 and end 999.
                        start = vals[1].length() == 0 ? Math.max(0, res.length() - Long.parseLong(vals[2])) : Long.parseLong(vals[1]);
                        end   = vals[1].length() == 0 || vals[2].length() == 0 ? res.length() - 1 : Math.min(Long.parseLong(vals[2]), res.length() - 1);
                        len   = end - start + 1;
                        code  = HttpURLConnection.HTTP_PARTIAL;

                        String contentRange = "bytes " +start+"-"+end+"/" + res.length();
                        request.addHeader("Content-Range",contentRange);

                    } else {

                        // Any other range unit falls back to the whole file, and the status stays
                        // 200.
                        len = res.length();
                        end = len;
                    }
                } else { // no Range header, send the whole file

                    len = res.length();
                    end = len;
                }

                // Headers go out before any body byte; len is the byte count the client will
                // expect.
                request.sendHeaders(code, mime, (int) len);

                // skip moves the input to the first requested byte; for a whole-file reply, start
                // is 0.
                fis.skip(start);

                ReadableByteChannel sourceChannel = Channels.newChannel(fis);
                WritableByteChannel targetChannel = Channels.newChannel(request.out);

                int buffsize = 32768;
                long position = start;
                ByteBuffer buf = ByteBuffer.allocate(buffsize);
                // end is inclusive for a range; the whole file stops at end of stream
                while (position <= end) {
                    // Near the end, the buffer is reallocated to exactly the bytes still wanted,
                    // so a read cannot run past end; for example, position 900 and end 999 give a
                    // 100-byte buffer.
                    if ((end - position) < buffsize) {
                        buf = ByteBuffer.allocate((int)(end - position + 1));
                    }
                    int count = sourceChannel.read(buf);
                    if (count == -1) {
                        break;
                    }
                    position += count;
                    ((Buffer) buf).flip();
                    targetChannel.write(buf);
                    ((Buffer) buf).clear();
                }
                // Closing a channel made by Channels.newChannel also closes the wrapped fis.
                sourceChannel.close();

                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, code, "OK");
            } else if (res.exists() && res.isDirectory()) {

                long time = System.currentTimeMillis();

                String listing = "<html><head><title>Directory Listing: " + TextUtils.htmlEncode(href) + "</title></head><body>";

                listing += "<h1>Directory Listing</h1>";

                Uri rootUri = SafUtil.getTreeUri( WebDriveService.getService().getApplicationContext() );

                // Entries without a name are dropped, so the name-based sort and the links below
                // never see null.
                List<SafFile> list = new ArrayList<>();
                for (SafFile f : res.listFiles()) {
                    if (f.getName() != null) {
                        list.add(f);
                    }
                }

                Collections.sort(list, new Comparator<DocumentFile>() {
                    @Override
                    public int compare(DocumentFile df1, DocumentFile df2) {
                        return df1.getName().compareTo(df2.getName());
                    }
                });

                // The parent link is left out when there is no parent, or when the parent is the
                // tree root returned by SafUtil.getTreeUri.
                if (res.getParentFile() != null && !res.getParentFile().getUri().toString().equals( rootUri.toString() )) {
                    listing += "<a href=\"..\"><b>parent directory</b></a><br>";
                }

                // Folders
                for(SafFile file : list) {
                    // Two passes over the sorted list put all folders before all files, with each
                    // group in name order.
                    if (file.isDirectory()) {
                        // Names are HTML-encoded for display, while the link target comes from
                        // Util.getHref.
                        listing += "<a href=\"" + Util.getHref(request,file) + "\"><b>"+ TextUtils.htmlEncode(file.getName())+"</b></a><br>";
                    }
                }

                listing += "<h2>Files</h2>";

                // Files
                for(SafFile file : list) {
                    if (!file.isDirectory()) {
                        listing += "<a href=\"" + Util.getHref(request,file) + "\">"+ TextUtils.htmlEncode(file.getName())+"</a><br>";
                    }
                }

                listing += "</body></html>";

                request.sendResponse(listing);

                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, code, "OK");
            } else {
                request.sendError(HttpURLConnection.HTTP_NOT_FOUND, "Resource not found");
                WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, HttpURLConnection.HTTP_NOT_FOUND, "Resource not found");
            }

            handled = true;

        } catch (Exception e) {
            try {
                if (fis != null) fis.close();
            } catch (java.io.IOException ignored) {
            }
        }

        return handled;
    }

}
