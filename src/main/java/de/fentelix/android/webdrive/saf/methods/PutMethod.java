/*
 * Stores the body of a WebDAV PUT in the file at the request path, creating the file under its
 * parent when missing, and answers 201. A plain body is copied from the buffered request.postData
 * through NIO channels, while a chunked body is decoded from the raw request stream. Any exception
 * closes the output and answers 409, and each outcome is logged with WebDriveService.addToHistory.
 */
package de.fentelix.android.webdrive.saf.methods;

import android.net.Uri;
import android.support.v4.provider.SafFile;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.saf.SafUtil;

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

  public boolean handle( Request request, String documentRoot) {

    int code = 201;
    int code_error = 409;
    SafFile resource = null;
    OutputStream fos = null;

    try {

      String href  = Uri.decode(request.url);
      resource = SafUtil.getSafFileFromPath(href);

      if(!resource.exists()) {
        resource = resource.getParentFile().createFile( resource.getName() );
      }

      fos = resource.getOutputStream();

      String transferEncoding = request.headers.get("Transfer-Encoding");

      if( transferEncoding == null || !transferEncoding.toLowerCase().equals("chunked") ) {
        // A missing Content-Length counts as zero, so the loop is skipped and nothing is written
        // to the file.
        long contentLength = request.headers.get("Content-Length") != null ? Long.parseLong(request.headers.get("Content-Length")) : 0;
        request.log(5, NAME, "Content-Length: "+request.headers.get("Content-Length") );

        ReadableByteChannel sourceChannel = Channels.newChannel(new ByteArrayInputStream(request.postData));
        WritableByteChannel targetChannel = Channels.newChannel( fos );
        final int buffsize = 32 * 1024; // 32K buffer
        long position = 0;
        long rangeEnd = contentLength;
        ByteBuffer buf = ByteBuffer.allocate(buffsize);

        while( position < rangeEnd ) {
          // The last read uses a buffer sized to the remainder plus one. For Content-Length 40000,
          // one 32768-byte read leaves 7232, so a 7233-byte buffer takes the final 7232 bytes and
          // position reaches 40000.
          if(rangeEnd-position < buffsize)
            buf = ByteBuffer.allocate((int)(rangeEnd-position+1));
          int count = sourceChannel.read( buf );
          if( count == -1 ) break;
          position += count;
          ((Buffer) buf).flip(); // Not forget this!!
          // The flip above limits the write to the bytes just read, and clear empties the buffer
          // for the next read.
          targetChannel.write( buf );
          ((Buffer) buf).clear();
        }
        // Closing the channel also closes fos.
        targetChannel.close();
        request.sendResponse( "File saved", "text/plain", code );
        WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), resource, true, code, "File saved");
        return true;
      }

      if(transferEncoding != null && transferEncoding.toLowerCase().equals("chunked")) {
        request.log( 5,NAME, "Transfer-Encoding: chunked" );
        // ChunkedInputStream strips the chunk-size framing, so only payload bytes reach the file.
        ChunkedInputStream cis = new ChunkedInputStream(RequestStream.of(request));
        byte[] buf  = new byte[BUFSIZE];
        int        read;

        while( (read = cis.read( buf )) != -1 ) {
          fos.write( buf, 0, read );
        }
        fos.close();
        cis.close();
        request.sendResponse( "File saved", "text/plain", code );
        WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), resource, true, code, "File saved");
        return true;
      }

      request.sendError( code_error, "Unable to save file!");
      WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), resource, false, code_error, "Unable to save file!");

    } catch( Exception e ) {
      e.printStackTrace();
      try {
        if (fos != null) fos.close();
      } catch (java.io.IOException ignored) {
      }
      request.sendError( code_error, "Unable to save file!");
      WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), resource, false, code_error, "Unable to save file!");
    }

    return true;
  }

}
