/*
 * Defines the app's fixed integer codes for drawer entries, dialogs, fragments, notices, events,
 * content kinds and request codes, plus product identifiers, the server endpoint addresses and a
 * support email. Every endpoint is built by string concatenation from one root address, either
 * directly or through the service base. The URLS_HOME and HOME_TYPES arrays are read together by
 * index.
 */
package ir.pelretro.app;

public class Constants{

    /**
     * Drawer entry ids are listed out of numeric order, but the values 0 to 10 are each used
     * exactly once.
     */
    public static final int DRAWER_HOME = 0, DRAWER_MYMUSIC = 1, DRAWER_SEARCH = 2,
            DRAWER_SETTINGS = 7, DRAWER_BUY = 3, DRAWER_PROFILE = 4,
            DRAWER_LOGIN = 5, DRAWER_REGISTER = 6, DRAWER_CAR_PLAYLIST = 8,
            DRAWER_GENRES=9, DRAWER_PODCASTS = 10;

    public static final int DIALOG_NOTICE = 1, DIALOG_REGISTER = 2,
            DIALOG_LOGIN = 3, DIALOG_BUY = 4, DIALOG_LOGIN_REGISTER = 5;


    /**
     * Fixed purchase and ad-account identifiers, kept as strings.
     */
    public static final String PRODUCT_MONTHLY_SUBSCRIPTION_ID = "10947263", TAPSELL_1_HOUR_ACCOUNT_ID = "YOUR_TAPSELL_ACCOUNT_ID";

    /**
     * Fragment ids cover 1 to 16 with no gaps or repeats, despite the mixed order in the source,
     * so each id selects one screen.
     */
    public static final int FRAGMENT_DOWNLOADS = 1, FRAGMENT_LIST = 2, FRAGMENT_SEARCH = 3,
            FRAGMENT_ALBUM_DETAILS = 4, FRAGMENT_ARTIST = 5, FRAGMENT_HOME = 6, FRAGMENT_MYMUSIC_GRID = 7, FRAGMENT_PREFERENCES = 9,
            FRAGMENT_ABOUT_US = 10, FRAGMENT_ALBUM_PHOTOS = 8, FRAGMENT_MYMUSIC = 12, FRAGMENT_PROFILE = 11, FRAGMENT_TUT = 13,
            FRAGMENT_GENRE = 14, FRAGMENT_GENRE_LIST = 15, FRAGMENT_ALBUMS_OF_GENRE=16;

    /**
     * Notice types are likewise unique and cover 1 to 11.
     */
    public static final int NOTICE_LOGIN=4, NOTICE_MARKET=1, NOTICE_INTENT=6, NOTICE_TRYAGAIN = 3,
            NOTICE_RECOMMEND_UPDATE=9, NOTICE_FORCE_UPDATE = 10, NOTICE_DOWNLOAD = 11, NOTICE_EMAIL = 8,
            NOTICE_RATE = 7, NOTICE_URL = 2, NOTICE_BUY = 5;

    /**
     * Two event channel names; the EVENT_ codes below carry the specific action, numbered 1 to 13
     * without repeats.
     */
    public static final String EVENT_UI = "uiEvent", EVENT_MAIN = "mainEvent";
    public static final int EVENT_PURCHASE_INIT = 1, EVENT_LOGIN_SUCCESS=2, EVENT_GOOGLE_SIGNIN = 3,
        EVENT_DISMISS_DIALOG = 4, EVENT_OPEN_FRAGMENT=5,EVENT_SHOW_DIALOG = 6, EVENT_PURCHASE_TRYAGAIN=7,
        EVENT_PURCHASE_CANCEL=8, EVENT_PURCHASE_RESUME_CHECK=9, EVENT_TOGGLE_MENU = 10, EVENT_UNAUTHORIZED = 11,
        EVENT_LOGOUT = 12, EVENT_PURCHASE_SUCCESSFUL=13;

    /**
     * Content kinds skip 3. The values 6, 7 and 8 used by LIST_OF_PLAYLISTS, NEW_PLAYLIST and
     * QueueList below do not collide with them.
     */
    public static final int CONTENT_ALBUM=0, CONTENT_ARTIST =1, CONTENT_TRACK=2, CONTENT_ARTIST_ALBUMS=4, CONTENT_PLAYLIST = 5;

    public static final int LIST_OF_PLAYLISTS = 6, NEW_PLAYLIST = 7;

    public static final int RC_PLAYER = 0, RC_DOWNLOAD = 1;

    public static final int QueueList = 8;

    /**
     * Server error codes, compared against numbers returned in responses.
     */
    public static final int ERROR_INVALID_EMAIL = 2008, ERROR_EMAIL_EXISTS = 3002, ERROR_UNVERIFIED_USER = 3009;

    public static final String URL_MAIN = "https://api.musicstore.example/";

    /**
     * Built on URL_MAIN directly, not on URL_BASE, so its path starts under a different prefix
     * than the service endpoints.
     */
    public static final String URL_APPLY_TAPSELL_MEMBERSHIP = URL_MAIN+"radiology/membership/apply-free-membership/";

    /**
     * URL_BASE has no trailing slash, so every path added to it starts with "/". For example,
     * URL_SEARCH_TRACK equals URL_MAIN + "service/search/track".
     */
    public static final String URL_BASE = URL_MAIN+"service";
    public static final String URL_SEARCH_OVERALL = URL_BASE + "/search/overall";
    public static final String URL_SEARCH_ARTIST = URL_BASE + "/search/artist";
    public static final String URL_SEARCH_TRACK = URL_BASE + "/search/track";
    public static final String URL_SEARCH_ALBUM = URL_BASE + "/search/album";
    public static final String URL_LIST_TRACKS = URL_BASE + "/album/album-playlist";
    public static final String URL_ARTIST_INFO = URL_BASE + "/artist/info";
    public static final String URL_ALBUM_INFO = URL_BASE + "/album/info";
    public static final String URL_ARTIST_CREATION_BY_ROLE = URL_BASE + "/artist/creations-by-role";
    public static final String URL_FREE_ALBUMS = URL_BASE + "/album/free";
    public static final String URL_LATEST_ALBUMS = URL_BASE + "/album/latest-albums";
    public static final String URL_FEATURED_ALBUMS = URL_BASE + "/album/featured-albums";
    public static final String URL_FREE_TRACKS = URL_BASE + "/track/free";
    public static final String URL_BEST_SELL_TRACKS = URL_BASE + "/track/best-sell";
    public static final String URL_BEST_SELL_ALBUMS = URL_BASE + "/album/best-sell";
    public static final String URL_MOST_LISTENED = URL_BASE + "/track/most-listened";
    public static final String URL_SAME_GENRE_ALBUMS = URL_BASE + "/album/same-genre";
    public static final String URL_SAME_ARTIST_ALBUMS = URL_BASE + "/artist/albums";
    /**
     * This address already contains a query string, so any further parameters must follow "&", not
     * "?".
     */
    public static final String URL_LATEST_PLAYLISTS = URL_BASE + "/artist/albums?artist=6612484";
    public static final String URL_HOME_SERVICE = URL_BASE + "/home/headphone";
    public static final String URL_ARTIST_LIKE = URL_BASE + "/artist/like";
    public static final String URL_TRACK_LIKE = URL_BASE + "/track/like";
    public static final String URL_ARTIST_UNLIKE = URL_BASE + "/artist/unlike";
    public static final String URL_TRACK_UNLIKE = URL_BASE + "/track/unlike";
    public static final String URL_USER_HAS_LIKED_TRACK = URL_BASE + "/track/user-has-liked";
    public static final String URL_USER_HAS_LIKED_ARTIST = URL_BASE + "/artist/user-has-liked";
    public static final String URL_LISTEN_LOG = URL_BASE + "/track/listen-log";
    public static final String URL_TRACK_INFO = URL_BASE + "/track/info";

    public static final String URL_RESET_PASSWORD = URL_BASE+"/user/password/reset-request";
    public static final String URL_GOOGLE_SIGNIN = URL_BASE + "/user/google-signin/";
    /**
     * These are built on URL_MAIN. Some end in "/" and others do not, and each string is used
     * exactly as written.
     */
    public static final String URL_MEMBERSHIP = URL_MAIN + "radiology/membership/user-headphone-info";
    public static final String URL_MEMBERSHIP_BY_MILLIS = URL_MAIN + "radiology/membership/user-headphone-info-by-millis/";
    public static final String URL_MEMBERSHIPS = URL_MAIN + "radiology/membership/list";
    /**
     * URL_MAIN + "service/genre/..." gives the same prefix as URL_BASE + "/genre/...".
     */
    public static final String URL_GENRE_LIST = URL_MAIN + "service/genre/genre-with-children";
    public static final String URL_LATEST_OF_GENRE = URL_MAIN + "service/genre/latest-albums/";
    public static final String URL_CHECK_UPDATE = URL_MAIN + "service/application-versions/latest-version/";

    public static final String URL_LOGIN = URL_BASE+"/user/login";
    public static final String URL_REGISTER = URL_BASE+"/user/register";
    public static final String URL_SEND_VERIFICATION_EMAIL = URL_BASE + "/user/send-verification-email";
    /**
     * A paired proforma-then-submit endpoint for purchase invoices, declared together in one
     * statement.
     */
    public static final String URL_PROFORMA = URL_MAIN + "radiology/membership/bazaar/invoice-proforma",
                                                                    URL_PURCHASE = URL_MAIN + "radiology/membership/bazaar/invoice-submit";

    public static final String URL_ADD_GCM = URL_MAIN+"radiology/notification/add-gcm-id";
    /**
     * Grouped endpoint lists. URLS_SEARCH orders artist, album, track, while URLS_SAME puts
     * same-artist before same-genre.
     */
    public static final String[]
        URLS_SEARCH = {URL_SEARCH_ARTIST, URL_SEARCH_ALBUM, URL_SEARCH_TRACK},
        URLS_HOME = {URL_FREE_TRACKS, URL_BEST_SELL_TRACKS, URL_BEST_SELL_ALBUMS, URL_LATEST_PLAYLISTS},
            URLS_SAME = {URL_SAME_ARTIST_ALBUMS, URL_SAME_GENRE_ALBUMS};
    /**
     * Parallel to URLS_HOME and of the same length, 4. Index i gives the content kind of
     * URLS_HOME[i]; for example, index 2 (best-selling albums) maps to CONTENT_ALBUM, and index 3
     * (URL_LATEST_PLAYLISTS) also maps to CONTENT_ALBUM.
     */
    public static final int[] HOME_TYPES = {CONTENT_TRACK, CONTENT_TRACK, CONTENT_ALBUM, CONTENT_ALBUM};

    public static final String EMAIL_SUPPORT = "support@app.example";
}
