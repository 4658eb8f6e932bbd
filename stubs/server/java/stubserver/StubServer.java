// Stand-in for the store's HTTP back end (API host, download host, web pages), which can't be had
// here. Serves the paths that model.Api and network.NetService call, from catalog.json on 127.0.0.1.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.uc.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StubServer {
    public static final int DEFAULT_PORT = 28641;
    /** Data file; the system property stubserver.catalog overrides the path (relative to the working directory). */
    public static final String CATALOG = System.getProperty("stubserver.catalog", "stubs/server/catalog.json");

    private static StubServer sInstance;

    private final HttpServer mServer;
    /** Listeners on further ports (listenAlso), same routes. */
    private final List<HttpServer> mMoreServers = new CopyOnWriteArrayList<>();
    private final String mBase;
    private volatile Catalog mCatalog;
    /** Decoded bodies of POST requests, per path, in arrival order. */
    private final Map<String, List<String>> mPosts = new ConcurrentHashMap<>();
    /** Raw (still encoded) query strings of all requests, per path, in arrival order. */
    private final Map<String, List<String>> mQueries = new ConcurrentHashMap<>();
    private byte[] mPng;
    /** Range headers of file requests ("" for none), per path, in arrival order. */
    private final Map<String, List<String>> mRanges = new ConcurrentHashMap<>();
    /** Paths of all file requests, in arrival order. */
    private final List<String> mFileRequests = new CopyOnWriteArrayList<>();
    /** File bodies go out at this rate when positive (a slow link); 0 sends them at once. */
    private volatile long mFileBytesPerSecond;
    /** When false, file requests get the whole body with 200 whatever Range they carry. */
    private volatile boolean mRangesSupported = true;
    /** When false, file bodies go out chunked, without a Content-Length. */
    private volatile boolean mFileLengthSent = true;
    /** When 0 or more, the next file reply drops its connection after that many body bytes. */
    private final AtomicLong mCutAfter = new AtomicLong(-1);

    private StubServer(int port) throws Exception {
        mBase = "http://127.0.0.1:" + port;
        mCatalog = new Catalog(Paths.get(CATALOG), mBase);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Starts the server on 127.0.0.1:port, or returns the one already started in this JVM. */
    public static synchronized StubServer start(int port) throws Exception {
        if (sInstance == null) {
            sInstance = new StubServer(port);
        }
        return sInstance;
    }

    /**
     * Serves the same routes on 127.0.0.1:port as well, e.g. port 80 for a fixed host name that a
     * hosts file maps to this machine; a port already served is left as it is.
     */
    public synchronized void listenAlso(int port) throws IOException {
        for (HttpServer s : mMoreServers) {
            if (s.getAddress().getPort() == port) {
                return;
            }
        }
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setExecutor(mServer.getExecutor());
        s.createContext("/", this::handle);
        s.start();
        mMoreServers.add(s);
    }

    public synchronized void stop() {
        for (HttpServer s : mMoreServers) {
            s.stop(0);
        }
        mServer.stop(0);
        synchronized (StubServer.class) {
            sInstance = null;
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("stub store server on " + s.getBaseUrl() + " (data " + CATALOG + ")");
    }

    public String getBaseUrl() {
        return mBase;
    }

    public Catalog getCatalog() {
        return mCatalog;
    }

    /** Decoded bodies posted to path (e.g. "/stat.html"), oldest first. */
    public List<String> getPosts(String path) {
        List<String> list = mPosts.get(path);
        return list == null ? new ArrayList<String>() : new ArrayList<>(list);
    }

    /** Raw query strings sent to path (e.g. "/search.html"), exactly as they came, oldest first. */
    public List<String> getQueries(String path) {
        List<String> list = mQueries.get(path);
        return list == null ? new ArrayList<String>() : new ArrayList<>(list);
    }

    /** Range headers sent for a file path (e.g. "/apk/a.b-3.apk"), "" for a request without one, oldest first. */
    public List<String> getRanges(String path) {
        List<String> list = mRanges.get(path);
        return list == null ? new ArrayList<String>() : new ArrayList<>(list);
    }

    /** Paths of the file requests (APKs, OBBs), oldest first. */
    public List<String> getFileRequests() {
        return new ArrayList<>(mFileRequests);
    }

    public void setFileBytesPerSecond(long bytesPerSecond) {
        mFileBytesPerSecond = bytesPerSecond;
    }

    public void setRangesSupported(boolean supported) {
        mRangesSupported = supported;
    }

    public void setFileLengthSent(boolean sent) {
        mFileLengthSent = sent;
    }

    /** The next file reply (one only) breaks off after bytes of its body, as a lost connection. */
    public void cutNextFileReplyAfter(long bytes) {
        mCutAfter.set(bytes);
    }

    /** Forgets the recorded posts and reloads the data file (drops posted comments and scores). */
    public synchronized void reset() throws Exception {
        mPosts.clear();
        mRanges.clear();
        mFileRequests.clear();
        mQueries.clear();
        mCutAfter.set(-1);
        mCatalog = new Catalog(Paths.get(CATALOG), mBase);
    }

    private void record(String path, String body) {
        mPosts.computeIfAbsent(path, k -> new CopyOnWriteArrayList<String>()).add(body);
    }

    // ---- routing -----------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            if (ex.getResponseCode() == -1) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (ex.getRequestURI().getRawQuery() != null) {
            mQueries.computeIfAbsent(path, k -> new CopyOnWriteArrayList<String>()).add(ex.getRequestURI().getRawQuery());
        }
        byte[] body = readAll(ex.getRequestBody());
        Catalog c = mCatalog;
        switch (path) {
            // §2 literal endpoints
            case "/update.html": {
                String posted = gunzipText(body);
                record(path, posted);
                sendJson(ex, c.upgradable(new JSONArray(posted)));
                return;
            }
            case "/init.html": {
                String form = new String(body, StandardCharsets.UTF_8);
                // a form body: the base64 comes URL-encoded, as a form server reads it
                String data = urlDecode(form.startsWith("data=") ? form.substring(5) : form);
                record(path, gunzipText(Base64.getMimeDecoder().decode(data)));
                sendJson(ex, Catalog.ok());
                return;
            }
            case "/downloadinfo.html":
                sendJson(ex, c.downloadInfo(q.get("gameId")));
                return;
            case "/upgrade.html":
                sendJson(ex, c.upgrade(toInt(q.get("vc"), 0)));
                return;
            case "/feedback":
                record(path, form(body).get("feedback"));
                sendJson(ex, Catalog.ok());
                return;
            case "/tclient/checkappisgame.html": {
                String posted = gunzipText(m9Decode(body));
                record(path, posted);
                send(ex, 200, "binary/octet-stream", m9Encode(gzip(c.checkAppIsGame(new JSONArray(posted)).toString())));
                return;
            }
            case "/tclient/getgameidforpkg.html": {
                String posted = gunzipText(body);
                record(path, posted);
                sendGzip(ex, c.gameIdsForPkgs(new JSONObject(posted)));
                return;
            }
            case "/getgameinfos.html": {
                String posted = gunzipText(body);
                record(path, posted);
                sendGzip(ex, c.gameInfos(new JSONArray(posted)));
                return;
            }
            case "/tclient/getnoticelist.html":
                record(path, gunzipText(m9Decode(body)));
                sendGzip(ex, c.notices(toInt(q.get("version_code"), 0)));
                return;
            case "/npkinfo.html":
                send(ex, 200, "binary/octet-stream", m9Encode(gzip(c.npk(q.get("gameId"), this::crc).toString())));
                return;
            case "/stat.html":
            case "/crashlog.html":
                record(path, gunzipText(body));
                send(ex, 200, "text/plain", new byte[0]);
                return;
            case "/addon.html":
                sendHtml(ex, page("Games for you", c.games()));
                return;
            default:
                break;
        }
        // §4 Api endpoints: GET with query parameters, or POST forms (parameters may come either way)
        if ("POST".equals(ex.getRequestMethod()) && body.length > 0) {
            q.putAll(form(body));
            record(path, new String(body, StandardCharsets.UTF_8));
        }
        int page = toInt(q.get("page"), 1);
        int size = toInt(q.get("pagesize"), 10);
        switch (path) {
            case "/applist.html":
                sendJson(ex, c.home(page, size));
                return;
            case "/banner.html":
                sendJson(ex, c.banners());
                return;
            case "/daily3.html":
                sendJson(ex, c.daily3());
                return;
            case "/category.html":
                sendJson(ex, c.categories(toInt(q.get("type"), 0)));
                return;
            case "/categorydetail.html":
                sendJson(ex, c.categoryDetail(q.get("catekey"), q.get("type"), page, size));
                return;
            case "/rank.html":
                sendJson(ex, c.rank(q.get("type"), page, size));
                return;
            case "/featured.html":
                sendJson(ex, c.featured(q.get("type"), page, size));
                return;
            case "/featuredetail.html":
                sendJson(ex, c.featuredDetail(q.get("colmid"), page, size));
                return;
            case "/appdetail.html":
                sendJson(ex, c.appDetail(q.get("gameId")));
                return;
            case "/appcommon.html":
                sendJson(ex, c.appCommon());
                return;
            case "/comments.html":
                sendJson(ex, c.comments(q.get("gameId"), page, toInt(q.get("pagesize"), 5)));
                return;
            case "/comment.html":
                sendJson(ex, c.addComment(q.get("gameId"), q.containsKey("model") ? q.get("model") : "Guest", q.get("content")));
                return;
            case "/score.html":
                sendJson(ex, c.score(q.get("gameId")));
                return;
            case "/rate.html":
                sendJson(ex, c.addScore(q.get("gameId"), toInt(q.get("score"), -1)));
                return;
            case "/pkgdetail.html":
                sendJson(ex, c.pkgDetail(q.get("pkgName")));
                return;
            case "/search.html":
                // the reply's key is the keyword in the encoded form it came in
                sendJson(ex, c.search(q.get("keyword"), rawParam(ex.getRequestURI().getRawQuery(), "keyword")));
                return;
            case "/searchlist.html":
                sendJson(ex, c.searchList(q.get("keyword"), toInt(q.get("catId"), 0), q.get("type"), page, size));
                return;
            case "/hotgames.html":
                sendJson(ex, c.hotGames(page, size));
                return;
            case "/otherplaying.html":
                sendJson(ex, c.otherPlaying(toInt(q.get("max"), 100), toInt(q.get("count"), 18)));
                return;
            case "/boosterdict.html":
                sendJson(ex, c.boosterDictionary());
                return;
            case "/gcm/sendids.html":
                sendJson(ex, Catalog.ok().put("sendIds", c.gcmSendIds(q.get("invalid"))));
                return;
            case "/gcm/register.html":
            case "/gcm/update.html":
                sendJson(ex, Catalog.ok());
                return;
            default:
                break;
        }
        // files: images, detail pages, APK/OBB bodies
        if (path.startsWith("/img/") && path.endsWith(".png")) {
            send(ex, 200, "image/png", c.landscapeImage(path) ? png(160, 96) : png());
            return;
        }
        Matcher m = Pattern.compile("/game/(\\d+)\\.html").matcher(path);
        if (m.matches() && c.game(m.group(1)) != null) {
            List<JSONObject> one = new ArrayList<>();
            one.add(c.game(m.group(1)));
            sendHtml(ex, page(one.get(0).optString("name"), one));
            return;
        }
        long size2 = c.fileSize(path);
        if (size2 >= 0) {
            sendFile(ex, path, size2);
            return;
        }
        send(ex, 404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8));
    }

    // ---- files -------------------------------------------------------------------------------

    /** Deterministic content of a served file: byte i depends on the path and i only. */
    static byte fileByte(int seed, long i) {
        long x = (i + 1) * 0x9E3779B97F4A7C15L + seed;
        return (byte) (x >>> 56);
    }

    /** CRC32 of the bytes served for a file path. */
    public long crc(String path) {
        long size = mCatalog.fileSize(path);
        int seed = path.hashCode();
        CRC32 crc = new CRC32();
        byte[] buf = new byte[8192];
        for (long off = 0; off < size; off += buf.length) {
            int n = (int) Math.min(buf.length, size - off);
            for (int i = 0; i < n; i++) {
                buf[i] = fileByte(seed, off + i);
            }
            crc.update(buf, 0, n);
        }
        return crc.getValue();
    }

    /** 200 with the whole body, 206 for "Range: bytes=a-b" (or "a-"), 416 when a is past the end. */
    private void sendFile(HttpExchange ex, String path, long total) throws IOException {
        long from = 0;
        long to = total - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        mRanges.computeIfAbsent(path, k -> new CopyOnWriteArrayList<String>()).add(range == null ? "" : range);
        mFileRequests.add(path);
        if (!mRangesSupported) {
            range = null;
        }
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            if (m.group(2).length() > 0) {
                to = Math.min(Long.parseLong(m.group(2)), total - 1);
            }
            if (from >= total || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        ex.getResponseHeaders().set("Content-Type", path.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = to - from + 1;
        if (length == 0) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, mFileLengthSent ? length : 0);
        long cut = mCutAfter.getAndSet(-1);
        int seed = path.hashCode();
        byte[] buf = new byte[8192];
        OutputStream out = ex.getResponseBody();
        for (long off = from; off <= to; off += buf.length) {
            if (cut >= 0 && off - from >= cut) {
                out.flush();
                // closing the exchange short of its length drops the connection
                throw new IOException("reply cut after " + cut + " bytes");
            }
            int n = (int) Math.min(buf.length, to - off + 1);
            for (int i = 0; i < n; i++) {
                buf[i] = fileByte(seed, off + i);
            }
            out.write(buf, 0, n);
            long rate = mFileBytesPerSecond;
            if (rate > 0) {
                out.flush();
                try {
                    Thread.sleep(n * 1000L / rate);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        out.flush();
    }

    /** The placeholder image: a solid 96x96 square (RGB, 8 bits), written as PNG chunks. */
    private synchronized byte[] png() throws IOException {
        if (mPng == null) {
            mPng = png(96, 96);
        }
        return mPng;
    }

    /** A solid width x height placeholder image. */
    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0); // filter type none
            for (int x = 0; x < width; x++) {
                raw.write(new byte[]{(byte) 0x3A, (byte) 0x8F, (byte) 0xD9});
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(idat);
        raw.writeTo(z);
        z.close();
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] head = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(head);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(head);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- web pages ---------------------------------------------------------------------------

    /** A page listing games, each with buttons calling the client's JS bridge through window.prompt. */
    private String page(String title, List<JSONObject> games) throws Exception {
        JSONObject args = new JSONObject();
        StringBuilder rows = new StringBuilder();
        for (JSONObject g : games) {
            if (g.optLong("size") <= 0) {
                continue;
            }
            int id = g.optInt("gameId");
            args.put(String.valueOf(id), new JSONObject().put("pkgName", g.optString("package"))
                    .put("appName", g.optString("name")).put("versionName", g.optString("versionName"))
                    .put("versionCode", String.valueOf(g.optInt("versionCode"))).put("appUrl", mCatalog.downloadUrl(g))
                    .put("appIconUrl", mCatalog.iconUrl(g)).put("sig", g.optString("signature")).put("gameId", id)
                    .put("detail_game_url", mCatalog.detailUrl(g)));
            rows.append("<li><img src=\"").append(mCatalog.iconUrl(g)).append("\" width=\"48\"> ")
                    .append(esc(g.optString("name"))).append(" <span class=\"state\" data-pkg=\"")
                    .append(esc(g.optString("package"))).append("\"></span>\n");
            String[][] buttons = {{"downloadApp", "Download"}, {"stopDownloadTask", "Pause"}, {"resumeDownloadTask", "Resume"},
                    {"installApp", "Install"}, {"startupApp", "Open"}, {"openDetailGame", "Details"}};
            for (String[] b : buttons) {
                rows.append(" <button onclick=\"call('").append(b[0]).append("', game(").append(id).append("))\">")
                        .append(b[1]).append("</button>");
            }
            rows.append("\n<p>").append(esc(g.optString("intro"))).append("</p></li>\n");
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title>\n"
                + "<script>\n"
                + "var games = " + args + ";\n"
                + "function game(id) { return JSON.parse(JSON.stringify(games[id])); }\n"
                + "var callbacks = {}, nextId = 1;\n"
                + "function call(method, args, cb) {\n"
                + "  var id = nextId++; callbacks[id] = cb; args.callbackId = String(id);\n"
                + "  return window.prompt(JSON.stringify({clz: 'BrivoViaClient', method: method, args: args}));\n"
                + "}\n"
                + "function callNoArgs(method) { return window.prompt(JSON.stringify({clz: 'BrivoViaClient', method: method})); }\n"
                + "function showState(pkg, state) {\n"
                + "  var el = document.querySelector('[data-pkg=\"' + pkg + '\"]'); if (el) el.textContent = 'state ' + state;\n"
                + "}\n"
                + "window.JSBridge = {onCallback: function (id, data) {\n"
                + "  var cb = callbacks[id]; delete callbacks[id]; if (cb) cb(data);\n"
                + "}};\n"
                + "window.BrivoViaClient = {onDownloadStateChange: function (pkg, versionCode, state) { showState(pkg, state); }};\n"
                + "window.onload = function () {\n"
                + "  var spans = document.querySelectorAll('.state');\n"
                + "  for (var i = 0; i < spans.length; i++) (function (pkg) {\n"
                + "    call('getPackageState', {pkgName: pkg}, function (d) { showState(pkg, d.state); });\n"
                + "  })(spans[i].getAttribute('data-pkg'));\n"
                + "};\n"
                + "</script></head><body>\n<h1>" + esc(title) + "</h1>\n"
                + "<button onclick=\"callNoArgs('openBrivoViaStore')\">Store</button>"
                + " <button onclick=\"callNoArgs('closeAddon')\">Close</button>\n<ul>\n"
                + rows + "</ul></body></html>\n";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    // ---- codecs and helpers ------------------------------------------------------------------

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(out);
        gz.write(text.getBytes(StandardCharsets.UTF_8));
        gz.close();
        return out.toByteArray();
    }

    /** UTF-8 text of a gzip body; bodies that are not gzip are taken as they are. */
    static String gunzipText(byte[] body) throws IOException {
        if (body.length < 2 || (body[0] & 0xFF) != 0x1F || (body[1] & 0xFF) != 0x8B) {
            return new String(body, StandardCharsets.UTF_8);
        }
        return new String(readAll(new GZIPInputStream(new ByteArrayInputStream(body))), StandardCharsets.UTF_8);
    }

    static byte[] m9Encode(byte[] plain) {
        return MessageDigest.m9Encode(5, plain, new int[16]);
    }

    /** The payload of an m9 buffer: decoded in place, then bytes [8, length - 2). */
    static byte[] m9Decode(byte[] raw) throws IOException {
        if (!MessageDigest.m9Decode(raw, new int[16])) {
            throw new IOException("bad m9 body");
        }
        byte[] payload = new byte[raw.length - 10];
        System.arraycopy(raw, 8, payload, 0, payload.length);
        return payload;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                // imei holds raw (not URL-encoded) base64; a search keyword encodes spaces as %20
                // and keeps '+' as it is
                String value = pair.substring(eq + 1);
                String key = pair.substring(0, eq);
                map.put(key, key.equals("imei") ? value
                        : urlDecode(key.equals("keyword") ? value.replace("+", "%2B") : value));
            }
        }
        return map;
    }

    static String rawParam(String rawQuery, String name) {
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    static Map<String, String> form(byte[] body) {
        return query(new String(body, StandardCharsets.UTF_8).trim());
    }

    static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private void sendJson(HttpExchange ex, JSONObject json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A raw gzip body (the client gunzips it itself; no Content-Encoding header).
     */
    private void sendGzip(HttpExchange ex, JSONObject json) throws IOException {
        send(ex, 200, "application/octet-stream", gzip(json.toString()));
    }

    private void sendHtml(HttpExchange ex, String html) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }
}
