/*
 * Stand-in for the outside services the app calls: YouTube Data API v3, OAuth userinfo, the old
 * v2 gdata feed, search suggestions, YouTube video info and streams, and the app's own server
 * (ping.php, e.txt, log.php, check.php). It is NOT the real services: one small local HTTP server
 * (JDK com.sun.net.httpserver) answering on the same paths, from a data set of its own
 * (StandInData). The app is pointed at it by the system property "foxtube.services".
 */
package com.soldenix.android.foxtube.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldenix.android.foxtube.stubs.StandInData.Account;
import com.soldenix.android.foxtube.stubs.StandInData.ApiError;
import com.soldenix.android.foxtube.stubs.StandInData.Video;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;

public class StandInServer {
    public static final String PROPERTY = "foxtube.services";
    /** Scrambled signature lengths the server produces, and the ops that put each one right. */
    static final int[] SIG_LENGTHS = {81, 82, 83, 84, 85};
    static final String[] SIG_OPS = {"r,s2,w17", "w26,s3,r", "s1,r,w9,s2", "w44,r,s3,w5", "r,w3,s2,r,w38"};
    static final String[] QUALITIES = {"240", "360", "720", "1080"};
    static final String[] ITAGS = {"36", "18", "22", "37"};

    private static StandInServer shared;

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final StandInData data = new StandInData();
    private final StandInYouTube youtube = new StandInYouTube(this, data);
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> logCalls = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Object> pingOptions = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    private final Set<Integer> droppedLengths = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        resetPingOptions();
    }

    /** One server per JVM on a free loopback port; sets the "foxtube.services" property to it. */
    public static synchronized StandInServer startShared() {
        if (shared == null) {
            try {
                shared = new StandInServer(0);
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        System.setProperty(PROPERTY, shared.baseUrl);
        return shared;
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        synchronized (StandInServer.class) {
            if (shared == this) {
                shared = null;
                if (baseUrl.equals(System.getProperty(PROPERTY))) System.clearProperty(PROPERTY);
            }
        }
    }

    /** Restores the initial data set, the ping options and the signature map, and clears the logs. */
    public void reset() {
        data.reset();
        resetPingOptions();
        droppedLengths.clear();
        requests.clear();
        logCalls.clear();
    }

    /** The data set (read it under synchronized (data()) while the server runs). */
    public StandInData data() {
        return data;
    }

    /** Every request so far as "METHOD /path?query". */
    public List<String> requestLog() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Number of requests whose path starts with pathPrefix, e.g. "/youtube/v3/search". */
    public int requestCount(String pathPrefix) {
        int n = 0;
        synchronized (requests) {
            for (String r : requests) {
                if (r.substring(r.indexOf(' ') + 1).startsWith(pathPrefix)) n++;
            }
        }
        return n;
    }

    /** The query strings of the log.php calls, e.g. "s=sig&hv=3&u=84&c=a". */
    public List<String> logCalls() {
        synchronized (logCalls) {
            return new ArrayList<>(logCalls);
        }
    }

    // ---- the app's own server: ping options and the signature map ----------------------------------

    private void resetPingOptions() {
        synchronized (pingOptions) {
            pingOptions.clear();
            pingOptions.put("hashmapversion", 3);
            pingOptions.put("yjv", "1");
            pingOptions.put("showbgp", 0);
            pingOptions.put("releaseTexture", 0);
            pingOptions.put("v2nv", 0);
        }
    }

    /**
     * Sets what ping.php sends under name (hashmapversion, yjv, showbgp, releaseTexture, v2nv, or
     * "ehashmap" to send a raw encoded map instead of the computed one); null removes it.
     */
    public void setPingOption(String name, Object value) {
        if (value == null) pingOptions.remove(name);
        else pingOptions.put(name, value);
    }

    public Object pingOption(String name) {
        return pingOptions.get(name);
    }

    /** Leaves signature length n out of the map ping.php serves (formats keep using it). */
    public void dropSignatureLength(int n) {
        droppedLengths.add(n);
    }

    /** The "n:ops" lines of the served map, joined by \n (ping.php sends them Base64 encoded). */
    public String signatureMap() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SIG_LENGTHS.length; i++) {
            if (droppedLengths.contains(SIG_LENGTHS[i])) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(SIG_LENGTHS[i]).append(':').append(SIG_OPS[i]);
        }
        return sb.toString();
    }

    /** The lengths of scrambled signatures the server produces. */
    public int[] signatureLengths() {
        return SIG_LENGTHS.clone();
    }

    // ---- video info, signatures and streams ---------------------------------------------------

    private static int hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            return ((d[0] & 0x7f) << 24) | ((d[1] & 0xff) << 16) | ((d[2] & 0xff) << 8) | (d[3] & 0xff);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(String s, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; sb.length() < len; i++) {
            sb.append(String.format("%08X", hash(s + "#" + i)));
        }
        sb.setLength(len);
        if (len > 41) sb.setCharAt(40, '.');
        return sb.toString();
    }

    /** True when the format exists: 240, 360, 720 for every video, 1080 for hd ones. */
    public boolean hasFormat(String id, String quality) {
        Video v;
        synchronized (data) {
            v = data.videos.get(id);
        }
        return v != null && Arrays.asList(QUALITIES).contains(quality) && (v.hd || !quality.equals("1080"));
    }

    /** Formats 360 and 1080 carry a scrambled signature; 240 and 720 play as they are. */
    public boolean signatureRequired(String id, String quality) {
        return hasFormat(id, quality) && (quality.equals("360") || quality.equals("1080"));
    }

    /** The length of the scrambled signature of a format (0 when it has none). */
    public int signatureLength(String id, String quality) {
        return signatureRequired(id, quality) ? SIG_LENGTHS[hash(id + "/" + quality + "/len") % SIG_LENGTHS.length] : 0;
    }

    private String opsFor(int n) {
        for (int i = 0; i < SIG_LENGTHS.length; i++) {
            if (SIG_LENGTHS[i] == n) return SIG_OPS[i];
        }
        throw new IllegalArgumentException("no ops for " + n);
    }

    /** The real signature a format's url needs (null when it needs none). */
    public String signature(String id, String quality) {
        int n = signatureLength(id, quality);
        if (n == 0) return null;
        int drop = 0;
        for (String op : opsFor(n).split(",")) {
            if (op.startsWith("s")) drop += Integer.parseInt(op.substring(1));
        }
        return hex("sig/" + id + "/" + quality, n - drop);
    }

    /** The scrambled "s" of a format: the inverse ops applied right to left to the real signature. */
    public String scrambledSignature(String id, String quality) {
        String real = signature(id, quality);
        if (real == null) return null;
        String[] ops = opsFor(signatureLength(id, quality)).split(",");
        StringBuilder sb = new StringBuilder(real);
        for (int i = ops.length - 1; i >= 0; i--) {
            String op = ops[i];
            int n = op.length() > 1 ? Integer.parseInt(op.substring(1)) : 0;
            if (op.equals("r")) {
                sb.reverse();
            } else if (op.startsWith("s")) {
                sb.insert(0, hex("pad/" + id + quality + i, n));
            } else if (op.startsWith("w")) {
                swap(sb, n % sb.length());
            }
        }
        return sb.toString();
    }

    private static void swap(StringBuilder sb, int n) {
        char c = sb.charAt(0);
        sb.setCharAt(0, sb.charAt(n));
        sb.setCharAt(n, c);
    }

    /** Applies "n:ops" ops left to right (r reverse, sN drop N, wN swap 0 and N % length). */
    public static String descramble(String ops, String s) {
        StringBuilder sb = new StringBuilder(s);
        for (String op : ops.split(",")) {
            op = op.trim();
            if (op.equals("r")) sb.reverse();
            else if (op.startsWith("s")) sb.delete(0, Integer.parseInt(op.substring(1)));
            else if (op.startsWith("w")) swap(sb, Integer.parseInt(op.substring(1)) % sb.length());
        }
        return sb.toString();
    }

    /** The stream of a format: deterministic per (id, quality), 300-700 KB, an mp4-like header. */
    public byte[] streamBytes(String id, String quality) {
        if (!hasFormat(id, quality)) return null;
        int qi = Arrays.asList(QUALITIES).indexOf(quality);
        int size = (300 + 100 * qi) * 1024 + hash(id + "/" + quality + "/size") % (100 * 1024);
        byte[] b = new byte[size];
        byte[] head = {0, 0, 0, 0x20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                'i', 's', 'o', 'm', 'i', 's', 'o', '2', 'a', 'v', 'c', '1', 'm', 'p', '4', '1'};
        System.arraycopy(head, 0, b, 0, head.length);
        int mdat = size - 32;
        b[32] = (byte) (mdat >>> 24);
        b[33] = (byte) (mdat >>> 16);
        b[34] = (byte) (mdat >>> 8);
        b[35] = (byte) mdat;
        System.arraycopy(new byte[] {'m', 'd', 'a', 't'}, 0, b, 36, 4);
        byte[] tag = ("stand-in " + id + " " + quality + "p\n").getBytes(StandardCharsets.UTF_8);
        System.arraycopy(tag, 0, b, 40, tag.length);
        long x = hash(id + "/" + quality) | 1L;
        for (int i = 40 + tag.length; i < size; i++) {
            x ^= x << 13;
            x ^= x >>> 7;
            x ^= x << 17;
            b[i] = (byte) x;
        }
        return b;
    }

    private JsonObject videoInfo(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("video_id", id);
        Video v;
        synchronized (data) {
            v = data.videos.get(id);
        }
        o.addProperty("title", v.title);
        com.google.gson.JsonArray formats = new com.google.gson.JsonArray();
        for (int i = 0; i < QUALITIES.length; i++) {
            if (!hasFormat(id, QUALITIES[i])) continue;
            JsonObject f = new JsonObject();
            f.addProperty("quality", QUALITIES[i]);
            f.addProperty("itag", ITAGS[i]);
            f.addProperty("type", "video/mp4");
            f.addProperty("url", baseUrl + "/videoplayback?id=" + id + "&q=" + QUALITIES[i]);
            String s = scrambledSignature(id, QUALITIES[i]);
            if (s != null) f.addProperty("s", s);
            formats.add(f);
        }
        o.add("formats", formats);
        return o;
    }

    private void videoplayback(HttpExchange ex, Map<String, String> p, boolean head) throws IOException {
        String id = p.get("id"), q = p.get("q");
        byte[] bytes = id == null || q == null ? null : streamBytes(id, q);
        if (bytes == null) {
            send(ex, 404, "text/plain", "no such stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (signatureRequired(id, q) && !signature(id, q).equals(p.get("signature"))) {
            send(ex, 403, "text/plain", "signature missing or wrong".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0, to = bytes.length - 1, code = 200;
        if (range != null) {
            Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
            boolean ok = m.matches() && (m.group(1).length() > 0 || m.group(2).length() > 0);
            if (ok && m.group(1).length() == 0) {
                from = Math.max(0, bytes.length - Integer.parseInt(m.group(2)));
            } else if (ok) {
                from = Integer.parseInt(m.group(1));
                if (m.group(2).length() > 0) to = Math.min(to, Integer.parseInt(m.group(2)));
            }
            if (!ok || from >= bytes.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        int len = to - from + 1;
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, len);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes, from, len);
        }
    }

    // ---- images ---------------------------------------------------------------------------------

    /** A blank one-colour greyscale PNG; the size follows the name's suffix (_mq, _hq, _maxres, avatar). */
    byte[] png(String name) {
        byte[] b = images.get(name);
        if (b != null) return b;
        int w = 120, h = 90;
        if (name.startsWith("avatar/")) { w = 96; h = 96; }
        else if (name.endsWith("_mq")) { w = 320; h = 180; }
        else if (name.endsWith("_hq")) { w = 480; h = 360; }
        else if (name.endsWith("_maxres")) { w = 1280; h = 720; }
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[w + 1];
                Arrays.fill(row, 1, row.length, (byte) (96 + hash(name) % 128));
                for (int y = 0; y < h; y++) z.write(row);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 0, 0, 0, 0};
            chunk(out, "IHDR", ihdr);
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            b = out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        images.put(name, b);
        return b;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(int4(body.length));
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.write(int4((int) crc.getValue()));
    }

    private static byte[] int4(int n) {
        return new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n};
    }

    // ---- routing --------------------------------------------------------------------------------

    private static Map<String, String> query(String raw) {
        Map<String, String> res = new LinkedHashMap<>();
        if (raw == null) return res;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            if (!res.containsKey(k)) res.put(k, v);
        }
        return res;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if (body.length == 0 || "HEAD".equals(ex.getRequestMethod())) {
            if (body.length > 0) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject o) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject error(ApiError e) {
        JsonObject item = new JsonObject();
        item.addProperty("domain", e.code == 401 ? "global" : "youtube.api");
        item.addProperty("reason", e.reason);
        item.addProperty("message", e.getMessage());
        JsonObject err = new JsonObject();
        com.google.gson.JsonArray errors = new com.google.gson.JsonArray();
        errors.add(item);
        err.add("errors", errors);
        err.addProperty("code", e.code);
        err.addProperty("message", e.getMessage());
        JsonObject o = new JsonObject();
        o.add("error", err);
        return o;
    }

    private static JsonObject result(String value) {
        JsonObject o = new JsonObject();
        o.addProperty("result", value);
        return o;
    }

    /** The account of a bearer token or access_token; ApiError 401 for a token that is not valid. */
    private Account account(HttpExchange ex, Map<String, String> p) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : p.get("access_token");
        if (token == null) token = p.get("oauth_token");
        if (token == null || token.isEmpty()) return null;
        Account a = data.accountForToken(token);
        if (a == null) throw new ApiError(401, "authError", "Invalid Credentials");
        return a;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String raw = ex.getRequestURI().getRawQuery();
            requests.add(method + " " + path + (raw == null ? "" : "?" + raw));
            Map<String, String> p = query(raw);
            byte[] body = readBody(ex);
            try {
                route(ex, method, path, raw, p, body);
            } catch (ApiError e) {
                sendJson(ex, e.code, error(e));
            } catch (RuntimeException e) {
                e.printStackTrace();
                sendJson(ex, 500, error(new ApiError(500, "backendError", String.valueOf(e))));
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, String raw, Map<String, String> p, byte[] body)
            throws IOException {
        boolean get = method.equals("GET") || method.equals("HEAD");
        if (path.startsWith("/youtube/v3/")) {
            Account acct = account(ex, p);
            if (acct == null && p.getOrDefault("key", "").isEmpty()) {
                throw new ApiError(403, "forbidden", "The request is missing a valid API key.");
            }
            JsonObject json = body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject res = youtube.handle(method, path.substring(12), p, acct, json);
            if (res == null) send(ex, 204, null, new byte[0]);
            else sendJson(ex, 200, res);
        } else if (path.equals("/feeds/api/users/default/newsubscriptionvideos") && get) {
            sendJson(ex, 200, youtube.newSubscriptionVideos(p, account(ex, p)));
        } else if (path.equals("/oauth2/v1/userinfo") && get) {
            Account a = account(ex, p);
            if (a == null) throw new ApiError(401, "required", "Login Required");
            JsonObject o = new JsonObject();
            o.addProperty("id", a.userId);
            o.addProperty("email", a.email);
            o.addProperty("verified_email", true);
            o.addProperty("name", a.name);
            o.addProperty("given_name", a.givenName);
            o.addProperty("family_name", a.familyName);
            o.addProperty("picture", baseUrl + "/img/avatar/" + a.email + ".png");
            o.addProperty("locale", "en");
            sendJson(ex, 200, o);
        } else if (path.equals("/complete/search") && get) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><toplevel>");
            for (String s : data.suggestions(p.get("q"))) {
                xml.append("<CompleteSuggestion><suggestion data=\"").append(s.replace("&", "&amp;").replace("\"", "&quot;")
                        .replace("<", "&lt;").replace(">", "&gt;")).append("\"/></CompleteSuggestion>");
            }
            xml.append("</toplevel>");
            send(ex, 200, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/img/") && path.endsWith(".png") && get) {
            String name = URLDecoder.decode(path.substring(5, path.length() - 4), StandardCharsets.UTF_8);
            send(ex, 200, "image/png", png(name));
        } else if (path.equals("/get_video_info") && get) {
            String id = p.get("video_id");
            if (id == null || !hasFormat(id, "240")) {
                send(ex, 404, "application/json; charset=UTF-8", "{\"status\":\"fail\",\"reason\":\"unknown video\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                sendJson(ex, 200, videoInfo(id));
            }
        } else if (path.equals("/videoplayback") && get) {
            videoplayback(ex, p, method.equals("HEAD"));
        } else if (path.equals("/foxtube-android/ping.php") && get) {
            JsonObject o = new JsonObject();
            synchronized (pingOptions) {
                for (Map.Entry<String, Object> e : pingOptions.entrySet()) {
                    if (e.getValue() instanceof Number) o.addProperty(e.getKey(), (Number) e.getValue());
                    else if (e.getValue() instanceof Boolean) o.addProperty(e.getKey(), ((Boolean) e.getValue()) ? 1 : 0);
                    else o.addProperty(e.getKey(), String.valueOf(e.getValue()));
                }
            }
            if (!o.has("ehashmap")) {
                o.addProperty("ehashmap", Base64.getEncoder().encodeToString(signatureMap().getBytes(StandardCharsets.UTF_8)));
            }
            sendJson(ex, 200, o);
        } else if (path.equals("/foxtube-android/e.txt") && get) {
            String js = "/* stand-in player script " + pingOption("yjv") + " */\nvar foxtubeSig = function(s, ops) { return s; };\n";
            send(ex, 200, "text/plain; charset=UTF-8", js.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/foxtube/log.php") && get) {
            logCalls.add(raw == null ? "" : URLDecoder.decode(raw, StandardCharsets.UTF_8));
            sendJson(ex, 200, result("ok"));
        } else if (path.equals("/foxtube-android/check.php") && get) {
            // The licence check always refuses; there is no way to make it grant.
            sendJson(ex, 200, result("denied"));
        } else {
            send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }
}
