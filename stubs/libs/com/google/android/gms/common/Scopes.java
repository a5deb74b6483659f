// Stand-in for Google Play services' OAuth scope names (part of the sign-in service stand-in).
package com.google.android.gms.common;

public final class Scopes {

    public static final String EMAIL = "email";

    private Scopes() {
    }
}
