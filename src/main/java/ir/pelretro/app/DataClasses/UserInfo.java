/*
 * Holds the user's names, email and remaining headphone days.
 */
package ir.pelretro.app.DataClasses;

public class UserInfo {
    public long totalHeadphoneDaysRemain;
    public String email;
    public String lastName;
    public String firstName;
}
