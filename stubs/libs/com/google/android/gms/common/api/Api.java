// Stand-in for Google Play services' Api descriptor (part of the sign-in service stand-in).
package com.google.android.gms.common.api;

/** Names one API a client asks for; O is the type of its options. */
public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
