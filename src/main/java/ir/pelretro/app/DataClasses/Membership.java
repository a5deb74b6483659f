/*
 * Holds a membership plan's id, name, picture, final price and period.
 */
package ir.pelretro.app.DataClasses;

public class Membership {
    public String name;
    public String picture;
    public int finalPrice;
    public String id;
    public int period;
}
