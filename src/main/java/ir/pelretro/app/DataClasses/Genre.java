/*
 * Holds a genre's string id and its name.
 */
package ir.pelretro.app.DataClasses;

public class Genre {
    public String id;
    public String name;
}
