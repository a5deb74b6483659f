/*
 * Common face of tracks, albums and artists in lists: image, titles, default drawable and an
 * intent.
 */
package ir.pelretro.app.DataClasses;

import android.content.Intent;

public interface MediaMaterial {
    String getImageUrl();
    String getTitle();
    String getSubTitle();
    Intent getContentIntent();
    int getDefaultDrawable();
}
