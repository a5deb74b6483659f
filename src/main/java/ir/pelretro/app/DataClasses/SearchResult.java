/*
 * Holds search hits and flattens them into one list: artists, then albums, then tracks.
 * getCountArray gives the matching section sizes, with 0 for a missing array, so the two stay
 * aligned.
 */
package ir.pelretro.app.DataClasses;

import java.util.ArrayList;
import java.util.Arrays;

public class SearchResult {
    Artist[] artists;
    Album[] albums;
    Track[] tracks;

    public ArrayList<MediaMaterial> getMediaMaterials() {
        ArrayList<MediaMaterial> res = new ArrayList<>();
        if (artists != null) res.addAll(Arrays.asList(artists));
        if (albums != null) res.addAll(Arrays.asList(albums));
        if (tracks != null) res.addAll(Arrays.asList(tracks));
        return res;
    }

    public int[] getCountArray() {
        // Example: 2 artists, null albums and 5 tracks give {2, 0, 5} and seven materials.
        int[] res = new int[3];
        res[0] = (artists == null) ? 0 : artists.length;
        res[1] = (albums == null) ? 0 : albums.length;
        res[2] = (tracks == null) ? 0 : tracks.length;
        return res;
    }
}
