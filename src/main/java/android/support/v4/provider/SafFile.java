/*
 * Wraps a Storage Access Framework tree document so callers can address it either by URI or by a
 * slash-separated path. Paths and URIs are converted in both directions by adding or removing the
 * tree's base URI from prepareTreeUri, so getPath, getParentFile and the path constructor all rely
 * on that prefix. Streams come from the context's ContentResolver, and the create methods pass
 * this document's URI to DocumentsContractApi21.
 */
package android.support.v4.provider;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public class SafFile extends TreeDocumentFile {
	private Context context;
    private DocumentFile parent;

	/**
	 * The URI is built from path relative to the parent's tree base; for example, "/a/b/" becomes
	 * the base URI followed by "a%2Fb".
	 */
	public SafFile(DocumentFile parent, Context context, String path) {
		super(parent, context, pathToUri(parent, path));
		this.context = context;
        this.parent = parent;
	}
	
	public SafFile(DocumentFile parent, Context context, Uri uri) {
		super(parent, context, uri);
		this.context = context;
        this.parent = parent;
	}
	
    /**
     * When the provider reports no display name, the last segment of getPath is used instead.
     */
    public String getName() {
        String name = super.getName();
        if(name == null) {
            name =  new File(getPath()).getName();
        }
        return name;
    }

	public SafFile getParentFile() {
		// At the tree root getPath gives "/", whose File parent is null, so null is returned. For
		// "/a" the parent "/" maps back to the bare base URI.
		String path = new File(getPath()).getParent();
		return path != null ? new SafFile(parent, context, path) : null;
	}
	
    public SafFile createDirectory(String displayName) {
    	Uri result = DocumentsContractApi21.createDirectory(context, getUri(), displayName);
        return result != null ? new SafFile(this, context, result) : null;
    }
    
    public SafFile createFile(String displayName) {
    	return createFile("application/octet-stream", displayName);
    }

    public SafFile createFile(String mimeType, String displayName) {
		// If a child with the same display name already exists, it is wrapped and returned rather
		// than creating a second document.
		DocumentFile sf = findFile(displayName);
    	SafFile file;
		if(sf != null) {
			file = new SafFile(this, context, sf.getUri());
		} else {
			Uri result = DocumentsContractApi21.createFile(context, getUri(), mimeType, displayName);
			file = result != null ? new SafFile(this, context, result) : null;
		}
		return file;
    }
    
    @Override
    public SafFile[] listFiles() {
    	DocumentFile dfs[] = super.listFiles();
    	SafFile safs[] = new SafFile[dfs.length];
    	for(int i=0; i< dfs.length; i++) {
    		safs[i] = new SafFile(parent, context, dfs[i].getUri());
    	}
    	return safs;
    }
    
    public InputStream getInputStream() throws FileNotFoundException {
    	return context.getContentResolver().openInputStream(getUri());
    }
    
    /**
     * Opened with "wt": plain "w" leaves the old bytes beyond the new end of a shorter file.
     */
    public OutputStream getOutputStream() throws FileNotFoundException {
    	return context.getContentResolver().openOutputStream(getUri(), "wt");
    }
    
	public String getPath() {
		Uri baseUri = DocumentsContractApi21.prepareTreeUri(getUri());
		// Both URIs are decoded before the base length is cut off, so the remainder is the
		// relative path with plain "/" separators.
		String path = Uri.decode(getUri().toString()).substring(Uri.decode(baseUri.toString()).length());
		return "/"+path;
	}
	
	private static Uri pathToUri(DocumentFile parent, String path) {
		// One leading slash and one trailing slash are stripped so the appended part has no empty
		// ends; Uri.encode then escapes the inner slashes.
		String s = path.replaceAll("^/","").replaceAll("/$", "");
		Uri baseUri= DocumentsContractApi21.prepareTreeUri(parent.getUri());
		return Uri.parse(baseUri.toString()+Uri.encode(s));
	}

		
}
