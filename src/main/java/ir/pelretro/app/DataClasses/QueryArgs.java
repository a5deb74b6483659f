/*
 * Bundles content-query arguments and a shuffle flag so a query can be kept until the music
 * service connects.
 */
package ir.pelretro.app.DataClasses;

import android.net.Uri;

public class QueryArgs {
    public Uri uri;
    public String[] projection;
    public String selection;
    public String[] selectionArgs;
    public String sortOrder;
    public boolean shuffle;
}
