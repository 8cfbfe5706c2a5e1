/*
 * Answers a WebDAV PROPFIND with a 207 multistatus document describing a file or folder. handle
 * reads the Depth header (0 when missing) and the requested property names, falling back to
 * DEFAULT_PROPS. It then walks a folder with walkFilesystem or describes a single file, and
 * resourceToXml adds one response element per resource. A missing resource gets 404 and a failed
 * write gets 500; each outcome is logged through WebDriveService.addToHistory.
 */
package de.fentelix.android.webdrive.saf.methods;

import android.net.Uri;
import android.support.v4.provider.SafFile;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.saf.SafUtil;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.CDATA;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import sunlabs.brazil.server.Request;

public class PropFindMethod {

  /**
   * handle sets this first, and resourceToXml reads it to build each href, so handle must run
   * before the helpers.
   */
  private Request request;

  /**
   * These are reported when the request has no body, or when its body has no prop element.
   */
  private static String[] DEFAULT_PROPS = {
    "resourcetype",
    "displayname",
    "iscollection",
    "getcontentlength",
    "getcontenttype",
    "getetag",
    "getlastmodified",
    "creationdate"
  };

  public boolean handle( Request request, String documentRoot ) {
    this.request = request;

    try{
      int code = 207;

      String href  = Uri.decode( request.url );

      // "infinity" lists the whole tree
      int depth = request.headers.get("depth") == null ? 0
        : request.headers.get("depth").equalsIgnoreCase("infinity") ? Integer.MAX_VALUE : Integer.parseInt(request.headers.get("depth"));

      List<String> props = new ArrayList<String>();
      Namespace ns = null;
      DocType docType = null;

      String propFindXml = Util.getPostData( request );

      // The body is parsed only when Content-Length is above zero; without one, the reply uses the
      // DAV: namespace with prefix D.
      int contentLength = request.headers.get("Content-Length") != null ? Integer.parseInt(request.headers.get("Content-Length")) : 0;

      if ( contentLength > 0) {
        Document xml  = Util.newSAXBuilder().build( new StringReader( propFindXml ) );
        Element xmlRoot = xml.getRootElement();
        ns = xmlRoot.getNamespace();
        docType = xml.getDocType();

        try{
          // A body with no prop child, such as an allprop request, makes getChild return null, and
          // the exception this raises selects the default properties.
          List<Element> propsEl = xmlRoot.getChild("prop", ns).getChildren();
          for( Element el : propsEl ) {
            props.add(el.getName());
          }
        }
        catch( Exception e ) {
          for( String defProp : DEFAULT_PROPS )
            props.add( defProp );
        }
      }
      else {
        ns = Namespace.getNamespace("D", "DAV:");
        for( String defProp : DEFAULT_PROPS )
          props.add( defProp );
      }
      // An unprefixed default namespace is replaced by the first namespace declared in the raw
      // body, when one is found.
      if( ns.getPrefix().equals("") ) {
        try {
          List<Namespace> nsList = Util.getAllNamespacesfromXml( propFindXml );
          if( nsList.size() > 0 )
            ns = nsList.get(0);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      Document xmlOut = new Document(
        new Element("multistatus", ns),
        docType
      );

      // Doubled slashes are collapsed before the lookup, so "/docs//a" becomes "/docs/a".
      final SafFile resource   = SafUtil.getSafFileFromPath( href.replaceAll("//", "/") );

      // A folder is walked even at depth 0, which then yields only the folder's own entry.
      if( resource.isDirectory() )
        walkFilesystem( resource, props, xmlOut.getRootElement(), depth, 0 );
      else if( resource.exists() ) {
        resourceToXml( resource, xmlOut.getRootElement(), props );
      }
      else {
        request.sendError( 404, "Not Found" );
        WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), resource, false, 404, "Not Found");
        return true;
      }

      if( !Util.writeToStream( request, xmlOut, code ) ) {
        request.sendError( 500, "Internal server error" );
        WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), resource, false, 500, "Internal server error");
      }
      else {
        WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), resource, true, code, "OK");
      }
    }
    catch( Exception e ) {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * Emits root first, then stops at depth 0 or once the incremented level passes maxDepth. With
   * Depth 1, the children are emitted at level 1, and a child folder's recursion returns right
   * after its own entry because level 2 exceeds 1. Files are emitted directly, without recursing.
   */
  private void walkFilesystem( SafFile root, List<String> props, Element xmlRoot, int maxDepth, int depth) throws URISyntaxException, UnsupportedEncodingException {

    resourceToXml( root, xmlRoot, props );

    if(maxDepth == 0 || ++depth > maxDepth || !root.exists())
      return;

    SafFile[] children = root.listFiles();
    // A null from listFiles is treated as having no children.
    if( children == null )
      return;

    for( SafFile child : children ) {
      if(child.isDirectory()) {
        walkFilesystem( child, props, xmlRoot, maxDepth, depth );
      } else {
        resourceToXml( child, xmlRoot, props );
      }
    }
  }

  /**
   * Sorts each requested name into a found list, with a value from the resource, or a not-found
   * list, where it is echoed empty. The 200 propstat is always added, even when empty; the 404
   * propstat is added only when an unknown name was asked for.
   */
  private void resourceToXml( SafFile res, Element xmlRoot, List<String> props ) throws URISyntaxException, UnsupportedEncodingException {
    Namespace ns = xmlRoot.getNamespace();

    Element propFound = new Element("prop", ns);
    Element propNotFound = new Element("prop", ns);

    for( String p : props ) {
      boolean found = true;
      Element el = new Element( p, ns );

      if( p.equals("resourcetype") ) {
        // A file keeps an empty resourcetype element.
        if(res.isDirectory())
          el.addContent( new Element("collection", ns) );
      }
      else if( p.equals("displayname") ) {
        // CDATA keeps names that contain markup characters from being read as XML.
        el = new Element( p, ns ).addContent( new CDATA( res.getName() ) );
      }
      else if( p.equals("creationdate") ) {
        el.setText( Util.getResourceCreationDate( res ) );
      }
      else if( p.equals("getlastmodified") ) {
        el.setText( Util.getResourceModificationDate( res ) );
      }
      else if( p.equals("getcontentlength") ) {
        el.setText( Long.toString( res.length() ) );
      }
      else if( p.equals("getcontenttype") ) {
        el.setText( res.getType() );
      }
      else if( p.equals("getetag") ) {
        el.setText( Util.getResourceEtag( res ) );
      }
      else if( p.equals("iscollection") ) {
        el.setText( res.isDirectory() ? "1" : "0" );
      }
      else
        found = false;

      if(found)
        propFound.addContent(el);
      else
        propNotFound.addContent( new Element(p, ns) );

    }

    Element response = new Element("response", ns);
    String href = Util.getHref( request, res );
    response.addContent(
      new Element("href", ns)
        .setText( href )
    );
    Element propstatFound = new Element("propstat", ns);
    propstatFound.addContent(propFound);
    propstatFound.addContent(
      new Element("status", ns)
        .setText("HTTP/1.1 200 OK")
    );
    response.addContent(propstatFound);

    if(propNotFound.getChildren().size() > 0) {
      Element propstatNotFound = new Element("propstat", ns);
      propstatNotFound.addContent(propNotFound);
      propstatNotFound.addContent(
        new Element("status", ns)
          .setText("HTTP/1.1 404 Not Found")
      );
      response.addContent(propstatNotFound);
    }

    xmlRoot.addContent(response);
  }
}
