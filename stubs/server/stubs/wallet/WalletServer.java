/*
 * STAND-IN for the e-wallet server (NetworkRequest.URL_ROOT_TAI_CHINH and every path under it, the
 * 203.0.113.10 e-mail and statement addresses, the media/finance image hosts), which can't be had.
 * It is plain Java on the JDK's HTTP server (paths in Routes.java and Routes2.java; Gson, and ZXing for
 * the QR images it makes) and keeps a small in-memory state (wallets, sessions,
 * OTPs, linked bank accounts, saved beneficiaries, bills, savings books, business transactions,
 * push messages, QR codes, images) seeded from seed.json beside this file. Replies are computed
 * from the request and that state, as plain JSON (TienIch.giaiMaDuLieu passes JSON through).
 * Requests sent by NetworkRequest.callPostRequest are decoded with the prefix and TripleDES keys
 * of the stand-ins' settings (stubs/stand-in.properties, or -Dvivimass.settings=<file>), the same
 * values that the native stand-in stubs/native/card.c hands to the app.
 *
 * Start from a shell: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.wallet.WalletServer
 *   (port 18080, or -Dvivimass.port=N); then run the app with -Dvivimass.server=http://127.0.0.1:18080/
 * Start from a test: WalletServer.startForTests() before anything touches NetworkRequest. It starts
 *   one server per JVM on the port of -Dvivimass.server if that is set, else on a free loopback
 *   port, and sets vivimass.server to it. Codes "sent by SMS": GET <root>stubs/sms?phone=<phone>
 *   or WalletServer.lastSms(phone). Messages to a wallet also wait as its pushes (WalletServer.takePushes(id) or
 *   GET <root>stubs/pushes?id=), which the host hands to the app's PushNotificationService as Firebase would.
 */
package stubs.wallet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class WalletServer {
    /** A reply that the handler wants to stop with (error code and message). */
    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    /** One request: path (no leading slash), query, JSON body (decoded envelope, form or {}), host. */
    static class Req {
        String path, host;
        Map<String, String> q = new HashMap<>();
        JsonObject b = new JsonObject();
        byte[] raw;
        String s(String... names) { for (String n : names) { String v = str(b, n); if (v.isEmpty()) v = q.getOrDefault(n, ""); if (!v.isEmpty()) return v; } return ""; }
        double d(String... names) { String v = s(names); try { return v.isEmpty() ? 0 : Double.parseDouble(v); } catch (NumberFormatException e) { return 0; } }
    }

    interface Handler { Object handle(Req r) throws Exception; }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    static final Map<String, String> SMS = new HashMap<>();
    private static WalletServer shared;

    final Map<String, Handler> routes = new LinkedHashMap<>();
    final JsonObject st;
    final Properties settings = new Properties();
    final SecureRandom random = new SecureRandom();
    final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    HttpServer http;
    String host = "127.0.0.1";   // Host of the request being answered, for the links put in replies

    public WalletServer() throws Exception {
        String file = System.getProperty("vivimass.settings", "stubs/stand-in.properties");
        try (InputStream in = new FileInputStream(file)) { settings.load(in); }
        st = JsonParser.parseString(resource("seed.json")).getAsJsonObject();
        for (String k : new String[]{"sessions", "pending", "uploads", "tokens", "pushes"}) if (!st.has(k)) st.add(k, new JsonObject());
        for (String k : new String[]{"wallets", "transactions", "linked", "accUsed", "books", "qrs", "devices", "emails", "lookups", "notices", "messages",
                "vidCommands", "cards", "agents", "products", "bankAccounts", "bills", "promotions", "companyTransactions", "images", "categories", "phanLoai"})
            if (!st.has(k)) st.add(k, new JsonArray());
        Routes.register(this);
    }

    static String resource(String name) throws Exception {
        InputStream in = WalletServer.class.getResourceAsStream(name);
        if (in == null) return new String(Files.readAllBytes(Paths.get("stubs/server/stubs/wallet", name)), StandardCharsets.UTF_8);
        try (InputStream i = in) { return new String(i.readAllBytes(), StandardCharsets.UTF_8); }
    }

    public String setting(String key) { return settings.getProperty(key, ""); }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("vivimass.port", args.length > 0 ? args[0] : "18080"));
        WalletServer s = new WalletServer().start(port);
        System.out.println("wallet stand-in on " + s.root() + "  (run the app with -Dvivimass.server=" + s.root() + ")");
    }

    /** One server per JVM for tests; see the top of this file. */
    public static synchronized WalletServer startForTests() throws Exception {
        if (shared != null) return shared;
        String root = System.getProperty("vivimass.server");
        int port = root == null ? 0 : URI.create(root).getPort();
        shared = new WalletServer();
        try {
            shared.start(port);
        } catch (BindException e) {
            // another class loader of this JVM already serves that port: its state is the one the app sees
            return shared;
        }
        if (root == null) System.setProperty("vivimass.server", shared.root());
        return shared;
    }

    public WalletServer start(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        return this;
    }

    public void stop() { http.stop(0); }

    public String root() { return http == null ? System.getProperty("vivimass.server") : "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public static String lastSms(String phone) { synchronized (SMS) { return SMS.get(phone); } }

    /** A part of the state of the test server (e.g. "emails", "transactions"), for tests; also GET <root>stubs/state?list=. */
    public static JsonElement state(String name) { synchronized (shared) { return shared.st.get(name).deepCopy(); } }

    /** The pushes waiting for a wallet's device (each the inbox message as JSON), handed over once; also GET <root>stubs/pushes?id=. */
    public static java.util.List<String> takePushes(String walletId) {
        java.util.List<String> out = new java.util.ArrayList<>();
        synchronized (shared) {
            JsonElement waiting = shared.st.getAsJsonObject("pushes").remove(walletId);
            if (waiting != null) for (JsonElement m : waiting.getAsJsonArray()) out.add(GSON.toJson(m));
        }
        return out;
    }

    // ---------------------------------------------------------------- HTTP

    void serve(HttpExchange ex) {
        try {
            Req r = new Req();
            r.path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            r.host = ex.getRequestHeaders().getFirst("Host");
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) for (String kv : query.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) r.q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            }
            r.raw = ex.getRequestBody().readAllBytes();
            r.b = decodeBody(new String(r.raw, StandardCharsets.UTF_8), ex.getRequestHeaders().getFirst("Content-Type"));
            Object out;
            synchronized (this) { out = dispatch(r); }
            byte[] bytes;
            String type = "application/json; charset=utf-8";
            if (out instanceof byte[]) { bytes = (byte[]) out; type = "image/png"; }
            else bytes = (out instanceof String ? (String) out : GSON.toJson((JsonElement) out)).getBytes(StandardCharsets.UTF_8);
            if (out instanceof String) type = "text/plain; charset=utf-8";
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : bytes.length);
            if (out != null) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        } catch (Exception e) {
            e.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    Object dispatch(Req r) throws Exception {
        if (r.host != null) host = r.host;
        // vmNoiBo/..., email/... and services/media/... are the same server behind other hosts
        String p = r.path.replaceFirst("^vmNoiBo/", "vmbank/").replaceFirst("^email/services/email/", "vmbank/services/emailPublic/")
                .replaceFirst("^services/media/", "vmbank/services/media/");
        Handler h = routes.get(p);
        if (h == null) for (Map.Entry<String, Handler> e : routes.entrySet())
            if (e.getKey().endsWith("*") && p.startsWith(e.getKey().substring(0, e.getKey().length() - 1))) { h = e.getValue(); break; }
        if (h == null && p.matches("(?i).*\\.(png|jpe?g)$")) return image(p);   // pictures the app links to (wallpapers)
        if (h == null) { System.out.println("wallet stand-in: no handler for " + r.path); return null; }
        try {
            return h.handle(r);
        } catch (Fail f) {
            return msg(f.code, f.getMessage(), null);
        }
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    /** Body: plain JSON, the envelope of callPostRequest (prefix + 3DES), or a form (uploads). */
    JsonObject decodeBody(String body, String contentType) {
        body = body.trim();
        if (body.isEmpty()) return new JsonObject();
        if (!body.startsWith("{")) {
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                JsonObject o = new JsonObject();
                for (String kv : body.split("&")) { int i = kv.indexOf('='); if (i > 0) o.addProperty(dec(kv.substring(0, i)), dec(kv.substring(i + 1))); }
                return o;
            }
            String prefix = setting("card.prefix");
            if (body.startsWith(prefix)) body = body.substring(prefix.length());
            body = tripleDes(Cipher.DECRYPT_MODE, body);
        }
        JsonElement e = JsonParser.parseString(body);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** The envelope of common.CynelinSercurityFunc: DESede/ECB/PKCS5Padding, key1+key2+key3, Base64. */
    String tripleDes(int mode, String data) {
        try {
            byte[] key = Arrays.copyOf((setting("card.key1") + setting("card.key2") + setting("card.key3")).getBytes(StandardCharsets.UTF_8), 24);
            Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            c.init(mode, new SecretKeySpec(key, "DESede"));
            if (mode == Cipher.ENCRYPT_MODE) return Base64.getEncoder().encodeToString(c.doFinal(data.getBytes(StandardCharsets.UTF_8)));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Fail(99, "Dữ liệu gửi không giải mã được");
        }
    }

    // ---------------------------------------------------------------- reply helpers

    static JsonObject msg(int code, String content, Object result) {
        JsonObject o = new JsonObject();
        o.addProperty("msgCode", code);
        o.addProperty("msgContent", content);
        o.addProperty("msgContent_en", code == 1 ? "Success" : content);
        o.add("result", result == null ? JsonNull.INSTANCE : result instanceof JsonElement ? (JsonElement) result : GSON.toJsonTree(result));
        return o;
    }

    static JsonObject ok(Object result) { return msg(1, "Thành công", result); }

    static String str(JsonObject o, String n) {
        JsonElement e = o == null ? null : o.get(n);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double num(JsonObject o, String n) { String s = str(o, n); try { return s.isEmpty() ? 0 : Double.parseDouble(s); } catch (NumberFormatException e) { return 0; } }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] == null ? JsonNull.INSTANCE : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    JsonArray list(String name) { return st.getAsJsonArray(name); }

    JsonObject find(String list, String field, String value) {
        if (value == null || value.isEmpty()) return null;
        for (JsonElement e : list(list)) if (str(e.getAsJsonObject(), field).equalsIgnoreCase(value)) return e.getAsJsonObject();
        return null;
    }

    String newId(String prefix) { return prefix + ids.incrementAndGet(); }

    String url(Req r, String pathAndQuery) { return "http://" + r.host + "/" + pathAndQuery; }

    // ---------------------------------------------------------------- wallets, sessions, money

    JsonObject wallet(String idOrPhone) {
        if (idOrPhone == null || idOrPhone.isEmpty()) return null;
        JsonObject w = find("wallets", "id", idOrPhone);
        return w != null ? w : find("wallets", "phone", idOrPhone);
    }

    /** The wallet a request acts for; a session that is sent must be live (else 26, as the app checks). */
    JsonObject user(Req r, String... fields) {
        String session = r.s("secssion", "session");
        if (!session.isEmpty()) {
            JsonObject s = st.getAsJsonObject("sessions").getAsJsonObject(session);
            if (s == null) throw new Fail(26, "Phiên đăng nhập đã hết hạn, vui lòng đăng nhập lại");
        }
        JsonObject w = wallet(r.s(fields.length > 0 ? fields : new String[]{"user", "id", "idVi", "fromAcc", "phone"}));
        if (w == null) throw new Fail(2, "Tài khoản ví không tồn tại");
        return w;
    }

    String newSession(JsonObject w) {
        String s = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        st.getAsJsonObject("sessions").add(s, obj("user", str(w, "id"), "time", System.currentTimeMillis()));
        return s;
    }

    /** An OTP, token or password the request carries is checked; none sent means none asked for. */
    void checkAuth(JsonObject w, Req r) {
        String t = r.s("token", "otpConfirm", "OtpConfirm", "otp", "maXacThuc");
        if (t.isEmpty()) return;
        if (t.equals(str(w, "password")) || t.equalsIgnoreCase(md5(str(w, "password"))) || t.equals(lastSms(str(w, "phone")))) return;
        String seed = str(w, "seed");
        if (!seed.isEmpty() && totpMatches(seed, t)) return;
        throw new Fail(3, "Mã xác thực không đúng");
    }

    /** Moves money between two balances (null = outside the wallets) and writes the statement. */
    JsonObject move(JsonObject from, JsonObject to, double amount, String desc, String kind) {
        if (amount <= 0) throw new Fail(4, "Số tiền không hợp lệ");
        if (from != null && num(from, "balance") < amount) throw new Fail(5, "Số dư không đủ để thực hiện giao dịch");
        if (from != null) from.addProperty("balance", num(from, "balance") - amount);
        if (to != null) to.addProperty("balance", num(to, "balance") + amount);
        JsonObject t = obj("maGiaoDich", newId(""), "time", System.currentTimeMillis(), "fromAcc", from == null ? kind : str(from, "id"),
                "toAcc", to == null ? kind : str(to, "id"), "amount", amount, "desc", desc, "type", kind,
                "fromBalance", from == null ? 0 : num(from, "balance"), "toBalance", to == null ? 0 : num(to, "balance"));
        list("transactions").add(t);
        return t;
    }

    /** A message to a wallet: kept in its inbox and waiting as a push for its device. */
    JsonObject push(JsonObject to, Object... aps) {
        JsonObject a = obj("sound", "default", "alertId", newId("M"), "recipient", str(to, "id"), "funcID", 2, "time", System.currentTimeMillis(), "appId", 5,
                "statusShow", 0, "status", 0);
        for (int i = 0; i < aps.length; i += 2) a.add((String) aps[i], GSON.toJsonTree(aps[i + 1]));
        JsonObject m = obj("aps", a);
        list("messages").add(m);
        JsonObject pushes = st.getAsJsonObject("pushes");
        if (!pushes.has(str(to, "id"))) pushes.add(str(to, "id"), new JsonArray());
        pushes.getAsJsonArray(str(to, "id")).add(m);
        return m;
    }

    /** An SMS code for phone, with a new token seed wrapped by it (seedStart), as token.Encoding does. */
    JsonObject issueSeed(String phone, String purpose, JsonObject extra) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        byte[] seed = new byte[20];
        random.nextBytes(seed);
        String seedHex = hex(seed);
        JsonObject p = obj("phone", phone, "purpose", purpose, "seed", seedHex, "code", code, "time", System.currentTimeMillis());
        if (extra != null) p.add("data", extra);
        st.getAsJsonObject("pending").add(purpose + ":" + phone, p);
        sms(phone, code);
        return obj("phone", phone, "seedStart", seedByPin(seedHex, code, 1));
    }

    void sms(String phone, String code) {
        synchronized (SMS) { SMS.put(phone, code); }
        System.out.println("wallet stand-in: SMS to " + phone + ": " + code);
    }

    /** The pending step of purpose for phone, whose OTP (TOTP of its seed, or the SMS code) must match. */
    JsonObject confirm(String purpose, String phone, String otp) {
        JsonObject p = st.getAsJsonObject("pending").getAsJsonObject(purpose + ":" + phone);
        if (p == null) throw new Fail(6, "Không có yêu cầu nào chờ xác thực");
        if (!otp.equals(str(p, "code")) && !totpMatches(str(p, "seed"), otp)) throw new Fail(3, "Mã xác thực không đúng");
        st.getAsJsonObject("pending").remove(purpose + ":" + phone);
        return p;
    }

    // ---------------------------------------------------------------- the app's own algorithms (token.*)

    /** token.Encoding: each seed byte plus (sign 1) or minus (-1) the matching byte of SHA-256(pin). */
    public static String seedByPin(String seedHex, String pin, int sign) {
        byte[] s = unhex(seedHex), p = sha256(pin.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < s.length; i++) s[i] = (byte) (s[i] + sign * p[i]);
        return hex(s);
    }

    /** token.GenOtp.getOTP: TOTP, HMAC-SHA1, 6 digits, 30 s, UTC; one step either side is accepted. */
    static boolean totpMatches(String seedHex, String otp) {
        long step = System.currentTimeMillis() / 1000 / 30;
        for (long c = step - 1; c <= step + 1; c++) if (totp(seedHex, c).equals(otp)) return true;
        return false;
    }

    public static String totp(String seedHex, long counter) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(unhex(seedHex), "RAW"));
            byte[] msg = new byte[8];
            for (int i = 7; i >= 0; i--) { msg[i] = (byte) counter; counter >>= 8; }
            byte[] h = mac.doFinal(msg);
            int o = h[h.length - 1] & 0xF;
            int bin = ((h[o] & 0x7F) << 24) | ((h[o + 1] & 0xFF) << 16) | ((h[o + 2] & 0xFF) << 8) | (h[o + 3] & 0xFF);
            return String.format("%06d", bin % 1_000_000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sha256(byte[] b) { try { return MessageDigest.getInstance("SHA-256").digest(b); } catch (Exception e) { throw new IllegalStateException(e); } }

    static String md5(String s) {
        try { return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))).toLowerCase(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] b) { StringBuilder sb = new StringBuilder(); for (byte x : b) sb.append(String.format("%02X", x)); return sb.toString(); }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    // ---------------------------------------------------------------- images

    /** A QR code made here (drawn with ZXing), a stored (uploaded) image, else a solid placeholder coloured by its id. */
    byte[] image(String id) throws Exception {
        JsonObject qr = find("qrs", "maGiaoDich", id);
        if (qr == null) qr = find("qrs", "maGiaoDich", id.replaceFirst("^qr_\\d+_", ""));   // an order's QR asked as qr_<funcId>_<code>
        if (qr != null || find("wallets", "maQR", id) != null || find("agents", "maDaiLy", id) != null || find("products", "maGiaoDich", id) != null) {
            // a wallet's, an agent's or a product's own QR holds its code
            BitMatrix m = new QRCodeWriter().encode(qr != null ? str(qr, "content") : id, BarcodeFormat.QR_CODE, 300, 300,
                    Map.of(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8"));
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < m.getWidth(); x++) for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        }
        String up = str(st.getAsJsonObject("uploads"), id);
        if (!up.isEmpty()) return Base64.getMimeDecoder().decode(up);
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(Arrays.hashCode(id.getBytes(StandardCharsets.UTF_8)) | 0x404040).getRGB();
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A VietQR (EMVCo) payload: bank BIN and account, amount and purpose when given, CRC-16/CCITT in tag 63. */
    static String vietQr(String bin, String account, long amount, String purpose) {
        String p = tlv("00", "01") + tlv("01", amount > 0 ? "12" : "11")
                + tlv("38", tlv("00", "A000000727") + tlv("01", tlv("00", bin) + tlv("01", account)) + tlv("02", "QRIBFTTA"))
                + tlv("53", "704") + (amount > 0 ? tlv("54", String.valueOf(amount)) : "") + tlv("58", "VN")
                + (purpose.isEmpty() ? "" : tlv("62", tlv("08", purpose))) + "6304";
        int crc = 0xFFFF;
        for (byte b : p.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return p + String.format("%04X", crc);
    }

    static String tlv(String id, String value) { return id + String.format("%02d", value.length()) + value; }

}
