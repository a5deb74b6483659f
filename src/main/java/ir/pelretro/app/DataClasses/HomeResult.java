/*
 * Holds the home lists; getMediaMaterials joins the first 2*capacity entries of listened,
 * bestSellAlbums and lastPlaylists, in that order.
 */
package ir.pelretro.app.DataClasses;

import java.util.ArrayList;
import java.util.Arrays;

public class HomeResult {
    Track[] latestTracks;
    Album[] featuredAlbums;
    Track[] listened;
    Album[] bestSellAlbums;
    public Album[] lastPlaylists;

    public ArrayList<MediaMaterial> getMediaMaterials(int capacity) {
        ArrayList<MediaMaterial> res = new ArrayList<>();
        // Each array must be non-null with at least capacity*2 entries, or asList or subList
        // throws; capacity 3 needs 6.
        res.addAll(Arrays.asList(listened).subList(0, capacity * 2));
        res.addAll(Arrays.asList(bestSellAlbums).subList(0, capacity * 2));
        res.addAll(Arrays.asList(lastPlaylists).subList(0, capacity * 2));
        return res;
    }

    public Track[] getGridTracks() {
        return latestTracks;
    }

    public int getCapacity(){
       // Half the featured albums, rounded down, or 0 when absent; 7 albums give 3.
       return (featuredAlbums!=null)?featuredAlbums.length/2:0;
    }
}
