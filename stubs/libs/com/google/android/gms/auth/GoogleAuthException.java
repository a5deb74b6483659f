// Stand-in for Google Play services' GoogleAuthException (part of the sign-in service stand-in).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
