/*
 * Manages Storage Access Framework access to a document tree: persisting the grant from a picker
 * result, releasing every persisted grant, and returning the first persisted tree URI.
 * getSafFileFromPath builds a SafFile for a path under that tree, using the running service's
 * application context. It therefore needs persistPermissions to have run first.
 */
package de.fentelix.android.webdrive.saf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.support.v4.provider.SafFile;

import de.fentelix.android.webdrive.WebDriveService;

import java.util.Iterator;
import java.util.List;

public class SafUtil {

    private SafUtil() { }

    public static SafFile getSafFileFromPath(String path) {
        return new SafFile(DocumentFile.fromTreeUri(getContext(), getTreeUri(getContext())), getContext(), path);
    }

    public static void persistPermissions(Context context, Intent resultData) {
        // The picker result's data is the tree URI the user chose.
        Uri treeUri = resultData.getData();

        ContentResolver resolver = context.getContentResolver();

        // Persist read and write access across restarts
        resolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * Releases read and write access for every persisted grant, so getTreeUri returns null
     * afterwards.
     */
    public static void deletePermissions(Context context) {
        ContentResolver resolver = context.getContentResolver();

        List<UriPermission> perms = resolver.getPersistedUriPermissions();
        for (UriPermission perm : perms) {
            resolver.releasePersistableUriPermission(perm.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * Returns the first persisted grant in list order, or null when there is none; any further
     * grants are ignored.
     */
    public static Uri getTreeUri(Context context) {
        ContentResolver resolver = context.getContentResolver();

        List<UriPermission> perms = resolver.getPersistedUriPermissions();
        Uri uri = null;

        Iterator<UriPermission> iterator = perms.iterator();
        if (iterator.hasNext()) {
            UriPermission perm = iterator.next();
            uri = perm.getUri();
        }

        return uri;
    }

    /**
     * Requires WebDriveService.getService() to return the running service instance.
     */
    private static Context getContext() {
        return WebDriveService.getService().getApplicationContext();
    }
}
