/*
 * Holds the membership accounts and the total days remaining.
 */
package ir.pelretro.app.DataClasses;

public class MembershipList {
    public int totalDaysRemain;
    public Membership[] accounts;
}
