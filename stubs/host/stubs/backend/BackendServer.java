// Stand-in for the app's backend server (catalogue, accounts, likes, memberships, images, streams) on 127.0.0.1, for tests and local runs.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the paths of the app's request URLs (NetMan sends them here through "netman.base") from
 * the catalogue data file and from what users did before: registrations, logins, likes, listens
 * and purchases. Requests carrying X-BT-EMAIL/X-BT-TOKEN that do not match a login, or none where
 * a login is needed, get HTTP 401. Image and stream URLs in the answers point at this server.
 */
public class BackendServer implements HttpHandler {
    /** Asked by invoice-submit whether the store confirmed a purchase token: rejects all unless a test sets it. */
    public static Predicate<String> purchaseVerifier = new Predicate<String>() {
        @Override
        public boolean test(String purchaseToken) {
            return false;
        }
    };

    static final long DAY = 24L * 60 * 60 * 1000;
    static final int PREVIEW_SECONDS = 30;
    // Error codes the app knows, then this server's own for other failures.
    static final int ERROR_INVALID_EMAIL = 2008, ERROR_EMAIL_EXISTS = 3002, ERROR_NO_SUCH_EMAIL = 3003,
            ERROR_ALREADY_ACTIVE = 3007, ERROR_UNVERIFIED_USER = 3009;
    static final int ERROR_BAD_FIELDS = 2001, ERROR_WRONG_LOGIN = 3001, ERROR_BAD_GOOGLE_TOKEN = 3004,
            ERROR_NO_CHANGE = 3010, ERROR_NO_SUCH_PLAN = 4001, ERROR_BAD_INVOICE = 4002, ERROR_NOT_PAID = 4003;
    static final String[] ROLES = {"singer", "player", "composer", "arranger", "poet"};
    static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    static final Pattern SIZE = Pattern.compile("/[rc]/(\\d+)x(\\d+)$");

    private static class User {
        long id;
        String email, firstName, password, verifyCode, resetCode;
        boolean verified;
        long paidUntil;
        Set<String> tokens = new HashSet<>(), likedArtists = new HashSet<>(), likedTracks = new HashSet<>();
    }

    private static class Invoice {
        String number, email, planId, payload;
        boolean paid;
    }

    private static class Unauthorized extends Exception {
    }

    private final Catalogue cat;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Integer> loggedListens = new HashMap<>();
    private final Map<String, Invoice> invoices = new HashMap<>();
    private final Set<String> usedPurchaseTokens = new HashSet<>();
    // Key of a premium stream URL -> track id, kbps, email of the member it was given to.
    private final Map<String, String[]> streamKeys = new HashMap<>();
    private final Map<String, String> lastMailedLink = new HashMap<>();
    private boolean printMail;
    private long nextUserId = 1001, nextInvoice = 70001;

    private BackendServer(int port, Catalogue cat) throws IOException {
        this.cat = cat;
        for (Catalogue.User u : cat.users)
            addUser(u.email, u.firstName, u.password).verified = true;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", this);
        server.start();
    }

    /** Starts the server on 127.0.0.1 and that port (0: a free one), with the catalogue data file. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port, Catalogue.load());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The link in the last mail sent to that address (verification or password reset), or null. */
    public synchronized String mailedLink(String email) {
        return lastMailedLink.get(email.toLowerCase());
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.printMail = true;
        System.out.println(s.baseUrl());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                sendImage(ex, path);
            } else if (path.startsWith("/stream/")) {
                sendStream(ex, path);
            } else {
                Map<String, String> p = params(ex);
                Object answer;
                synchronized (this) {
                    answer = answer(path.replaceAll("/+$", ""), p, ex.getRequestHeaders());
                }
                if (answer == null)
                    send(ex, 404, "text/plain; charset=utf-8", "Not found: " + path);
                else if (answer instanceof String)
                    send(ex, 200, "text/plain; charset=utf-8", (String) answer);
                else
                    send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer));
            }
        } catch (Unauthorized e) {
            send(ex, 401, "text/plain; charset=utf-8", "Login needed");
        } catch (IOException e) {
            // the client went away, e.g. a download that was paused
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
            } catch (IOException ignored) {
                // the answer had started already
            }
        } finally {
            ex.close();
        }
    }

    private Object answer(String path, Map<String, String> p, Headers h) throws Unauthorized {
        switch (path) {
            case "/service/home/headphone": {
                int total = num(p.get("total"), 10), totalTrack = num(p.get("totalTrack"), 10);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("latestTracks", tracks(first(cat.tracksOf(freeAlbums()), totalTrack)));
                m.put("featuredAlbums", albums(first(featured(null), total)));
                m.put("listened", tracks(first(mostListened(), total)));
                m.put("bestSellAlbums", albums(first(sorted(cat.albums(false, null), Catalogue.BEST_SELLING), total)));
                return m;
            }
            case "/service/album/best-sell":
                return albums(page(sorted(cat.albums(false, p.get("genre")), Catalogue.BEST_SELLING), p));
            case "/service/album/featured-albums":
                return albums(page(featured(p.get("genre")), p));
            case "/service/album/latest-albums":
            case "/service/genre/latest-albums":
                return albums(page(sorted(cat.albums(false, p.get("genre")), Catalogue.NEWEST), p));
            case "/service/album/free":
                return albums(page(freeAlbums(), p));
            case "/service/album/same-genre": {
                Catalogue.Album a = cat.albums.get(p.get("album"));
                if (a == null) return null;
                List<String> genres = new ArrayList<>();
                for (String g : a.genres)
                    genres.addAll(cat.genreAndChildren(cat.topGenre(g)));
                List<Catalogue.Album> res = new ArrayList<>();
                for (Catalogue.Album o : sorted(cat.albums(false, null), Catalogue.BEST_SELLING))
                    if (o != a && !Collections.disjoint(genres, o.genres)) res.add(o);
                return albums(page(res, p));
            }
            case "/service/artist/albums": {
                List<Catalogue.Album> res = new ArrayList<>();
                for (Catalogue.Album o : sorted(cat.albums(true, null), Catalogue.NEWEST))
                    if (o.owners.contains(p.get("artist")) && !o.id.equals(p.get("album"))) res.add(o);
                return albums(page(res, p));
            }
            case "/service/album/album-playlist": {
                Catalogue.Album a = cat.albums.get(p.get("album"));
                return a == null ? null : tracks(page(cat.tracksOf(Collections.singletonList(a)), p));
            }
            case "/service/album/info": {
                Catalogue.Album a = cat.albums.get(p.get("id"));
                return a == null ? null : album(a);
            }
            case "/service/artist/info": {
                Catalogue.Artist a = cat.artists.get(p.get("id"));
                return a == null ? null : artist(a);
            }
            case "/service/artist/creations-by-role":
                return creations(p.get("artist"));
            case "/service/track/info": {
                Catalogue.Track t = cat.tracks.get(p.get("id"));
                if (t == null) return null;
                User u = user(h, false);
                Map<String, Object> m = track(t);
                if (u != null && u.paidUntil > System.currentTimeMillis()) {
                    m.put("lqHttpPath", premiumStream(t, 128, u));
                    m.put("hqHttpPath", premiumStream(t, 320, u));
                }
                return m;
            }
            case "/service/track/best-sell":
                return tracks(page(bestSellingTracks(), p));
            case "/service/track/free":
                return tracks(page(cat.tracksOf(freeAlbums()), p));
            case "/service/track/most-listened":
                return tracks(page(mostListened(), p));
            case "/service/search/overall": {
                String k = p.get("keyword");
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("artists", artists(searchArtists(k)));
                m.put("albums", albums(searchAlbums(k)));
                m.put("tracks", tracks(searchTracks(k)));
                return m;
            }
            case "/service/search/artist":
                return artists(page(searchArtists(p.get("keyword")), p));
            case "/service/search/album":
                return albums(page(searchAlbums(p.get("keyword")), p));
            case "/service/search/track":
                return tracks(page(searchTracks(p.get("keyword")), p));
            case "/service/genre/genre-with-children": {
                List<Object> res = new ArrayList<>();
                for (Catalogue.Genre g : cat.genres) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("genre", genre(g.id));
                    List<Object> children = new ArrayList<>();
                    for (Catalogue.Genre c : g.children)
                        children.add(genre(c.id));
                    m.put("children", children);
                    res.add(m);
                }
                return res;
            }
            case "/service/application-versions/latest-version":
                return cat.latestVersion;
            case "/service/user/register":
                return register(p);
            case "/service/user/login":
                return login(p);
            case "/service/user/google-signin":
                return googleSignIn(p);
            case "/service/user/send-verification-email": {
                User u = users.get(lower(p.get("email")));
                if (u == null) return success(false, ERROR_NO_SUCH_EMAIL);
                if (u.verified) return success(false, ERROR_ALREADY_ACTIVE);
                mailVerification(u);
                return success(true, 0);
            }
            case "/service/user/verify": {
                User u = users.get(lower(p.get("email")));
                if (u == null || u.verifyCode == null || !u.verifyCode.equals(p.get("code"))) return null;
                u.verified = true;
                u.verifyCode = null;
                return "Your email is verified. You can log in now.";
            }
            case "/service/user/password/reset-request": {
                User u = users.get(lower(p.get("email")));
                if (u == null) return success(false, ERROR_NO_SUCH_EMAIL);
                u.resetCode = newToken();
                mail(u.email, "Reset your password", "service/user/password/reset?email=" + enc(u.email) + "&code=" + u.resetCode);
                return success(true, 0);
            }
            case "/service/user/password/reset": {
                User u = users.get(lower(p.get("email")));
                if (u == null || u.resetCode == null || !u.resetCode.equals(p.get("code"))) return null;
                // The link reached the mailbox, so the address is the user's.
                u.password = newToken().substring(0, 10);
                u.verified = true;
                u.resetCode = null;
                return "Your new password: " + u.password;
            }
            case "/service/artist/like":
            case "/service/artist/unlike": {
                User u = user(h, true);
                String id = param(p, "id", "artist");
                if (!cat.artists.containsKey(id)) return null;
                return like(u.likedArtists, id, path.endsWith("/like"));
            }
            case "/service/artist/user-has-liked": {
                User u = user(h, true);
                return success(u.likedArtists.contains(param(p, "artist", "id")), 0);
            }
            case "/service/track/like":
            case "/service/track/unlike": {
                User u = user(h, true);
                String id = param(p, "id", "track");
                if (!cat.tracks.containsKey(id)) return null;
                return like(u.likedTracks, id, path.endsWith("/like"));
            }
            case "/service/track/user-has-liked": {
                User u = user(h, true);
                return success(u.likedTracks.contains(param(p, "track", "id")), 0);
            }
            case "/service/track/listen-log": {
                String id = p.get("id");
                if (!cat.tracks.containsKey(id)) return null;
                Integer logged = loggedListens.get(id);
                loggedListens.put(id, logged == null ? 1 : logged + 1);
                return success(true, 0);
            }
            case "/radiology/membership/user-headphone-info": {
                User u = user(h, true);
                return userInfo(u, (msLeft(u) + DAY - 1) / DAY);
            }
            case "/radiology/membership/user-headphone-info-by-millis": {
                User u = user(h, true);
                return userInfo(u, msLeft(u));
            }
            case "/radiology/membership/list": {
                User u = user(h, false);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("totalDaysRemain", u == null ? 0 : (msLeft(u) + DAY - 1) / DAY);
                List<Object> plans = new ArrayList<>();
                for (Catalogue.Plan plan : cat.plans) {
                    Map<String, Object> a = new LinkedHashMap<>();
                    a.put("id", plan.id);
                    a.put("name", plan.title);
                    a.put("picture", baseUrl() + "img/plan/" + plan.id);
                    a.put("finalPrice", plan.price);
                    a.put("period", plan.days);
                    plans.add(a);
                }
                m.put("accounts", plans);
                return m;
            }
            case "/radiology/membership/bazaar/invoice-proforma":
                return proforma(user(h, true), param(p, "membershipId", "id"));
            case "/radiology/membership/bazaar/invoice-submit":
                return submitInvoice(user(h, true), p);
            case "/radiology/notification/add-gcm-id":
                user(h, false);
                return success(true, 0);
            default:
                return null;
        }
    }

    // Accounts

    private User addUser(String email, String firstName, String password) {
        User u = new User();
        u.id = nextUserId++;
        u.email = email;
        u.firstName = firstName;
        u.password = password;
        users.put(email.toLowerCase(), u);
        return u;
    }

    /**
     * The logged-in user the headers name. Headers that name no login give 401; no headers give
     * null, or 401 where a login is needed.
     */
    private User user(Headers h, boolean needed) throws Unauthorized {
        String email = h.getFirst("X-BT-EMAIL"), token = h.getFirst("X-BT-TOKEN");
        if (isEmpty(email) && isEmpty(token)) {
            if (needed) throw new Unauthorized();
            return null;
        }
        User u = users.get(lower(email));
        if (u == null || !u.tokens.contains(token)) throw new Unauthorized();
        return u;
    }

    private Object register(Map<String, String> p) {
        String name = p.containsKey("firstname") ? p.get("firstname").trim() : "", email = p.containsKey("email") ? p.get("email").trim() : "";
        String password = p.containsKey("password") ? p.get("password") : "";
        if (!EMAIL.matcher(email).matches()) return success(false, ERROR_INVALID_EMAIL);
        if (name.isEmpty() || name.length() > 30 || password.length() < 6 || password.length() > 30)
            return success(false, ERROR_BAD_FIELDS);
        if (users.containsKey(email.toLowerCase())) return success(false, ERROR_EMAIL_EXISTS);
        User u = addUser(email, name, password);
        mailVerification(u);
        Map<String, Object> m = success(true, 0);
        m.put("identifier", u.id);
        return m;
    }

    private Object login(Map<String, String> p) {
        String email = p.containsKey("email") ? p.get("email").trim() : "";
        if (!EMAIL.matcher(email).matches()) return loginFailed(ERROR_INVALID_EMAIL, "Invalid email");
        User u = users.get(email.toLowerCase());
        if (u == null || u.password == null || !u.password.equals(p.get("password")))
            return loginFailed(ERROR_WRONG_LOGIN, "Wrong email or password");
        if (!u.verified) return loginFailed(ERROR_UNVERIFIED_USER, "Email not verified");
        return loginData(u);
    }

    /** Accepts the sign-in stand-in's token, "gtoken:" + the account's email, and logs that account in (new or not). */
    private Object googleSignIn(Map<String, String> p) {
        String token = p.get("accessToken");
        if (token == null || !token.startsWith("gtoken:") || !EMAIL.matcher(token.substring(7)).matches())
            return loginFailed(ERROR_BAD_GOOGLE_TOKEN, "Invalid Google token");
        String email = token.substring(7);
        User u = users.get(email.toLowerCase());
        if (u == null) u = addUser(email, email.substring(0, email.indexOf('@')), null);
        u.verified = true;
        return loginData(u);
    }

    private Map<String, Object> loginData(User u) {
        String token = newToken();
        u.tokens.add(token);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", true);
        m.put("message", "OK");
        m.put("id", u.id);
        m.put("email", u.email);
        m.put("token", token);
        m.put("firstName", u.firstName);
        m.put("credit", 0);
        return m;
    }

    private static Map<String, Object> loginFailed(int errorCode, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", false);
        m.put("errorCode", errorCode);
        m.put("message", message);
        return m;
    }

    private void mailVerification(User u) {
        u.verifyCode = newToken();
        mail(u.email, "Verify your email", "service/user/verify?email=" + enc(u.email) + "&code=" + u.verifyCode);
    }

    /** Stands in for sending a mail: keeps the link for mailedLink, and prints it on manual runs. */
    private void mail(String to, String subject, String path) {
        lastMailedLink.put(to.toLowerCase(), baseUrl() + path);
        if (printMail)
            System.out.println("Mail to " + to + ": " + subject + ": " + baseUrl() + path);
    }

    // Likes and listens

    /** Likes or unlikes; fails with ERROR_NO_CHANGE when it was so already. */
    private static Object like(Set<String> liked, String id, boolean like) {
        boolean changed = like ? liked.add(id) : liked.remove(id);
        return success(changed, changed ? 0 : ERROR_NO_CHANGE);
    }

    private int artistLikes(String id) {
        int n = cat.artists.get(id).likes;
        for (User u : users.values())
            if (u.likedArtists.contains(id)) n++;
        return n;
    }

    private int trackLikes(String id) {
        int n = cat.tracks.get(id).likes;
        for (User u : users.values())
            if (u.likedTracks.contains(id)) n++;
        return n;
    }

    private int listens(String id) {
        Integer logged = loggedListens.get(id);
        return cat.tracks.get(id).listens + (logged == null ? 0 : logged);
    }

    // Membership

    private static long msLeft(User u) {
        return Math.max(0, u.paidUntil - System.currentTimeMillis());
    }

    private static Object userInfo(User u, long remain) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("totalHeadphoneDaysRemain", remain);
        m.put("email", u.email);
        m.put("firstName", u.firstName);
        return m;
    }

    private Object proforma(User u, String planId) {
        Catalogue.Plan plan = cat.plansById.get(planId);
        if (plan == null) return success(false, ERROR_NO_SUCH_PLAN);
        Invoice inv = new Invoice();
        inv.number = String.valueOf(nextInvoice++);
        inv.email = u.email;
        inv.planId = plan.id;
        inv.payload = newToken();
        invoices.put(inv.number, inv);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("invoiceNumber", inv.number);
        m.put("invoiceDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        m.put("totalPrice", plan.price);
        m.put("payload", inv.payload);
        m.put("success", true);
        return m;
    }

    /** Grants the plan's days only for a purchase token that purchaseVerifier confirms, once. */
    private Object submitInvoice(User u, Map<String, String> p) {
        Invoice inv = invoices.get(p.get("invoiceNumber"));
        String token = p.get("purchaseToken");
        if (inv == null || inv.paid || !inv.email.equals(u.email) || (p.containsKey("payload") && !inv.payload.equals(p.get("payload"))))
            return success(false, ERROR_BAD_INVOICE);
        if (isEmpty(token) || usedPurchaseTokens.contains(token) || !purchaseVerifier.test(token))
            return success(false, ERROR_NOT_PAID);
        inv.paid = true;
        usedPurchaseTokens.add(token);
        u.paidUntil = Math.max(u.paidUntil, System.currentTimeMillis()) + cat.plansById.get(inv.planId).days * DAY;
        return success(true, 0);
    }

    // Catalogue answers

    private List<Catalogue.Album> featured(String genre) {
        List<Catalogue.Album> res = new ArrayList<>();
        for (Catalogue.Album a : sorted(cat.albums(false, genre), Catalogue.NEWEST))
            if (a.featured) res.add(a);
        return res;
    }

    private List<Catalogue.Album> freeAlbums() {
        List<Catalogue.Album> res = new ArrayList<>();
        for (Catalogue.Album a : sorted(cat.albums(false, null), Catalogue.NEWEST))
            if (a.free) res.add(a);
        return res;
    }

    private List<Catalogue.Track> mostListened() {
        return sorted(new ArrayList<>(cat.tracks.values()), new Comparator<Catalogue.Track>() {
            @Override
            public int compare(Catalogue.Track a, Catalogue.Track b) {
                return Integer.compare(listens(b.id), listens(a.id));
            }
        });
    }

    /** Tracks of the best-selling albums first, the most listened first within an album. */
    private List<Catalogue.Track> bestSellingTracks() {
        return sorted(new ArrayList<>(cat.tracks.values()), new Comparator<Catalogue.Track>() {
            @Override
            public int compare(Catalogue.Track a, Catalogue.Track b) {
                int bySales = Integer.compare(cat.albums.get(b.album).sales, cat.albums.get(a.album).sales);
                return bySales != 0 ? bySales : Integer.compare(listens(b.id), listens(a.id));
            }
        });
    }

    private Object creations(String id) {
        if (!cat.artists.containsKey(id)) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        List<Catalogue.Album> owned = new ArrayList<>();
        for (Catalogue.Album a : sorted(cat.albums(true, null), Catalogue.NEWEST))
            if (a.owners.contains(id)) owned.add(a);
        if (!owned.isEmpty()) m.put("albums", albums(owned));
        for (String role : ROLES) {
            List<Catalogue.Track> ts = new ArrayList<>();
            for (Catalogue.Track t : cat.tracks.values())
                if (role(t, role).contains(id)) ts.add(t);
            if (!ts.isEmpty()) m.put(role, tracks(ts));
        }
        return m;
    }

    private static List<String> role(Catalogue.Track t, String role) {
        switch (role) {
            case "singer":
                return t.singer;
            case "player":
                return t.player;
            case "composer":
                return t.composer;
            case "arranger":
                return t.arranger;
            default:
                return t.poet;
        }
    }

    private List<Catalogue.Artist> searchArtists(String k) {
        List<Catalogue.Artist> res = new ArrayList<>();
        for (Catalogue.Artist a : cat.artists.values())
            if (Catalogue.matches(k, a.name)) res.add(a);
        return res;
    }

    private List<Catalogue.Album> searchAlbums(String k) {
        List<Catalogue.Album> res = new ArrayList<>();
        for (Catalogue.Album a : cat.albums.values())
            if (Catalogue.matches(k, a.name)) res.add(a);
        return res;
    }

    private List<Catalogue.Track> searchTracks(String k) {
        List<Catalogue.Track> res = new ArrayList<>();
        for (Catalogue.Track t : cat.tracks.values())
            if (Catalogue.matches(k, t.name, t.en)) res.add(t);
        return res;
    }

    // JSON shapes of DataClasses.Artist, Album, Genre and Track

    private Map<String, Object> artist(Catalogue.Artist a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("artisticName", a.name);
        if (!a.noImage) m.put("artistImage", baseUrl() + "img/artist/" + a.id);
        if (a.bio != null) m.put("biography", a.bio);
        m.put("likeCount", artistLikes(a.id));
        return m;
    }

    private List<Object> artists(List<Catalogue.Artist> list) {
        List<Object> res = new ArrayList<>();
        for (Catalogue.Artist a : list)
            res.add(artist(a));
        return res;
    }

    private List<Object> artistsById(List<String> ids) {
        List<Object> res = new ArrayList<>();
        for (String id : ids)
            res.add(artist(cat.artists.get(id)));
        return res;
    }

    private Map<String, Object> genre(String id) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        for (Catalogue.Genre g : cat.genres) {
            if (g.id.equals(id)) m.put("name", g.name);
            for (Catalogue.Genre c : g.children)
                if (c.id.equals(id)) m.put("name", c.name);
        }
        return m;
    }

    private Map<String, Object> album(Catalogue.Album a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("name", a.name);
        m.put("owners", artistsById(a.owners));
        List<Object> genres = new ArrayList<>();
        for (String g : a.genres)
            genres.add(genre(g));
        m.put("genres", genres);
        List<String> images = new ArrayList<>();
        for (int i = 1; i <= a.photos; i++)
            images.add(baseUrl() + "img/album/" + a.id + "/" + i);
        m.put("images", images);
        m.put("primaryImage", baseUrl() + "img/album/" + a.id);
        return m;
    }

    private List<Object> albums(List<Catalogue.Album> list) {
        List<Object> res = new ArrayList<>();
        for (Catalogue.Album a : list)
            res.add(album(a));
        return res;
    }

    /** A track with its free streams: the 30 s preview and the whole track at 64 kbps. */
    private Map<String, Object> track(Catalogue.Track t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", t.id);
        m.put("name", t.name);
        m.put("englishName", t.en);
        m.put("durationMinutes", t.seconds() / 60);
        m.put("durationSeconds", t.seconds() % 60);
        m.put("album", album(cat.albums.get(t.album)));
        m.put("primaryImage", baseUrl() + "img/album/" + t.album);
        m.put("previewHttpPath", baseUrl() + "stream/" + t.id + "/preview.wav");
        m.put("l64HttpPath", baseUrl() + "stream/" + t.id + "/64.wav");
        m.put("likes", trackLikes(t.id));
        m.put("listens", listens(t.id));
        m.put("trackNumber", t.no);
        m.put("owners", artistsById(t.owners()));
        return m;
    }

    private List<Object> tracks(List<Catalogue.Track> list) {
        List<Object> res = new ArrayList<>();
        for (Catalogue.Track t : list)
            res.add(track(t));
        return res;
    }

    /** A 128/320 kbps stream URL with a key that only serves while that user is a member. */
    private String premiumStream(Catalogue.Track t, int kbps, User u) {
        String key = newToken();
        streamKeys.put(key, new String[]{t.id, String.valueOf(kbps), u.email.toLowerCase()});
        return baseUrl() + "stream/" + t.id + "/" + kbps + "/" + key + ".wav";
    }

    // Images and streams

    private static void sendImage(HttpExchange ex, String path) throws IOException {
        int w = 300, h = 300;
        Matcher m = SIZE.matcher(path);
        if (m.find()) {
            w = Math.max(1, Math.min(1024, Integer.parseInt(m.group(1))));
            h = Math.max(1, Math.min(1024, Integer.parseInt(m.group(2))));
            path = path.substring(0, m.start());
        }
        byte[] png = Media.png(path, w, h);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.length);
        ex.getResponseBody().write(png);
    }

    /** /stream/ID/preview.wav, /stream/ID/64.wav or /stream/ID/KBPS/KEY.wav; honours a Range header. */
    private void sendStream(HttpExchange ex, String path) throws IOException {
        String[] s = path.substring("/stream/".length()).replaceAll("\\.wav$", "").split("/");
        Catalogue.Track t = cat.tracks.get(s[0]);
        int kbps = 64, seconds = t == null ? 0 : t.seconds();
        boolean allowed = t != null && s.length == 2 && (s[1].equals("64") || s[1].equals("preview"));
        if (allowed && s[1].equals("preview"))
            seconds = Math.min(PREVIEW_SECONDS, seconds);
        if (t != null && s.length == 3) {
            synchronized (this) {
                String[] k = streamKeys.get(s[2]);
                User u = k == null ? null : users.get(k[2]);
                allowed = u != null && k[0].equals(t.id) && k[1].equals(s[1]) && msLeft(u) > 0;
            }
            kbps = allowed ? Integer.parseInt(s[1]) : 0;
        }
        if (!allowed) {
            send(ex, t == null ? 404 : 403, "text/plain; charset=utf-8", "No such stream");
            return;
        }
        long length = Media.wavLength(kbps, seconds), from = 0, to = length - 1;
        int code = 200;
        Matcher r = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (r.matches()) {
            from = Long.parseLong(r.group(1));
            if (!r.group(2).isEmpty()) to = Math.min(to, Long.parseLong(r.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "text/plain; charset=utf-8", "Range not satisfiable");
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        Headers rh = ex.getResponseHeaders();
        rh.set("Content-Type", "audio/x-wav");
        rh.set("Accept-Ranges", "bytes");
        rh.set("ETag", "\"" + t.id + "-" + kbps + "-" + seconds + "\"");
        if (ex.getRequestMethod().equals("HEAD")) {
            rh.set("Content-Length", String.valueOf(to - from + 1));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, to - from + 1);
        Media.writeWav(ex.getResponseBody(), kbps, seconds, Math.floorMod(t.id.hashCode(), 12), from, to);
    }

    // Helpers

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
    }

    /** The query's and the form body's parameters. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void parse(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** The first of the named parameters that is set. */
    private static String param(Map<String, String> p, String name, String otherName) {
        return p.containsKey(name) ? p.get(name) : p.get(otherName);
    }

    private static Map<String, Object> success(boolean success, int errorCode) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", success);
        m.put("errorCode", errorCode);
        return m;
    }

    private static int num(String s, int otherwise) {
        try {
            int n = Integer.parseInt(s.trim());
            return n < 0 ? otherwise : n;
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static <T> List<T> sorted(List<T> list, Comparator<? super T> order) {
        List<T> res = new ArrayList<>(list);
        Collections.sort(res, order);
        return res;
    }

    private static <T> List<T> first(List<T> list, int n) {
        return list.subList(0, Math.min(n, list.size()));
    }

    /** The "begin"/"total" window of a list. */
    private static <T> List<T> page(List<T> list, Map<String, String> p) {
        int begin = Math.min(num(p.get("begin"), 0), list.size());
        return first(list.subList(begin, list.size()), num(p.get("total"), Integer.MAX_VALUE));
    }

    private String newToken() {
        return String.format("%016x", random.nextLong()) + String.format("%016x", random.nextLong());
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
