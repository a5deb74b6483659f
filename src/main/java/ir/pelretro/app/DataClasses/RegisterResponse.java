/*
 * Holds a registration reply: success flag, identifier, error code and message.
 */
package ir.pelretro.app.DataClasses;

public class RegisterResponse {
    public boolean success;
    public long identifier;
    public int errorCode;
    public String message;
}
