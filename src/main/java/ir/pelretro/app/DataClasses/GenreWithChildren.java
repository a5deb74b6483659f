/*
 * Pairs a genre, built from the given id and name, with child genres, which stay null until
 * assigned.
 */
package ir.pelretro.app.DataClasses;

public class GenreWithChildren {
    public GenreWithChildren(String id, String name) {
        this.genre=new Genre();
        genre.id=id;
        genre.name=name;
    }

    public Genre genre;
    public Genre[] children;
}
