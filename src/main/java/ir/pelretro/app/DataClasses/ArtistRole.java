/*
 * Holds the name of a role; PartyRole pairs one with an Artist.
 */
package ir.pelretro.app.DataClasses;

public class ArtistRole {
    public String name;
}
