package ir.pelretro.app.DataClasses;

import android.content.Intent;

import ir.pelretro.app.Constants;
import ir.pelretro.app.R;

/**
 * Album as parsed from a response. owners[0] is the main artist.
 */
public class Album implements MediaMaterial {
    public String id;
    public String name;
    public Artist[] owners;
    public Genre[] genres;
    public String[] images;
    public String primaryImage;

    @Override
    public String getImageUrl() {
        return primaryImage;
    }

    @Override
    public String getTitle() {
        return name;
    }

    /**
     * The first owner's name, or "" when the album has no owners.
     */
    @Override
    public String getSubTitle() {
        return owners != null && owners.length > 0 ? owners[0].artisticName : "";
    }

    /**
     * Opens the album details, the same event other screens send for an album.
     */
    @Override
    public Intent getContentIntent() {
        Intent i = new Intent("uiEvent");
        i.putExtra("event", Constants.EVENT_OPEN_FRAGMENT);
        i.putExtra("fragment", Constants.FRAGMENT_ALBUM_DETAILS);
        i.putExtra("id", id);
        return i;
    }

    @Override
    public int getDefaultDrawable() {
        return R.drawable.default_cover;
    }
}
