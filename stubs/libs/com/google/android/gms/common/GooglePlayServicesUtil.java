// Stand-in for Google Play services' availability check (part of the sign-in service stand-in).
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    /** What the check answers; a test sets e.g. ConnectionResult.SERVICE_MISSING. */
    public static int availability = ConnectionResult.SUCCESS;

    public static int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }
}
