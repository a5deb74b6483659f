/*
 * Holds a success flag and an error code from a service reply.
 */
package ir.pelretro.app.DataClasses;

public class Success {
    public boolean success;
    public int errorCode;
}
