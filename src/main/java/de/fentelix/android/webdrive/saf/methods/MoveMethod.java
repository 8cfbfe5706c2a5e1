/*
 * Handles a WebDAV MOVE on storage-access-framework files. handle resolves the request path and
 * the Destination header to SafFile objects and picks a status from whether the target exists and
 * from the Overwrite header. It then copies the source and deletes it, using copyDirectory with
 * deleteDirectory for folders and copyFile with SafFile.delete for files. A request body switches
 * the reply from plain text to a multistatus XML document, and every outcome is logged with
 * WebDriveService.addToHistory.
 */
package de.fentelix.android.webdrive.saf.methods;

import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.support.v4.provider.SafFile;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.saf.SafUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import sunlabs.brazil.server.Request;

public class MoveMethod {

	/**
	 * These hold the parsed body and the reply document of the current handle call; they are only
	 * filled when the request has a body.
	 */
	private Namespace ns = null;
	private org.jdom.Document xml = null;
	private Element response = null;
	private org.jdom.Document xmlOut = null;

	public boolean handle(Request request, String root) {

		try {

			// 201 means a new target. It becomes 204 when an existing target is replaced, 412 when
			// replacing is refused, or 409 when the target's parent folder is missing.
			int code = 201;

			String href = Uri.decode(request.url);
			String destination = Uri.decode(request.headers.get("Destination")).replaceAll("^http.{0,1}://.*?(/.*)$", "$1");
			String postData = Util.getPostData(request);

			boolean extendedOutput = postData.length() > 0;

			if(extendedOutput)
			{
				xml = Util.newSAXBuilder().build( new StringReader(postData) );
				Element xmlRoot = xml.getRootElement();
				ns = xmlRoot.getNamespace();
				// A default namespace has an empty prefix, so the first namespace declared in the
				// raw body is used instead; if that lookup fails, the root namespace stays.
				if(ns.getPrefix().equals(""))
				{
					try {
						List<Namespace> nsList = Util.getAllNamespacesfromXml(postData);
						if(nsList.size()>0)
							ns = nsList.get(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			SafFile sourceFile = SafUtil.getSafFileFromPath(href);
			SafFile targetFile = SafUtil.getSafFileFromPath(destination);

			String doOverwrite = request.headers.get("Overwrite");
			// Only "F", in either case, refuses overwriting; a missing header allows it.
			boolean overwrite = doOverwrite == null || !doOverwrite.toUpperCase().equals("F");

			if(targetFile.exists() && overwrite)
				code = 204;
			else if(targetFile.exists())
				code = 412;

			// A missing parent ends the call with 409 before anything is copied, even when 412 was
			// already chosen.
			if(!targetFile.getParentFile().exists()) {
				code = 409;
				request.sendError(code, "Non existing collection");
				WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), targetFile, false, code, "Non existing collection");
				return true;
			}


			if(extendedOutput) {
				this.xmlOut = new org.jdom.Document(
						new Element("multistatus", ns),
						xml.getDocType()
				);

				this.response = new Element("response", ns);
				this.xmlOut.getRootElement().addContent(response);
			}

			if(!sourceFile.exists() || code == 412) {
				if(sourceFile.isDirectory() && extendedOutput) {
					this.response.addContent(
							new Element("href", ns)
									.setText(request.headers.get("Destination"))
					);
					this.response.addContent(
							new Element("status", ns)
									.setText("HTTP/1.1 412 Precondition Failed")
					);
					Util.writeToStream(request, this.xmlOut, code);
					WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), sourceFile, false, 412, "Precondigion Failed");

				} else {
					// A missing source is not found, whatever the destination
					request.sendError(sourceFile.exists() ? code : 404, "Resource could not moved");
				}

				return true;
			}

			if(sourceFile.isDirectory() && extendedOutput) {

				// The source is removed only after the copy returns, so a copy that throws leaves
				// the source in place.
				if(sourceFile.isDirectory() && (!targetFile.exists() || targetFile.isDirectory())) {
					copyDirectory(sourceFile, targetFile);
					deleteDirectory(sourceFile);
				} else {
					copyFile(sourceFile, targetFile);
					sourceFile.delete();
				}

				this.response.addContent(
						new Element("href", ns)
								.setText(request.headers.get("Destination"))
				);
				this.response.addContent(
						new Element("status", ns)
								.setText("HTTP/1.1 200 OK")
				);

				// The body is sent with the HTTP code chosen earlier (201 or 204), while the inner
				// status reads 200 OK.
				Util.writeToStream(request, this.xmlOut, code);
				WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), sourceFile, true, 200, "Resource moved to " + targetFile.getPath(), targetFile);
			}
			else {
				if(sourceFile.isDirectory() && (!targetFile.exists() || targetFile.isDirectory())) {
					copyDirectory(sourceFile, targetFile);
					deleteDirectory(sourceFile);
				} else {
					copyFile(sourceFile, targetFile);
					sourceFile.delete();
				}

				request.sendResponse("Resource moved", "text/plain", code);
				WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), sourceFile, true, code, "Resource moved to " + targetFile.getPath(), targetFile);
			}

		} catch(Exception e) {
			// Any failure, including a malformed XML body, is answered with 500 and logged against
			// the request path.
			e.printStackTrace();
			request.sendError(500, e.getMessage());
			WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), SafUtil.getSafFileFromPath(Uri.decode(request.url)), false, 500, e.getMessage());
			return true;
		}

		return true;
	}

	/**
	 * Copies in 1024-byte blocks. A missing target is first created under its parent, and that new
	 * handle replaces out. Both streams are closed in finally, whether the copy finishes or
	 * throws.
	 */
	public void copyFile(SafFile in, SafFile out) throws Exception {
		InputStream fis;
		OutputStream fos;

		fis  = in.getInputStream();
		fos = null;

		try {
			if(!out.exists())
				out = out.getParentFile().createFile(out.getName());

			fos = out.getOutputStream();
			byte[] buf = new byte[1024];
			int i = 0;
			while((i = fis.read(buf)) != -1) {
				fos.write(buf, 0, i);
			}
		} catch(Exception e) {
			throw e;
		} finally {
			if (fis != null) fis.close();
			if (fos != null) fos.close();
		}
	}

	/**
	 * A missing directory target is created under its parent. Each child is then copied
	 * recursively into an entry made with createFile from the child's type and name, and a
	 * non-directory falls through to copyFile.
	 */
	public void copyDirectory(SafFile sourceLocation , SafFile targetLocation)
			throws Exception {

		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.getParentFile().createDirectory(targetLocation.getName());
			}

			SafFile[] children = sourceLocation.listFiles();
			for (int i=0; i<children.length; i++) {
				copyDirectory(children[i], targetLocation.createFile(children[i].getType(), children[i].getName()));
			}
		} else {
			copyFile(sourceLocation, targetLocation);
		}
	}

	/**
	 * Deletes depth-first so each folder is empty before its own delete. The result only tells
	 * whether the top-level path was deleted; failures on children are not reported.
	 */
	private boolean deleteDirectory(DocumentFile path) {
		if( path.exists() ) {
			DocumentFile[] files = path.listFiles();
			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					deleteDirectory(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}
		return( path.delete() );
	}

}
