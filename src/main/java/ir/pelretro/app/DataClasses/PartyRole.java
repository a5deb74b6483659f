/*
 * Pairs an artist with the role that artist has.
 */
package ir.pelretro.app.DataClasses;

public class PartyRole {
    public ArtistRole artistRole;
    public Artist artist;
}
