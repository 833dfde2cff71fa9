/*
 * Stand-in for the outside services the app calls (YouTube Data API v3, OAuth userinfo, the v2
 * feed, suggestions, video info and streams, the app's own server); NOT the real services: one
 * local HTTP server on the same paths, with its own data set. Property "foxtube.services" names it.
 */
package com.soldenix.android.foxtube.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldenix.android.foxtube.stubs.StandInData.Account;
import com.soldenix.android.foxtube.stubs.StandInData.ApiError;
import com.sun.net.httpserver.HttpExchange;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;

public class StandInServer {
    public static final String PROPERTY = "foxtube.services";
    /** Scrambled signature lengths the server produces, and the ops ("n:ops" map) that put each right. */
    static final int[] SIG_LENGTHS = {81, 82, 83, 84, 85};
    static final String[] SIG_OPS = {"r,s2,w17", "w26,s3,r", "s1,r,w9,s2", "w44,r,s3,w5", "r,w3,s2,r,w38"};
    static final List<String> QUALITIES = Arrays.asList("240", "360", "720", "1080");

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
    private final Map<String, CountDownLatch> heldStreams = new ConcurrentHashMap<>();

    /** Starts a server on 127.0.0.1:port (0 = a free port); its threads are daemon threads. */
    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        // The dispatcher thread takes its daemon status from the thread that starts it.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        resetPingOptions();
    }

    /** One server per JVM on a free loopback port; sets the "foxtube.services" property to its base URL. */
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

    /** Starts a server (port from args[0], else a free one), prints its base URL and runs until killed. */
    public static void main(String[] args) throws Exception {
        System.out.println(new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
        Thread.sleep(Long.MAX_VALUE);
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

    /** Restores the initial data set, ping options and signature map, and clears the logs. */
    public void reset() {
        data.reset();
        resetPingOptions();
        droppedLengths.clear();
        for (String id : heldStreams.keySet()) releaseStream(id);
        requests.clear();
        logCalls.clear();
    }

    /** The data set (read it inside synchronized (data()) while requests may run). */
    public StandInData data() {
        return data;
    }

    /** Every request so far as "METHOD /path?query". */
    public List<String> requestLog() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The number of requests whose path starts with pathPrefix, e.g. "/youtube/v3/search". */
    public int requestCount(String pathPrefix) {
        int n = 0;
        for (String r : requestLog()) {
            if (r.substring(r.indexOf(' ') + 1).startsWith(pathPrefix)) n++;
        }
        return n;
    }

    /** The decoded query strings of the log.php calls, e.g. "s=sig&hv=3&u=84&c=a". */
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
     * Sets what ping.php sends under name (hashmapversion, yjv, showbgp, releaseTexture, v2nv, any
     * other, or "ehashmap" to send that text instead of the computed map); null removes it.
     */
    public void setPingOption(String name, Object value) {
        if (value == null) pingOptions.remove(name);
        else pingOptions.put(name, value);
    }

    public Object pingOption(String name) {
        return pingOptions.get(name);
    }

    /** Leaves signature length n out of the map ping.php serves (formats still use it). */
    public void dropSignatureLength(int n) {
        droppedLengths.add(n);
    }

    /** The "n:ops" lines ping.php serves (Base64 of this UTF-8 text), joined by \n. */
    public String signatureMap() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SIG_LENGTHS.length; i++) {
            if (!droppedLengths.contains(SIG_LENGTHS[i])) sb.append(sb.length() > 0 ? "\n" : "").append(SIG_LENGTHS[i]).append(':').append(SIG_OPS[i]);
        }
        return sb.toString();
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

    private static String hex(String seed, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; sb.length() < len; i++) sb.append(String.format("%08X", hash(seed + "#" + i)));
        sb.setLength(len);
        if (len > 41) sb.setCharAt(40, '.');
        return sb.toString();
    }

    /** Formats 240, 360, 720 exist for every video, 1080 for hd ones. */
    public boolean hasFormat(String id, String quality) {
        synchronized (data) {
            StandInData.Video v = data.videos.get(id);
            return v != null && QUALITIES.contains(quality) && (v.hd || !quality.equals("1080"));
        }
    }

    /** The length of a format's scrambled signature: 360 and 1080 carry one, 240 and 720 none (0). */
    public int signatureLength(String id, String quality) {
        boolean s = hasFormat(id, quality) && (quality.equals("360") || quality.equals("1080"));
        return s ? SIG_LENGTHS[hash(id + "/" + quality + "/len") % SIG_LENGTHS.length] : 0;
    }

    private static String opsFor(int n) {
        return SIG_OPS[Arrays.binarySearch(SIG_LENGTHS, n)];
    }

    /** The signature a format's url needs (&signature=...), or null when it needs none. */
    public String signature(String id, String quality) {
        int n = signatureLength(id, quality), drop = 0;
        if (n == 0) return null;
        for (String op : opsFor(n).split(",")) drop += op.startsWith("s") ? Integer.parseInt(op.substring(1)) : 0;
        return hex("sig/" + id + "/" + quality, n - drop);
    }

    /** The scrambled "s" of a format: the ops undone right to left on the real signature; null when none. */
    public String scrambledSignature(String id, String quality) {
        String real = signature(id, quality);
        if (real == null) return null;
        String[] ops = opsFor(signatureLength(id, quality)).split(",");
        StringBuilder sb = new StringBuilder(real);
        for (int i = ops.length - 1; i >= 0; i--) {
            int n = ops[i].length() > 1 ? Integer.parseInt(ops[i].substring(1)) : 0;
            if (ops[i].equals("r")) sb.reverse();
            else if (ops[i].startsWith("s")) sb.insert(0, hex("pad/" + id + quality + i, n));
            else swap(sb, n % sb.length());
        }
        return sb.toString();
    }

    private static void swap(StringBuilder sb, int n) {
        char c = sb.charAt(0);
        sb.setCharAt(0, sb.charAt(n));
        sb.setCharAt(n, c);
    }

    /** Applies ops left to right: r reverses, sN drops the first N chars, wN swaps char 0 and N % length. */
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

    /** A format's stream: deterministic per (id, quality), 300-700 KB, mp4 box headers; null when no such format. */
    public byte[] streamBytes(String id, String quality) {
        if (!hasFormat(id, quality)) return null;
        int size = (300 + 100 * QUALITIES.indexOf(quality)) * 1024 + hash(id + "/" + quality + "/size") % (100 * 1024);
        byte[] b = new byte[size];
        byte[] head = ("\0\0\0\u0020ftypisom\0\0\2\0isomiso2avc1mp41" + "    mdatstand-in " + id + " " + quality + "p\n")
                .getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(head, 0, b, 0, head.length);
        System.arraycopy(int4(size - 32), 0, b, 32, 4);
        long x = hash(id + "/" + quality) | 1L;
        for (int i = head.length; i < size; i++) {
            x ^= x << 13;
            x ^= x >>> 7;
            x ^= x << 17;
            b[i] = (byte) x;
        }
        return b;
    }

    private JsonObject videoInfo(String id) {
        JsonArray formats = new JsonArray();
        for (String q : QUALITIES) {
            if (hasFormat(id, q)) {
                formats.add(json("quality", q, "type", "video/mp4", "url", baseUrl + "/videoplayback?id=" + id + "&q=" + q, "s", scrambledSignature(id, q)));
            }
        }
        synchronized (data) {
            return json("video_id", id, "title", data.videos.get(id).title, "formats", formats);
        }
    }

    private void videoplayback(HttpExchange ex, Map<String, String> p) throws IOException {
        String id = p.getOrDefault("id", ""), q = p.getOrDefault("q", "");
        byte[] bytes = streamBytes(id, q);
        if (bytes == null) throw new ApiError(404, "notFound", "No such stream");
        String sig = signature(id, q);
        if (sig != null && !sig.equals(p.get("signature"))) throw new ApiError(403, "forbidden", "Signature missing or wrong");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0, to = bytes.length - 1, code = 200;
        if (range != null) {
            Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
            boolean ok = m.matches() && (m.group(1).length() > 0 || m.group(2).length() > 0);
            if (ok && m.group(1).isEmpty()) {
                from = Math.max(0, bytes.length - Integer.parseInt(m.group(2)));
            } else if (ok) {
                from = Integer.parseInt(m.group(1));
                to = m.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(m.group(2)));
            }
            if (!ok || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                send(ex, 416, null, new byte[0]);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        byte[] body = Arrays.copyOfRange(bytes, from, to + 1);
        CountDownLatch held = heldStreams.get(id);
        if (held == null || body.length <= HELD_AT) {
            send(ex, code, "video/mp4", body);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body, 0, HELD_AT);
            os.flush();
            held.await();
            os.write(body, HELD_AT, body.length - HELD_AT);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static final int HELD_AT = 100 * 1024;

    /** Streams of the video stop after their first HELD_AT bytes until releaseStream, as on a stalled network. */
    public void holdStream(String id) {
        heldStreams.putIfAbsent(id, new CountDownLatch(1));
    }

    public void releaseStream(String id) {
        CountDownLatch held = heldStreams.remove(id);
        if (held != null) held.countDown();
    }

    /** A blank one-grey PNG; the size follows the name (_mq, _hq, _maxres, avatar/...). */
    byte[] png(String name) {
        return images.computeIfAbsent(name, k -> {
            int w = 120, h = 90;
            if (k.startsWith("avatar/")) w = h = 96;
            else if (k.endsWith("_mq")) { w = 320; h = 180; }
            else if (k.endsWith("_hq")) { w = 480; h = 360; }
            else if (k.endsWith("_maxres")) { w = 1280; h = 720; }
            ByteArrayOutputStream raw = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[w + 1];
                Arrays.fill(row, 1, row.length, (byte) (96 + hash(k) % 128));
                for (int y = 0; y < h; y++) z.write(row);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(out, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 0, 0, 0, 0});
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        });
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.writeBytes(int4(body.length));
        out.writeBytes(t);
        out.writeBytes(body);
        out.writeBytes(int4((int) crc.getValue()));
    }

    private static byte[] int4(int n) {
        return new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n};
    }

    // ---- HTTP -----------------------------------------------------------------------------------

    /** A JSON object from name/value pairs: strings, numbers, booleans, JSON elements; null values are left out. */
    static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> res = new LinkedHashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) res.putIfAbsent(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return res;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if (body.length == 0 || "HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void send(HttpExchange ex, int code, JsonObject o) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The account of the bearer token or access_token (null when none); a token that is not valid is a 401. */
    private Account account(HttpExchange ex, Map<String, String> p) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : p.getOrDefault("access_token", p.get("oauth_token"));
        if (token == null || token.isEmpty()) return null;
        Account a = data.accountForToken(token);
        if (a == null) throw new ApiError(401, "authError", "Invalid Credentials");
        return a;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String raw = ex.getRequestURI().getRawQuery();
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + (raw == null ? "" : "?" + raw));
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            byte[] body = in.readAllBytes();
            try {
                route(ex, ex.getRequestMethod(), ex.getRequestURI().getRawPath(), raw, query(raw), body);
            } catch (ApiError e) {
                JsonArray errors = new JsonArray();
                errors.add(json("domain", e.code == 401 ? "global" : "youtube.api", "reason", e.reason, "message", e.getMessage()));
                send(ex, e.code, json("error", json("errors", errors, "code", e.code, "message", e.getMessage())));
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(ex, 500, json("error", json("code", 500, "message", String.valueOf(e))));
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, String raw, Map<String, String> p, byte[] body) throws IOException {
        if (path.startsWith("/youtube/v3/")) {
            Account acct = account(ex, p);
            // Any non-empty key value is accepted here, whereas the real YouTube Data API checks
            // the key and rejects one it does not know.
            if (acct == null && p.getOrDefault("key", "").isEmpty()) throw new ApiError(403, "forbidden", "The request is missing a valid API key.");
            JsonObject in = body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject res = youtube.handle(method, path.substring(12), p, acct, in);
            if (res == null) send(ex, 204, null, new byte[0]);
            else send(ex, 200, res);
            return;
        }
        if (!method.equals("GET") && !method.equals("HEAD")) throw new ApiError(405, "methodNotAllowed", method + " " + path);
        // JSON is sent whatever the alt parameter says, whereas the real v2 feed answered in Atom
        // XML unless alt asked for JSON.
        if (path.equals("/feeds/api/users/default/newsubscriptionvideos")) {
            send(ex, 200, youtube.newSubscriptionVideos(p, account(ex, p)));
        } else if (path.equals("/oauth2/v1/userinfo")) {
            Account a = account(ex, p);
            if (a == null) throw new ApiError(401, "required", "Login Required");
            // verified_email is always true, locale is always "en", and the picture URL points at
            // this server, whereas Google's userinfo reports the account's own values and a
            // Google-hosted picture.
            send(ex, 200, json("id", a.userId, "email", a.email, "verified_email", true, "name", a.name, "given_name", a.name.split(" ")[0],
                    "family_name", a.name.split(" ")[1], "picture", baseUrl + "/img/avatar/" + a.email + ".png", "locale", "en"));
        } else if (path.equals("/complete/search")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><toplevel>");
            for (String s : data.suggestions(p.get("q"))) {
                xml.append("<CompleteSuggestion><suggestion data=\"").append(s.replace("&", "&amp;").replace("\"", "&quot;")
                        .replace("<", "&lt;").replace(">", "&gt;")).append("\"/></CompleteSuggestion>");
            }
            send(ex, 200, "text/xml; charset=UTF-8", xml.append("</toplevel>").toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/img/") && path.endsWith(".png")) {
            send(ex, 200, "image/png", png(URLDecoder.decode(path.substring(5, path.length() - 4), StandardCharsets.UTF_8)));
        } else if (path.equals("/get_video_info")) {
            if (!hasFormat(p.getOrDefault("video_id", ""), "240")) throw new ApiError(404, "videoNotFound", "Unknown video: " + p.get("video_id"));
            send(ex, 200, videoInfo(p.get("video_id")));
        } else if (path.equals("/videoplayback")) {
            videoplayback(ex, p);
        } else if (path.equals("/foxtube-android/ping.php")) {
            List<Object> kv = new ArrayList<>();
            synchronized (pingOptions) {
                for (Map.Entry<String, Object> e : pingOptions.entrySet()) {
                    kv.add(e.getKey());
                    kv.add(e.getValue() instanceof Boolean ? (((Boolean) e.getValue()) ? 1 : 0) : e.getValue());
                }
            }
            JsonObject o = json(kv.toArray());
            if (!o.has("ehashmap")) o.addProperty("ehashmap", Base64.getEncoder().encodeToString(signatureMap().getBytes(StandardCharsets.UTF_8)));
            send(ex, 200, o);
        } else if (path.equals("/foxtube-android/e.txt")) {
            String js = "/* stand-in player script " + pingOption("yjv") + " */\nvar foxtubeSig = function(s) { return s; };\n";
            send(ex, 200, "text/plain; charset=UTF-8", js.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/foxtube/log.php")) {
            logCalls.add(raw == null ? "" : URLDecoder.decode(raw, StandardCharsets.UTF_8));
            send(ex, 200, json("result", "ok"));
        } else if (path.equals("/foxtube-android/check.php")) {
            // The licence check always refuses: there is no way to make it grant.
            send(ex, 200, json("result", "denied"));
        } else {
            throw new ApiError(404, "notFound", "Not found: " + path);
        }
    }
}
