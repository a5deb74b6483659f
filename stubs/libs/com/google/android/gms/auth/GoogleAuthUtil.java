// Stand-in for Google Play services' GoogleAuthUtil (a sign-in service): the token names the account it was issued for.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

    /** When set, getToken fails with it, as when the network is down or the user's consent is needed. */
    public static IOException tokenFailure = null;

    /** Answers "gtoken:" + the account name, the form the backend stand-in accepts for that account. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (tokenFailure != null)
            throw tokenFailure;
        return "gtoken:" + accountName;
    }
}
