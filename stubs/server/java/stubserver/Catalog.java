// Stand-in for the store's back end data (catalogue, rankings, comments, scores): every reply of
// StubServer is computed here from catalog.json plus what clients posted since start.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads catalog.json once and answers each store query by reading that JSON tree and reshaping it
 * into a reply object. The constructor indexes the games and the sizes of every served file, and
 * game() and gameByPkg() then scan the games list in order. List replies share three helpers:
 * sorted() for ordering, page() for slicing and app() for the row shape. addComment and addScore
 * change game entries in place under the instance lock, so later replies show what clients posted.
 */
public class Catalog {
    /**
     * The parsed catalog.json; every reply reads from it, and posted comments and scores are
     * written into its game entries.
     */
    private final JSONObject data;
    /**
     * Prefix put before server-relative paths; with base "B", the path "/img/icon/7.png" is served
     * as "B/img/icon/7.png".
     */
    private final String base;
    /**
     * The entries of "games" in file order; lookups return the first match, so a repeated id or
     * package hides the later entries.
     */
    private final List<JSONObject> games = new ArrayList<>();
    /** Served file path -> size in bytes (APKs, OBBs, client APKs). */
    private final Map<String, Long> files = new LinkedHashMap<>();

    /**
     * Reading "games", "client" or "newClient" throws JSONException when the key is missing; a
     * path recorded twice keeps the size registered last.
     */
    public Catalog(Path file, String base) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        this.base = base;
        JSONArray arr = data.getJSONArray("games");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject g = arr.getJSONObject(i);
            games.add(g);
            // A game whose size is 0 or less has no APK; downloadUrl also gives "" for such a
            // game.
            if (g.getLong("size") > 0) {
                files.put(apkPath(g), g.getLong("size"));
            }
            JSONArray obb = g.optJSONArray("obb");
            // The null check in the condition lets games without an "obb" array skip the loop.
            for (int j = 0; obb != null && j < obb.length(); j++) {
                files.put(obbDir(g) + obb.getJSONObject(j).getString("name"), obb.getJSONObject(j).getLong("size"));
            }
        }
        // Client APK paths are recorded exactly as written in the data, whereas game APK paths are
        // built by apkPath.
        for (String key : new String[]{"client", "newClient"}) {
            files.put(data.getJSONObject(key).getString("apk"), data.getJSONObject(key).getLong("size"));
        }
    }

    public JSONObject data() {
        return data;
    }

    /** Size of a downloadable file, or -1 when the data names no such file. */
    public long fileSize(String path) {
        // For a game with package p, versionCode 3 and size 100, fileSize("/apk/p-3.apk") gives
        // 100; an unknown path gives -1.
        Long size = files.get(path);
        return size == null ? -1 : size;
    }

    /**
     * Only paths starting with "/" get the base; anything else, such as a full URL, comes back
     * unchanged.
     */
    String url(String path) {
        return path.startsWith("/") ? base + path : path;
    }

    // ---- games -------------------------------------------------------------------------------

    public List<JSONObject> games() {
        return games;
    }

    /**
     * Compares the decimal text of gameId, so "07" does not find game 7; because optInt gives 0,
     * the id "0" matches the first game that has no gameId.
     */
    public JSONObject game(String gameId) {
        for (JSONObject g : games) {
            if (String.valueOf(g.optInt("gameId")).equals(gameId)) {
                return g;
            }
        }
        return null;
    }

    /**
     * optString gives "" when "package" is missing, so the package "" matches the first game
     * without one.
     */
    public JSONObject gameByPkg(String pkg) {
        for (JSONObject g : games) {
            if (g.optString("package").equals(pkg)) {
                return g;
            }
        }
        return null;
    }

    /**
     * Keeps the order of ids and silently skips any id that names no game; a null array gives an
     * empty list.
     */
    private List<JSONObject> games(JSONArray ids) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject g = game(ids.optString(i));
            if (g != null) {
                list.add(g);
            }
        }
        return list;
    }

    /**
     * Package p with versionCode 3 gives "/apk/p-3.apk"; the path changes with the version, and
     * the files map is keyed by it.
     */
    static String apkPath(JSONObject g) {
        return "/apk/" + g.optString("package") + "-" + g.optInt("versionCode") + ".apk";
    }

    static String obbDir(JSONObject g) {
        return "/obb/" + g.optString("package") + "/";
    }

    String iconUrl(JSONObject g) {
        return base + "/img/icon/" + g.optInt("gameId") + ".png";
    }

    String downloadUrl(JSONObject g) {
        return g.optLong("size") > 0 ? base + apkPath(g) : "";
    }

    String detailUrl(JSONObject g) {
        return base + "/game/" + g.optInt("gameId") + ".html?from=store";
    }

    /**
     * Reads "uploadTime" as UTC; a missing or unparsable value gives 0, so that game sorts as the
     * oldest. A new formatter is made on each call because SimpleDateFormat is not thread-safe.
     */
    static long uploadTime(JSONObject g) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(g.optString("uploadTime")).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    static boolean hasObb(JSONObject g) {
        return g.optJSONArray("obb") != null && g.optJSONArray("obb").length() > 0;
    }

    /**
     * Sums the "size" of every OBB entry; an entry without a size adds 0.
     */
    static long obbSize(JSONObject g) {
        long sum = 0;
        JSONArray obb = g.optJSONArray("obb");
        for (int i = 0; obb != null && i < obb.length(); i++) {
            sum += obb.optJSONObject(i).optLong("size");
        }
        return sum;
    }

    /** Orders a copy: new = by upload time, top = by downloads, weekly = by weekly downloads (newest/most first). */
    static List<JSONObject> sorted(List<JSONObject> list, String order) {
        List<JSONObject> copy = new ArrayList<>(list);
        final String o = order == null ? "" : order.toLowerCase(Locale.US);
        Comparator<JSONObject> c;
        if (o.equals("new")) {
            // Each comparator sorts ascending; reversing it at the end gives newest or most
            // downloaded first.
            c = Comparator.comparingLong(Catalog::uploadTime);
        } else if (o.equals("weekly")) {
            c = Comparator.comparingLong(g -> g.optLong("weeklyDownloads"));
        } else if (o.equals("top")) {
            c = Comparator.comparingLong(g -> g.optLong("downloads"));
        } else {
            return copy;
        }
        Collections.sort(copy, c.reversed());
        return copy;
    }

    /** The shared list item shape (model.App); type 1 adds hot/uploadTime, type 2 isTop. */
    JSONObject app(JSONObject g, int type) throws JSONException {
        JSONObject a = new JSONObject();
        a.put("appId", g.optString("package"));
        a.put("appName", g.optString("name"));
        a.put("versionName", g.optString("versionName"));
        a.put("versionCode", g.optInt("versionCode"));
        a.put("signature", g.optString("signature"));
        a.put("gameId", g.optInt("gameId"));
        a.put("iconUrl", iconUrl(g));
        a.put("downloadUrl", downloadUrl(g));
        a.put("detailUrl", detailUrl(g));
        a.put("downloadCount", g.optInt("downloads"));
        a.put("packageSize", g.optInt("size"));
        a.put("appRate", g.optDouble("rating", 0));
        a.put("has9pk", hasObb(g) ? 1 : 0);
        a.put("type", type);
        if (type == 1) {
            a.put("hot", g.optInt("hot"));
            a.put("uploadTime", uploadTime(g));
        } else if (type == 2) {
            a.put("isTop", g.optInt("hot") == 1);
        }
        return a;
    }

    /** One page (1-based) of the list as {"code":0,"page","total","ver","list":[App]}; pageSize 0 gives no rows. */
    JSONObject page(List<JSONObject> list, int page, int pageSize, int type) throws JSONException {
        JSONArray rows = new JSONArray();
        int from = Math.max(page - 1, 0) * pageSize;
        for (int i = from; i < Math.min(from + pageSize, list.size()); i++) {
            rows.put(app(list.get(i), type));
        }
        JSONObject r = ok();
        r.put("page", page);
        r.put("total", list.size());
        // Integer ceiling of total / pageSize; for 25 and 10 this is (25 + 9) / 10 = 3.
        r.put("totalPage", pageSize > 0 ? (list.size() + pageSize - 1) / pageSize : 0);
        r.put("ver", data.optString("ver"));
        r.put("list", rows);
        return r;
    }

    static boolean contains(JSONArray arr, String value) {
        for (int i = 0; arr != null && i < arr.length(); i++) {
            if (arr.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 0);
    }

    // ---- lists -------------------------------------------------------------------------------

    public JSONObject home(int page, int pageSize) throws JSONException {
        // Lists every game in catalog order, downloadable or not, as type 1 rows; the totalPage
        // computed by page() is then replaced.
        JSONObject r = page(games, page, pageSize, 1);
        // The client reads totalPage as the "new" badge window in hours and showStyle as its priority.
        r.put("totalPage", data.getJSONObject("home").getInt("newSpanHours"));
        r.put("showStyle", data.getJSONObject("home").getInt("showStyle"));
        return r;
    }

    public JSONObject banners() throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray arr = data.getJSONArray("banners");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject b = arr.getJSONObject(i);
            // Image paths go through url(), so server-relative images get the base and full URLs
            // are kept.
            rows.put(new JSONObject().put("imageurl", url(b.getString("image"))).put("adkey", b.getString("adkey"))
                    .put("type", b.getInt("type")).put("title", b.getString("title")));
        }
        return ok().put("ver", data.optString("ver")).put("list", rows);
    }

    /**
     * Unknown ids in "daily3" are skipped; versionCode is sent as a string here, unlike app(),
     * which sends it as a number.
     */
    public JSONObject daily3() throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject g : games(data.getJSONArray("daily3"))) {
            rows.put(new JSONObject().put("name", g.optString("name")).put("iconUrl", iconUrl(g))
                    .put("appId", g.optString("package")).put("packagesize", g.optInt("size"))
                    .put("downloadUrl", downloadUrl(g)).put("gameId", g.optInt("gameId"))
                    .put("versionName", g.optString("versionName"))
                    .put("versionCode", String.valueOf(g.optInt("versionCode")))
                    .put("signature", g.optString("signature")).put("hasdpk", hasObb(g) ? 1 : 0)
                    .put("brief", g.optString("brief")).put("comment", g.optString("comment")));
        }
        return ok().put("list", rows);
    }

    /** Games of a category: type 0 by genre, type 1 by tag; a category naming a featured column holds its games. */
    List<JSONObject> inCategory(JSONObject cat) throws JSONException {
        if (cat.has("featured")) {
            JSONObject col = featuredColumn(cat.optString("featured"));
            return col == null ? new ArrayList<JSONObject>() : games(col.optJSONArray("games"));
        }
        List<JSONObject> list = new ArrayList<>();
        String title = cat.optString("title");
        for (JSONObject g : games) {
            boolean in = cat.optInt("type") == 0 ? g.optString("category").equals(title)
                    : contains(g.optJSONArray("tags"), title);
            if (in) {
                list.add(g);
            }
        }
        return list;
    }

    /**
     * Lists only the categories of the requested type, in data order; titles are URL-encoded into
     * clickUrl.
     */
    public JSONObject categories(int type) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray arr = data.getJSONArray("categories");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.getJSONObject(i);
            if (c.getInt("type") != type) {
                continue;
            }
            // The client opens "featured-games/<n>" paths as featured column n, other paths as category details.
            String clickUrl = c.has("featured") ? base + "/featured-games/" + c.getInt("featured") + ".html?from=category"
                    : base + "/categorydetail.html?catekey=" + (type == 0 ? "cg." : "mp.") + StubServer.urlEncode(c.getString("title"));
            rows.put(new JSONObject().put("title", c.getString("title")).put("clickUrl", clickUrl));
        }
        return ok().put("list", rows);
    }

    /** catekey "cg.<title>" (type 0) or "mp.<title>" (type 1); order top|new. */
    public JSONObject categoryDetail(String catekey, String order, int page, int pageSize) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        int dot = catekey == null ? -1 : catekey.indexOf('.');
        if (dot > 0) {
            int type = catekey.startsWith("cg.") ? 0 : 1;
            JSONObject cat = category(type, catekey.substring(dot + 1));
            if (cat != null) {
                list = sorted(inCategory(cat), order);
            }
        }
        return page(list, page, pageSize, 0);
    }

    JSONObject category(int type, String title) throws JSONException {
        JSONArray arr = data.getJSONArray("categories");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.getJSONObject(i);
            if (c.getInt("type") == type && c.getString("title").equals(title)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Returns the first category with that id; getInt throws JSONException if a category lacks
     * "id".
     */
    JSONObject category(int id) throws JSONException {
        JSONArray arr = data.getJSONArray("categories");
        for (int i = 0; i < arr.length(); i++) {
            if (arr.getJSONObject(i).getInt("id") == id) {
                return arr.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Only games with an APK are ranked.
     */
    public JSONObject rank(String order, int page, int pageSize) throws JSONException {
        return page(sorted(downloadable(), order), page, pageSize, 0);
    }

    private List<JSONObject> downloadable() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject g : games) {
            if (g.optLong("size") > 0) {
                list.add(g);
            }
        }
        return list;
    }

    /** A column by id, by "featured-games.<id>" or by one of its keys. */
    JSONObject featuredColumn(String colmid) throws JSONException {
        JSONArray arr = data.getJSONArray("featured");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject f = arr.getJSONObject(i);
            String id = String.valueOf(f.getInt("id"));
            boolean keyed = contains(f.optJSONArray("keys"), colmid);
            if (id.equals(colmid) || ("featured-games." + id).equals(colmid) || keyed) {
                return f;
            }
        }
        return null;
    }

    /** type Hot lists the columns marked hot, All every column. */
    public JSONObject featured(String type, int page, int pageSize) throws JSONException {
        List<JSONObject> cols = new ArrayList<>();
        JSONArray arr = data.getJSONArray("featured");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject f = arr.getJSONObject(i);
            if (!"hot".equalsIgnoreCase(type) || f.optBoolean("hot")) {
                cols.add(f);
            }
        }
        JSONArray rows = new JSONArray();
        int from = Math.max(page - 1, 0) * pageSize;
        for (int i = from; i < Math.min(from + pageSize, cols.size()); i++) {
            JSONObject f = cols.get(i);
            rows.put(new JSONObject().put("id", f.getInt("id")).put("name", f.getString("name"))
                    .put("description", f.getString("description"))
                    .put("imageUrl", base + "/img/featured/" + f.getInt("id") + ".png")
                    .put("gamecnt", f.getJSONArray("games").length()));
        }
        return ok().put("page", page).put("total", cols.size()).put("ver", data.optString("ver")).put("list", rows);
    }

    /**
     * An unknown column gives code 1 with no list; a known one gives type 2 rows in the column's
     * own order.
     */
    public JSONObject featuredDetail(String colmid, int page, int pageSize) throws JSONException {
        JSONObject f = featuredColumn(colmid);
        if (f == null) {
            return new JSONObject().put("code", 1).put("colmid", colmid);
        }
        JSONObject r = page(games(f.getJSONArray("games")), page, pageSize, 2);
        return r.put("colmid", colmid).put("title", f.getString("name")).put("description", f.getString("description"))
                .put("imageUrl", base + "/img/featured/" + f.getInt("id") + ".png");
    }

    /**
     * Downloadable games with hot == 1, most downloaded first.
     */
    public JSONObject hotGames(int page, int pageSize) throws JSONException {
        List<JSONObject> hot = new ArrayList<>();
        for (JSONObject g : sorted(downloadable(), "top")) {
            if (g.optInt("hot") == 1) {
                hot.add(g);
            }
        }
        return page(hot, page, pageSize, 0);
    }

    /** What others play now: the most downloaded games of the week, at most count (and max) of them. */
    public JSONObject otherPlaying(int max, int count) throws JSONException {
        List<JSONObject> list = sorted(downloadable(), "weekly");
        int n = Math.min(list.size(), Math.min(max, count));
        JSONObject r = page(list.subList(0, n), 1, n, 0);
        // "ut" carries the catalog's "ver" value.
        return r.put("ut", data.optString("ver"));
    }

    // ---- details, comments, scores -----------------------------------------------------------

    public JSONObject appDetail(String gameId) throws JSONException {
        JSONObject g = game(gameId);
        if (g == null) {
            return new JSONObject().put("code", 1);
        }
        StringBuilder shots = new StringBuilder();
        for (int i = 1; i <= g.optInt("screenshots"); i++) {
            shots.append(i > 1 ? "," : "").append(base).append("/img/shot/").append(gameId).append('-').append(i).append(".png");
        }
        JSONObject d = new JSONObject().put("appId", g.optString("package")).put("name", g.optString("name"))
                .put("category", g.optString("category")).put("status", g.optString("status"))
                .put("versionName", g.optString("versionName"))
                .put("versionCode", g.optLong("size") > 0 ? String.valueOf(g.optInt("versionCode")) : "")
                .put("packageSize", g.optLong("size")).put("dpksize", obbSize(g)).put("hasdpk", hasObb(g) ? 1 : 0)
                .put("downloadurl", downloadUrl(g)).put("iconUrl", iconUrl(g)).put("signature", g.optString("signature"))
                .put("screenshotUrl", shots.toString()).put("intro", g.optString("intro"));
        return ok().put("data", d);
    }

    /** Whether an image path is a screenshot of a game whose data marks its screenshots landscape. */
    public boolean landscapeImage(String path) {
        Matcher m = Pattern.compile("/img/shot/(\\d+)-\\d+\\.png").matcher(path);
        return m.matches() && game(m.group(1)) != null && game(m.group(1)).optBoolean("landscapeShots");
    }

    public JSONObject appCommon() throws JSONException {
        JSONObject c = data.getJSONObject("common");
        // Works on a copy made by a toString round trip, so rewriting forumUrl leaves the stored
        // notice unchanged.
        JSONObject notice = new JSONObject(c.getJSONObject("notice").toString());
        notice.put("forumUrl", url(notice.getString("forumUrl")));
        JSONArray editors = new JSONArray();
        JSONArray arr = c.getJSONArray("editorChoice");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject e = arr.getJSONObject(i);
            editors.put(new JSONObject().put("id", e.getInt("id")).put("level", e.getDouble("level"))
                    .put("shortName", e.getString("shortName")).put("iconUrl", iconUrl(game(String.valueOf(e.getInt("id"))))));
        }
        return ok().put("data", new JSONObject().put("bottomFeature", c.getString("bottomFeature"))
                .put("notice", notice).put("editorChoiceList", editors));
    }

    /**
     * Comments come out newest first because addComment puts new ones in front; an unknown game
     * gives an empty list. The lock keeps a page from interleaving with an add.
     */
    public synchronized JSONObject comments(String gameId, int page, int pageSize) throws JSONException {
        JSONObject g = game(gameId);
        JSONArray all = g == null ? new JSONArray() : g.getJSONArray("comments");
        JSONArray rows = new JSONArray();
        int from = Math.max(page - 1, 0) * pageSize;
        for (int i = from; i < Math.min(from + pageSize, all.length()); i++) {
            rows.put(all.get(i));
        }
        return ok().put("page", page).put("total", all.length()).put("list", rows);
    }

    /** Stores a comment as the newest one of the game. */
    public synchronized JSONObject addComment(String gameId, String name, String content) throws JSONException {
        JSONObject g = game(gameId);
        if (g == null || content == null) {
            return new JSONObject().put("code", 1);
        }
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        JSONArray list = new JSONArray().put(new JSONObject().put("name", name).put("message", content).put("time", day));
        JSONArray old = g.getJSONArray("comments");
        for (int i = 0; i < old.length(); i++) {
            list.put(old.get(i));
        }
        g.put("comments", list);
        return ok();
    }

    public synchronized JSONObject score(String gameId) throws JSONException {
        JSONObject g = game(gameId);
        if (g == null) {
            return new JSONObject().put("code", 1);
        }
        // The average is formatted with one decimal, so a rating of 3.75 is sent as "3.8".
        return ok().put("data", new JSONObject().put("average", String.format(Locale.US, "%.1f", g.optDouble("rating", 0)))
                .put("rates", g.optInt("rates")));
    }

    /** Adds one score (0..5) to the game's average. */
    public synchronized JSONObject addScore(String gameId, int score) throws JSONException {
        JSONObject g = game(gameId);
        if (g == null || score < 0 || score > 5) {
            return new JSONObject().put("code", 1);
        }
        int rates = g.optInt("rates");
        g.put("rating", (g.optDouble("rating", 0) * rates + score) / (rates + 1));
        g.put("rates", rates + 1);
        return score(gameId);
    }

    /**
     * The reply has code 0 even for an unknown package, which gets detailUrl "".
     */
    public JSONObject pkgDetail(String pkg) throws JSONException {
        JSONObject g = gameByPkg(pkg);
        return ok().put("pkgName", pkg).put("detailUrl", g == null ? "" : detailUrl(g));
    }

    // ---- search ------------------------------------------------------------------------------

    List<JSONObject> matches(String keyword) {
        List<JSONObject> list = new ArrayList<>();
        String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        for (JSONObject g : games) {
            if (k.length() > 0 && g.optString("name").toLowerCase(Locale.ROOT).contains(k)) {
                list.add(g);
            }
        }
        return list;
    }

    /** Match counts per genre (type 0 category); code 100 when nothing matches. */
    public JSONObject search(String keyword, String key) throws JSONException {
        List<JSONObject> found = matches(keyword);
        JSONArray facets = new JSONArray();
        JSONArray cats = data.getJSONArray("categories");
        for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.getJSONObject(i);
            int cnt = 0;
            for (JSONObject g : found) {
                if (c.getInt("type") == 0 && g.optString("category").equals(c.getString("title"))) {
                    cnt++;
                }
            }
            if (cnt > 0) {
                facets.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("title")).put("cnt", cnt));
            }
        }
        return new JSONObject().put("code", found.isEmpty() ? 100 : 0).put("ver", data.optString("ver"))
                .put("total", found.size()).put("key", key).put("list", facets);
    }

    /** Matching games, narrowed to category catId when it is positive, ordered new|top|weekly. */
    public JSONObject searchList(String keyword, int catId, String order, int page, int pageSize) throws JSONException {
        List<JSONObject> found = matches(keyword);
        JSONObject cat = catId > 0 ? category(catId) : null;
        if (cat != null) {
            // retainAll keeps the matches that are also in the category; both lists hold the same
            // game objects from games.
            found.retainAll(inCategory(cat));
        } else if (catId > 0) {
            // A positive catId that names no category gives an empty list instead of skipping the
            // filter.
            found.clear();
        }
        return page(sorted(found, order), page, pageSize, 3);
    }

    // ---- installed apps, downloads, client ---------------------------------------------------

    /** Upgradable packages among the posted [{"pkgName","versionCode"}]. */
    public JSONObject upgradable(JSONArray installed) throws JSONException {
        JSONObject r = new JSONObject();
        for (int i = 0; i < installed.length(); i++) {
            JSONObject p = installed.getJSONObject(i);
            JSONObject g = gameByPkg(p.optString("pkgName"));
            if (g != null && g.optLong("size") > 0 && g.optInt("versionCode") > p.optInt("versionCode")) {
                JSONObject cat = category(0, g.optString("category"));
                r.put(g.optString("package"), new JSONObject().put("category", g.optString("category"))
                        .put("categoryId", cat == null ? "" : String.valueOf(cat.getInt("id"))).put("gameType", "game")
                        .put("gameId", g.optInt("gameId")).put("description", g.optString("brief"))
                        .put("size", g.optInt("size")).put("versionName", g.optString("versionName"))
                        .put("versionCode", g.optInt("versionCode")).put("sig", g.optString("signature"))
                        .put("appUrl", downloadUrl(g)).put("iconUrl", iconUrl(g)));
            }
        }
        return r;
    }

    /** Fast-download info, or {} for unknown or not downloadable games. */
    public JSONObject downloadInfo(String gameId) throws JSONException {
        JSONObject g = game(gameId);
        if (g == null || g.optLong("size") <= 0) {
            return new JSONObject();
        }
        return new JSONObject().put("appName", g.optString("name")).put("pkgName", g.optString("package"))
                .put("versionName", g.optString("versionName")).put("versionCode", g.optInt("versionCode"))
                .put("appUrl", downloadUrl(g)).put("appIconUrl", iconUrl(g)).put("sig", g.optString("signature"));
    }

    /** The client upgrade, or {} when the client's version code is current. */
    public JSONObject upgrade(int clientVersionCode) throws JSONException {
        JSONObject c = data.getJSONObject("client");
        if (clientVersionCode >= c.getInt("versionCode")) {
            return new JSONObject();
        }
        return new JSONObject().put("versionName", c.getString("versionName")).put("versionCode", c.getInt("versionCode"))
                .put("apk_url", url(c.getString("apk"))).put("desc", c.getString("desc"))
                .put("gameId", c.getInt("gameId")).put("force", c.getBoolean("force"));
    }

    /** Which of the posted packages are games. */
    public JSONObject checkAppIsGame(JSONArray pkgs) throws JSONException {
        JSONArray names = new JSONArray();
        for (int i = 0; i < pkgs.length(); i++) {
            if (gameByPkg(pkgs.optString(i)) != null) {
                names.put(pkgs.optString(i));
            }
        }
        return new JSONObject().put("pkg_names", names)
                .put("effective_time", data.getJSONObject("effectiveTime").getLong("checkAppIsGame"));
    }

    /** Game id and name per posted package (-1 for unknown ones). */
    public JSONObject gameIdsForPkgs(JSONObject pkgs) throws JSONException {
        JSONObject r = new JSONObject();
        for (String pkg : pkgs.keySet()) {
            JSONObject g = gameByPkg(pkg);
            r.put(pkg, new JSONObject().put("game_id", g == null ? -1 : g.optInt("gameId"))
                    .put("game_name", g == null ? "" : g.optString("name")));
        }
        JSONObject t = data.getJSONObject("effectiveTime");
        return r.put("max_effective_time", t.getLong("max")).put("min_effective_time", t.getLong("min"));
    }

    /** Base info per posted game id. */
    public JSONObject gameInfos(JSONArray ids) throws JSONException {
        JSONObject r = new JSONObject();
        for (JSONObject g : games(ids)) {
            r.put(String.valueOf(g.optInt("gameId")), new JSONObject().put("name", g.optString("name"))
                    .put("pkgName", g.optString("package")).put("versionName", g.optString("versionName"))
                    .put("versionCode", g.optInt("versionCode")).put("iconUrl", iconUrl(g)));
        }
        return r;
    }

    /** Notices; the client-upgrade notice (typeId 2) only goes to clients older than the current one. */
    public JSONObject notices(int clientVersionCode) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray arr = data.getJSONArray("notices");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject n = new JSONObject(arr.getJSONObject(i).toString());
            if (n.getInt("typeId") == 2 && clientVersionCode >= data.getJSONObject("client").getInt("versionCode")) {
                continue;
            }
            n.put("targetLocation", url(n.getString("targetLocation")));
            list.put(n);
        }
        return new JSONObject().put("total", list.length()).put("noticelist", list);
    }

    /** The data-pack descriptor: status 200 with the OBB files, 304 for games without one, 500 for unknown games. */
    public JSONObject npk(String gameId, ToLongFunction<String> crc) throws JSONException {
        JSONObject g = game(gameId);
        if (g == null) {
            return new JSONObject().put("status", 500).put("data", new JSONObject());
        }
        if (!hasObb(g)) {
            return new JSONObject().put("status", 304).put("data", new JSONObject());
        }
        JSONArray rel = new JSONArray();
        JSONArray names = new JSONArray();
        JSONArray crcs = new JSONArray();
        JSONArray obb = g.getJSONArray("obb");
        for (int i = 0; i < obb.length(); i++) {
            String name = obb.getJSONObject(i).getString("name");
            rel.put(name);
            names.put(name);
            crcs.put(Long.toHexString(crc.applyAsLong(obbDir(g) + name)));
        }
        String pkg = g.optString("package");
        JSONObject d = new JSONObject().put("Name", g.optString("name")).put("Description", g.optString("brief"))
                .put("appinfo", new JSONObject().put("PackageName", pkg).put("FileSize", g.optLong("size") + obbSize(g)))
                .put("apkinfo", new JSONObject().put("FileSize", g.optLong("size")).put("APKName", pkg + ".apk")
                        .put("DownloadUrl", downloadUrl(g)).put("CRC32", Long.toHexString(crc.applyAsLong(apkPath(g)))))
                .put("dpkinfo", new JSONObject().put("OBBPath", "/Android/obb/" + pkg + "/").put("ZIPPath", "")
                        .put("BaseUrl", new JSONArray().put(base + obbDir(g))).put("RelativeUrl", new JSONArray().put(rel))
                        .put("FileName", new JSONArray().put(names)).put("CRC32", new JSONArray().put(crcs)));
        return new JSONObject().put("status", 200).put("data", d);
    }

    public JSONObject boosterDictionary() throws JSONException {
        // Adds code 0 to a copy, so the stored booster entry stays unchanged.
        return new JSONObject(data.getJSONObject("booster").toString()).put("code", 0);
    }

    /** GCM sender ids, leaving out those the client reports invalid, comma-joined. */
    public String gcmSendIds(String invalidCsv) throws JSONException {
        StringBuilder sb = new StringBuilder();
        JSONArray ids = data.getJSONArray("gcmSendIds");
        List<String> invalid = Arrays.asList((invalidCsv == null ? "" : invalidCsv).split(","));
        for (int i = 0; i < ids.length(); i++) {
            if (!invalid.contains(ids.getString(i))) {
                sb.append(sb.length() > 0 ? "," : "").append(ids.getString(i));
            }
        }
        return sb.toString();
    }
}
