/*
 * Holds one artist's fields as parsed from a response and serves them through MediaMaterial, so a
 * shared list can show the artist's name and image and open the artist page with a uiEvent
 * broadcast intent.
 */
package ir.pelretro.app.DataClasses;

import android.content.Intent;

import ir.pelretro.app.Constants;
import ir.pelretro.app.R;

/**
 * Artist as parsed from a response.
 */
public class Artist implements MediaMaterial {
    public String id;
    public String artisticName;
    public String artistImage;
    public String biography;
    public int likeCount;

    @Override
    public String getImageUrl() {
        return artistImage;
    }

    @Override
    public String getTitle() {
        return artisticName;
    }

    @Override
    public String getSubTitle() {
        // Always empty here, unlike Album, whose subtitle is its first owner's name.
        return "";
    }

    /**
     * Opens the artist page; artist ids travel under "artistId".
     */
    @Override
    public Intent getContentIntent() {
        Intent i = new Intent("uiEvent");
        i.putExtra("event", Constants.EVENT_OPEN_FRAGMENT);
        i.putExtra("fragment", Constants.FRAGMENT_ARTIST);
        i.putExtra("artistId", id);
        return i;
    }

    @Override
    public int getDefaultDrawable() {
        // Shown when there is no artist image, in place of the album cover used by Album.
        return R.drawable.default_user;
    }
}
