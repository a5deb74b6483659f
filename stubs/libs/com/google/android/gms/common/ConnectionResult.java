// Stand-in for Google Play services' ConnectionResult (part of the sign-in service stand-in).
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The intent that lets the user fix the failure, or null when nothing can fix it. */
    public PendingIntent getResolution() {
        return resolution;
    }
}
