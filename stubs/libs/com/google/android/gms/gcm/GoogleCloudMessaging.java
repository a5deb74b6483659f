// Stand-in for Google Cloud Messaging's client (a push service): the app only declares a field of this type.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
}
