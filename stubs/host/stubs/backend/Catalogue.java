// Stand-in for the backend's catalogue database: genres, artists, albums, tracks, plans and the latest app version, read from catalogue.json.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Catalogue {
    static final String RESOURCE = "/stubs/backend/catalogue.json", FILE = "stubs/host/stubs/backend/catalogue.json";

    static class Genre {
        String id, name;
        List<Genre> children = new ArrayList<>();
    }

    static class Artist {
        String id, name, bio;
        int likes;
        boolean noImage;
    }

    static class Album {
        String id, name, date;
        List<String> owners = new ArrayList<>(), genres = new ArrayList<>(), tracks = new ArrayList<>();
        boolean featured, free;
        int sales, photos;
    }

    static class Track {
        String id, name, en, album, dur;
        int no, listens, likes;
        List<String> singer = new ArrayList<>(), player = new ArrayList<>(), composer = new ArrayList<>(),
                arranger = new ArrayList<>(), poet = new ArrayList<>();

        int seconds() {
            String[] ms = dur.split(":");
            return Integer.parseInt(ms[0]) * 60 + Integer.parseInt(ms[1]);
        }

        /** The artists a track is shown under: its singers, then its players. */
        List<String> owners() {
            List<String> res = new ArrayList<>(singer);
            for (String p : player)
                if (!res.contains(p)) res.add(p);
            return res;
        }
    }

    static class Plan {
        String id, title;
        int price, days;
    }

    static class User {
        String email, firstName, password;
    }

    private static class Data {
        List<Genre> genres;
        List<Artist> artists;
        List<Album> albums;
        List<Track> tracks;
        List<Plan> plans;
        JsonObject latestVersion;
        List<User> users;
    }

    final List<Genre> genres;
    final List<Plan> plans;
    final JsonObject latestVersion;
    final List<User> users;
    final Map<String, Artist> artists = new LinkedHashMap<>();
    final Map<String, Album> albums = new LinkedHashMap<>();
    final Map<String, Track> tracks = new LinkedHashMap<>();
    final Map<String, Plan> plansById = new LinkedHashMap<>();

    Catalogue(InputStream in) throws IOException {
        Data d = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        in.close();
        genres = d.genres;
        plans = d.plans;
        latestVersion = d.latestVersion;
        users = d.users;
        for (Artist a : d.artists) artists.put(a.id, a);
        for (Album a : d.albums) albums.put(a.id, a);
        for (Track t : d.tracks) tracks.put(t.id, t);
        for (Plan p : d.plans) plansById.put(p.id, p);
    }

    /** The classpath resource, else the file under the working directory. */
    static Catalogue load() throws IOException {
        InputStream in = Catalogue.class.getResourceAsStream(RESOURCE);
        return new Catalogue(in != null ? in : new FileInputStream(FILE));
    }

    /** A playlist is an album whose tracks belong to other albums. */
    boolean isPlaylist(Album a) {
        for (String t : a.tracks)
            if (!a.id.equals(tracks.get(t).album)) return true;
        return false;
    }

    /** The genre itself and its children; just the id when it is unknown. */
    List<String> genreAndChildren(String id) {
        List<String> res = new ArrayList<>();
        res.add(id);
        for (Genre g : genres)
            if (g.id.equals(id))
                for (Genre c : g.children) res.add(c.id);
        return res;
    }

    /** The top-level genre that holds the given one (itself when it is top-level). */
    String topGenre(String id) {
        for (Genre g : genres)
            for (Genre c : g.children)
                if (c.id.equals(id)) return g.id;
        return id;
    }

    /** Albums that are not playlists, or all of them, optionally of a genre (with its children). */
    List<Album> albums(boolean withPlaylists, String genre) {
        List<String> gs = genre == null || genre.isEmpty() ? null : genreAndChildren(genre);
        List<Album> res = new ArrayList<>();
        for (Album a : albums.values()) {
            if (!withPlaylists && isPlaylist(a)) continue;
            if (gs != null && Collections.disjoint(gs, a.genres)) continue;
            res.add(a);
        }
        return res;
    }

    static final Comparator<Album> NEWEST = new Comparator<Album>() {
        @Override
        public int compare(Album a, Album b) {
            return b.date.compareTo(a.date);
        }
    };

    static final Comparator<Album> BEST_SELLING = new Comparator<Album>() {
        @Override
        public int compare(Album a, Album b) {
            return Integer.compare(b.sales, a.sales);
        }
    };

    /** The tracks of the given albums, album by album in their order. */
    List<Track> tracksOf(List<Album> list) {
        List<Track> res = new ArrayList<>();
        for (Album a : list)
            for (String t : a.tracks) res.add(tracks.get(t));
        return res;
    }

    /** Names that contain the keyword, ignoring case; an empty keyword matches nothing. */
    static boolean matches(String keyword, String... names) {
        if (keyword == null || keyword.trim().isEmpty()) return false;
        String k = keyword.trim().toLowerCase();
        for (String n : names)
            if (n != null && n.toLowerCase().contains(k)) return true;
        return false;
    }
}
