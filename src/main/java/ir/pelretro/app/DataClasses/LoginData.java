/*
 * Holds a login reply: result, message, error code, and the user's id, email, token, credit and
 * first name.
 */
package ir.pelretro.app.DataClasses;

public class LoginData {
    public String message;
    public boolean result;
    public long id;
    public String email;
    public String token;
    public int credit;
    public long errorCode;
    public String firstName;
}
