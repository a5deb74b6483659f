/*
 * Represents a track with its stream paths, counts and owners, and adapts it to MediaMaterial for
 * list display. Identity is by id alone: equals and hashCode both use it, so id must be set before
 * a track is compared or put in a hash.
 */
package ir.pelretro.app.DataClasses;

import android.content.Intent;

import ir.pelretro.app.R;

public class Track implements MediaMaterial{
    public String id;
    public String name;
    public String englishName;
    public int durationMinutes;
    public int durationSeconds;
    public Album album;
    public String primaryImage;
    public String previewHttpPath;
    public String l64HttpPath;
    public String lqHttpPath;
    public String hqHttpPath;
    public int likes;
    public int listens;
    public int trackNumber;
    public Artist[] owners;

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getImageUrl() {
        // Gives the track's own image, but only when the track has an album; with no album the
        // result is null.
        return album!=null ? primaryImage : null;
    }

    @Override
    public Intent getContentIntent() {
        // Every track gives the same intent, action playerEvent with message playbackToggle, which
        // carries no track id.
        Intent playIntent = new Intent("playerEvent");
        playIntent.putExtra("message", "playbackToggle");
        return playIntent;
    }

    @Override
    public String getSubTitle() {
        return album!=null ? album.getSubTitle() : null;
    }

    @Override
    public int getDefaultDrawable() {
        return R.drawable.default_cover;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Track){
            Track track=(Track)obj;
            return this.id.equals(track.id);
        }
        // Objects that are not tracks fall back to identity equality.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
