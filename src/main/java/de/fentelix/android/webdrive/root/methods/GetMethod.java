package de.fentelix.android.webdrive.root.methods;

import android.net.Uri;
import android.text.TextUtils;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.root.RootFile;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.Date;

import sunlabs.brazil.server.Request;

/**
 * This class implements a WebDAV handler for a get request.
 */
public class GetMethod {
  
  /**
   * Handles a get request.
   * @param request Brazil Request object
   * @param root Path of document root directory as String
   * @return boolean <code>true</code> when the request has been catched and handled, otherwise <code>false</code>
   */  
  public boolean handle(Request request, String root) {
    root = root.replaceAll("/$","");
    int code = HttpURLConnection.HTTP_OK;
    boolean handled = false;
    RootFile res = null;
    try {
      String href = Uri.decode(request.url);
      res = new RootFile(root + href);

      if (res.exists() && !res.isDirectory()) {
        // opened only to be closed again, so no cat is left waiting on a full pipe
        res.getInputStream().close();
        String mime = Util.getResourceContentType(res);
        long length;
        
        
        request.addHeader("Last-Modified", Util.getResourceModificationDate(res));
        request.addHeader("Content-Type", Util.getResourceContentType(res));
        request.addHeader("Accept-Ranges", "bytes");
        
        
        long startByte;
        long endByte;
        
        // check for request header "range"
        if (request.getRequestHeader("Range") != null) {
          String rangeHeader = request.getRequestHeader("Range");
          // delimiters "-"/"="; "bytes=100-" runs to the end of the file, "bytes=-100" is the
          // last 100 bytes, and an end beyond the file stops at its last byte
          String[] vals = rangeHeader.split("-|=", -1);
          if (vals[0].equals("bytes")) {
            startByte = vals[1].length() == 0 ? Math.max(0, res.length() - Long.parseLong(vals[2])) : Long.parseLong(vals[1]);
            endByte = vals[1].length() == 0 || vals[2].length() == 0 ? res.length() - 1 : Math.min(Long.parseLong(vals[2]), res.length() - 1);
            length = endByte - startByte + 1;
            code = HttpURLConnection.HTTP_PARTIAL;
            
            request.addHeader("Content-Range", "bytes " + startByte + "-" + endByte + "/" + res.length());
          } else {
            // delimiter "=" only
            length = res.length();
            startByte = 0;
            endByte = length -1;
          }
        } else {
          length = res.length();
          startByte = 0;
          endByte = length -1;
        }
        
        request.sendHeaders(code, mime, (int) length);
        
        InputStream sourceStream = res.getInputStream();
        // move to the first requested byte
        long toSkip = startByte;
        while (toSkip > 0) {
          long skipped = sourceStream.skip(toSkip);
          if (skipped <= 0) {
            break;
          }
          toSkip -= skipped;
        }
        ReadableByteChannel sourceChannel = Channels.newChannel(sourceStream);
        WritableByteChannel targetChannel = Channels.newChannel(request.out);

        int buffsize = 32768;
        long position = startByte;
        ByteBuffer buf =  ByteBuffer.allocate(buffsize);
        while (position <= endByte) {
          if ((endByte - position) < buffsize) {
            buf =  ByteBuffer.allocate((int)(endByte - position + 1));
          }
          
          int count = sourceChannel.read(buf);

          if (count == -1) {
            break;
          }

          position += count;
          buf.flip();
          targetChannel.write(buf);
          buf.clear();
        }

        sourceChannel.close();
        WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, code, "OK");
        handled = true;
      }
      else if (res.exists() && res.isDirectory()) {
        // construct the html layout with links of folders/files found in the target folder
        String listing = "<html><head><title>Directory Listing: " + TextUtils.htmlEncode(res.getName()) + "</title></head><body>";
        listing += "<h1>Directory Listing</h1>";
        RootFile[] list = res.listFiles();
        // null for an empty directory
        if (list == null) list = new RootFile[0];
        Arrays.sort(list);
        if (res.getParentFile() != null && !res.getAbsolutePath().equals(new File(root).getAbsolutePath())) {
          listing += "<a href=\"..\"><b>parent directory</b></a><br>";
        }
        for (RootFile file : list) {
          // directories
          if (file.isDirectory()) {
            listing += "<a href=\""+ Util.getHref(request, file, root) + "\"><b>" + TextUtils.htmlEncode(file.getName()) + "</b></a><br>";
          }
        }
        listing += "<h2>Files</h2>";
        for (RootFile file : list) {
          // files
          if (!file.isDirectory()) {
            listing += "<a href=\""+ Util.getHref(request, file, root) + "\">" + TextUtils.htmlEncode(file.getName()) + "</a><br>";
          }
        }
        listing += "</body></html>";

        request.sendResponse(listing);
        WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, code, "OK");
        handled = true;
      }
      else {
        // no resource found in destination
        code = HttpURLConnection.HTTP_NOT_FOUND;
        request.sendError(code, "Resource not found");
        WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, code, "Resource not found");
        handled = true;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      code = HttpURLConnection.HTTP_INTERNAL_ERROR;
      request.sendError(code, e.getMessage());
      handled = true;
      WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, false, code, e.getMessage());
    }
    return handled;
  }
}
