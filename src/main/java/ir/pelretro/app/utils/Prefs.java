/*
 * Static helpers over SharedPreferences. They store login details under fixed keys, read the
 * account id back as text, and detect the first launch at or above a stored version threshold. The
 * class cannot be instantiated.
 */
package ir.pelretro.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ir.pelretro.app.DataClasses.LoginData;

public final class Prefs {
    private static final String LOGIN_EMAIL = "loginEmail";
    private static final String LOGIN_TOKEN = "loginToken";
    private static final String NAME = "name";
    private static final String ACCOUNT_ID = "accountId";
    private static final String CURRENT_VERSION_CODE = "current_version_code";

    private Prefs() {
        throw new IllegalStateException("Prefs class - instantiation is prohibited.");
    }

    public static void saveLoginData(SharedPreferences sp,LoginData loginData ) {
        // commit writes synchronously and its success result is ignored. A null email, token or
        // name is stored as a null string.
        sp.edit()
                .putString(LOGIN_EMAIL, loginData.email)
                .putString(LOGIN_TOKEN, loginData.token)
                .putString(NAME, loginData.firstName)
                .putLong(ACCOUNT_ID, loginData.id)
                .commit();
    }

    public static String loadAccountId(SharedPreferences sp) {
        // Returns "-1" when no account id has been saved.
        return String.valueOf(sp.getLong(ACCOUNT_ID, -1));
    }
    public static boolean firstTimeOnThisVersion(Context context){
        boolean result=false;
        // A missing value reads as 0, so a fresh install returns true. The value is then stored as
        // 164, so every later call returns false until a lower value is written.
        if (PreferenceManager.getDefaultSharedPreferences(context).getInt(CURRENT_VERSION_CODE,0)<164){
            result = true;
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt(CURRENT_VERSION_CODE,164).commit();
        }
        return result;
    }
}
