/*
 * Answers a WebDAV PROPPATCH with a multistatus reply that reports every named property as 200 OK.
 * handle resolves the path, parses the body and passes it to buildXml, which gathers the property
 * names under set and remove. Only set properties go on to inspectProp, which applies the three
 * Win32 time values through Util; removed names are only listed in the reply.
 */
package de.fentelix.android.webdrive.saf.methods;

import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.support.v4.provider.SafFile;

import de.fentelix.android.webdrive.WebDriveService;
import de.fentelix.android.webdrive.saf.SafUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import sunlabs.brazil.server.Request;

public class PropPatchMethod {

  private static String TIMEOUT		= "Second-604800";
  private static String DEPTH			= "Infinity";

  public boolean handle( Request request, String documentRoot) {
    String path = documentRoot.replaceAll("/$", "");

    int code = 200;
    
    try{

      String href  = Uri.decode(request.url);

      final SafFile res = SafUtil.getSafFileFromPath(href);

      String postData = Util.getPostData(request);
      
      // A null body ends the call with false before any reply is sent.
      if(postData == null) return false;
      
      Document xml  = Util.newSAXBuilder().build( new StringReader( postData ) );
      
      Document xmlOut = buildXml( xml, res, Util.getHref( request, res ) );
      
      Util.writeToStream(request, xmlOut, code );
      WebDriveService.addToHistory(request.method.toUpperCase(), new Date(), res, true, code, "OK");
      
    }
    catch( Exception e ) {
      // Parse and write failures are only printed, and the call returns false.
      e.printStackTrace();
      return false;
    }
    
    return true;
  }
  
  private Document buildXml( Document xml, DocumentFile res, String href ) {
    Element xmlRoot = xml.getRootElement();
    Namespace ns = xmlRoot.getNamespace();
    // without a further namespace on the root the properties take the root's own
    Namespace ans = xmlRoot.getAdditionalNamespaces().isEmpty() ? ns : (Namespace)xmlRoot.getAdditionalNamespaces().get(0);
    DocType docType = xml.getDocType();

    // With an unprefixed root namespace, the namespaces declared in the re-serialized request
    // replace both: the first becomes ns and the second becomes ans.
    if( ns.getPrefix().equals("") ) {
      try {
        List<Namespace> nsList = Util.getAllNamespacesfromXml( Util.prepareXmlOutput( xml ) );
        if( nsList.size() > 0 )
          ns = nsList.get(0);
        if( nsList.size() > 1)
          ans = nsList.get(1);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    Element multistatus = new Element("multistatus", ns);
    Document xmlOut = new Document(
      multistatus,
      docType
    );
    
    // The property elements below are created in ans, so declaring it on the root gives them a
    // shared prefix.
    multistatus.addNamespaceDeclaration( ans );
    
    List<String> props = new ArrayList<String>();
    
    List<Element> propsSet = xmlRoot.getChildren("set", ns);
    List<Element> propsRemove = xmlRoot.getChildren("remove", ns);

    for( Element set: propsSet ) {
      // Visits each prop element under a set block, recording its children's names for the reply
      // and applying them to the resource.
      for( int i=0; i<set.getChildren().size(); i++ ) {
        for( Element el: (List<Element>)((Element)set.getChildren("prop", ns).get(i)).getChildren() ) {
          props.add( el.getName() );
          inspectProp( el, res );
        }
      }
    }

    for( Element remove: propsRemove ) {
      for( int i=0; i<remove.getChildren().size(); i++ ) {
        for( Element el: (List<Element>)((Element)remove.getChildren("prop", ns).get(i)).getChildren() ) {
          props.add( el.getName() );
        }
      }
    }

    Element response = new Element("response", ns);
    
    response.addContent(
      new Element("href", ns)
        .setText( href )
    );
    
    // Each property gets its own propstat with one empty element in ans and a 200 status, in
    // request order; duplicate names are repeated.
    for( String propStr: props ) {
      Element propstat = new Element("propstat", ns);
      Element prop = new Element("prop", ns);
      prop.addContent( new Element(propStr, ans) );
      propstat.addContent(prop);
      propstat.addContent(
        new Element("status", ns )
          .setText("HTTP/1.1 200 OK")
      );
      response.addContent(propstat);
    }
    
    // The response closes with an empty responsedescription that has no namespace.
    response.addContent(
      new Element("responsedescription")
    );
    
    xmlOut.getRootElement().addContent( response);
    return xmlOut;
  }
  
  /**
   * Names other than the three Win32 times are accepted with no effect, and the element text is
   * passed to Util unchanged.
   */
  private void inspectProp( Element el, DocumentFile res ) {
    String name = el.getName();
    if(name.equals("Win32CreationTime"))
        Util.setResourceWin32CreationTime( res, el.getText() );
    else if(name.equals("Win32LastAccessTime"))
      Util.setResourceWin32LastAccessTime( res, el.getText() );
    else if(name.equals("Win32LastModifiedTime"))
      Util.setResourceWin32LastModifiedTime( res, el.getText() );
  }
}
