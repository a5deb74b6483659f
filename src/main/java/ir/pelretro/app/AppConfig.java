/*
 * Holds app-wide settings and flags as mutable static fields, caches one default cover bitmap, and
 * applies saved login credentials as network headers. loadConfig must run before
 * applyLoginHeaders, because it stores the application context and the default SharedPreferences
 * that the header code reads. If a login token is already saved, loadConfig adds both headers and
 * sets loggedIn. The cover is decoded on first request and shared by every caller until
 * clearAssets recycles it.
 */
package ir.pelretro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import ir.sollero.NetMan.NetMan;

public class AppConfig {

    public static final int requiredTutVersion = 1;
    public static boolean firstPlayback = true;
    public static boolean moreButtons = true;
    public static boolean luckyNotice = true;
    public static boolean firstPremiumNotice = true;
    public static boolean firstDownloadCompleted = true;
    public static boolean firstNotThird = true;
    public static boolean loggedIn = false;
    public static boolean depricated = false;

    public static boolean qualitiesSet = false;
    public static String playQuality = "128";
    public static String downloadQuality = "64";

    public static boolean isShowingDialog = false;

    public static boolean isPremiumUSer = true;

    /**
     * One shared bitmap; null means it is not decoded yet or was released by clearAssets.
     */
    private static Bitmap defaultCover;
    public static SharedPreferences  prefs;

    private static Context mContext;


    public static Bitmap getDefaultCover(Resources r){
        if(defaultCover == null) {
            try {
                defaultCover = BitmapFactory.decodeResource(r, R.drawable.default_cover_high);
            }
            catch (OutOfMemoryError e){
                // fall back to the smaller cover when memory is short
                defaultCover = BitmapFactory.decodeResource(r, R.drawable.default_cover);
            }
        }
        return defaultCover;
    }

    /**
     * After recycling, any caller still holding the old bitmap must not draw it; the next
     * getDefaultCover call decodes a fresh one.
     */
    public static void clearAssets(){
        if(defaultCover != null && !defaultCover.isRecycled())
            defaultCover.recycle();
        defaultCover = null;
    }

    public static void loadConfig(Context context){
        // The application context is kept rather than the caller's, so this static field does not
        // retain a short-lived component.
        mContext = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        String token = prefs.getString("loginToken", null);
        if(token != null){
            applyLoginHeaders(mContext);
            loggedIn = true;
        }
    }

    /**
     * Reads the static prefs field, so calling this before loadConfig throws a
     * NullPointerException.
     */
    public static void applyLoginHeaders(Context context){
        NetMan.with(context).addDefaultHeader("X-BT-EMAIL", prefs.getString("loginEmail", null));
        NetMan.with(context).addDefaultHeader("X-BT-TOKEN", prefs.getString("loginToken", null));
    }
}
