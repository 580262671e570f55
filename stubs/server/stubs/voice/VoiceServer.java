/*
 * Stand-in for the voice-verification server that vais/product/voice_recognition/api/VaisService.kt
 * calls (the real one can't be had here). It answers the three paths the client uses, in the JSON
 * shapes of vais/.../model/*, computing every answer from the audio it receives:
 *   POST api/sre/verify/extract        body: a 16-bit PCM WAV file. Reply: the voice vectors (one
 *                                      per 2 s of audio) and encode_key (the whole recording's
 *                                      vector, packed and Base64-encoded).
 *   POST api/sre/verify/check          multipart: part "payload" = an encode_key, one file part = a
 *                                      WAV. Reply: cosine score of the two voices, is_verify when
 *                                      the score reaches 0.8.
 *   POST api/sre/phone-devices/register JSON {deviceId, info{note, version}}. Reply: the stored
 *                                      record (kept in memory, updated on a new registration).
 * The voice vector is the cepstrum of the recording's long-term spectrum: the mean log energy of 32
 * mel bands between 100 Hz and 7 kHz over its voiced frames, turned by a cosine transform into 19
 * coefficients, leaving out the first two (loudness and spectral tilt, which all voices share).
 * Plain JDK only. Run: java stubs/server/stubs/voice/VoiceServer.java [port] (default 18090), then
 * point the app's setting vivimass.vaisUrl at the address it prints.
 */
package stubs.voice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoiceServer {
    public static final double THRESHOLD = 0.8;
    static final int BANDS = 32;
    static final int FRAME = 512;
    static final int CEPSTRUM_TO = 21;

    private final HttpServer server;
    private final Map<String, String[]> devices = new ConcurrentHashMap<>();

    public VoiceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/sre/verify/extract", ex -> answer(ex, () -> extract(ex.getRequestBody().readAllBytes())));
        server.createContext("/api/sre/verify/check", ex -> answer(ex, () -> check(ex)));
        server.createContext("/api/sre/phone-devices/register",
                ex -> answer(ex, () -> register(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
    }

    public VoiceServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Base URL of this server, as the client's setting wants it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        VoiceServer s = new VoiceServer(args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("vivimass.voicePort", 18090)).start();
        System.out.println("Voice server stand-in at " + s.url() + " (-Dvivimass.vaisUrl=" + s.url() + ")");
    }

    interface Reply {
        String json() throws Exception;
    }

    private static void answer(HttpExchange ex, Reply reply) throws IOException {
        int status = 200;
        String json;
        try {
            if (!"POST".equals(ex.getRequestMethod())) throw new IllegalArgumentException("POST only");
            json = reply.json();
        } catch (Exception e) {
            status = 400;
            json = "{\"msg\":" + quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    // ---- the three paths ----

    private String extract(byte[] wav) {
        short[] pcm = samples(wav);
        List<float[]> vectors = new ArrayList<>();
        int segment = 2 * rate(wav);
        for (int from = 0; from < pcm.length; from += segment) {
            int to = Math.min(pcm.length, from + segment);
            if (to - from >= segment / 2 || vectors.isEmpty()) {
                float[] v = voiceVector(pcm, from, to, rate(wav));
                if (v != null) vectors.add(v);
            }
        }
        float[] whole = voiceVector(pcm, 0, pcm.length, rate(wav));
        if (whole == null) throw new IllegalArgumentException("no voice in the audio");
        StringBuilder items = new StringBuilder();
        for (float[] v : vectors) {
            items.append(items.length() == 0 ? "" : ",").append("{\"vector\":").append(array(v)).append('}');
        }
        return "{\"msg\":\"success\",\"data\":{\"items\":[" + items + "],\"encode_key\":" + quote(encodeKey(whole)) + "}}";
    }

    private String check(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!b.find()) throw new IllegalArgumentException("multipart body expected");
        byte[] body = ex.getRequestBody().readAllBytes();
        String key = null;
        byte[] wav = null;
        for (byte[][] part : parts(body, b.group(1))) {
            String head = new String(part[0], StandardCharsets.UTF_8);
            if (head.contains("name=\"payload\"")) key = new String(part[1], StandardCharsets.UTF_8).trim();
            else if (head.contains("filename=")) wav = part[1];
        }
        if (key == null || wav == null) throw new IllegalArgumentException("payload and audio parts expected");
        float[] enrolled = decodeKey(key);
        float[] probe = voiceVector(samples(wav), 0, samples(wav).length, rate(wav));
        if (probe == null) throw new IllegalArgumentException("no voice in the audio");
        double score = cosine(enrolled, probe);
        return "{\"msg\":\"success\",\"data\":{\"score\":" + score + ",\"is_verify\":" + (score >= THRESHOLD) + "}}";
    }

    private String register(String json) {
        String deviceId = field(json, "deviceId");
        if (deviceId == null || deviceId.isEmpty()) throw new IllegalArgumentException("deviceId expected");
        String now = Instant.now().toString();
        String[] rec = devices.compute(deviceId, (k, old) -> new String[] {
                old == null ? UUID.randomUUID().toString() : old[0], old == null ? now : old[1], now,
                field(json, "note"), field(json, "version") });
        return "{\"msg\":\"success\",\"data\":{\"record\":{\"status\":1,\"deviceId\":" + quote(deviceId)
                + ",\"created_at\":" + quote(rec[1]) + ",\"updated_at\":" + quote(rec[2])
                + ",\"info\":{\"note\":" + quote(rec[3]) + ",\"version\":" + quote(rec[4]) + "},\"id\":" + quote(rec[0]) + "}}}";
    }

    // ---- audio ----

    /** The 16-bit little-endian samples of a WAV's data chunk (channels mixed as they come). */
    static short[] samples(byte[] wav) {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 44 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) {
            throw new IllegalArgumentException("not a WAV file");
        }
        if (in.getShort(34) != 16) throw new IllegalArgumentException("16-bit PCM expected");
        int pos = 12;
        while (pos + 8 <= wav.length) {
            int id = in.getInt(pos), size = in.getInt(pos + 4);
            if (id == 0x61746164) { // "data"
                int n = Math.max(0, Math.min(size, wav.length - pos - 8)) / 2;
                short[] s = new short[n];
                for (int i = 0; i < n; i++) s[i] = in.getShort(pos + 8 + 2 * i);
                return s;
            }
            pos += 8 + Math.max(0, size);
        }
        throw new IllegalArgumentException("WAV without data");
    }

    static int rate(byte[] wav) {
        return ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(24);
    }

    /**
     * Cepstrum (coefficients 2 to CEPSTRUM_TO - 1) of the long-term log spectrum of samples
     * [from, to) in BANDS mel bands; null if silent.
     */
    static float[] voiceVector(short[] pcm, int from, int to, int rate) {
        double[] sum = new double[BANDS];
        int frames = 0;
        double[] re = new double[FRAME], im = new double[FRAME];
        for (int start = from; start + FRAME <= to; start += FRAME / 2) {
            double energy = 0;
            for (int i = 0; i < FRAME; i++) {
                double w = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FRAME - 1));
                re[i] = pcm[start + i] * w;
                im[i] = 0;
                energy += re[i] * re[i];
            }
            if (energy / FRAME < 100) continue; // silence
            fft(re, im);
            double[] band = new double[BANDS];
            for (int k = 1; k < FRAME / 2; k++) {
                double f = (double) k * rate / FRAME;
                if (f < 100 || f >= 7000) continue;
                int b = (int) (BANDS * (mel(f) - mel(100)) / (mel(7000) - mel(100)));
                band[b] += re[k] * re[k] + im[k] * im[k];
            }
            for (int b = 0; b < BANDS; b++) sum[b] += Math.log(band[b] + 1e-3);
            frames++;
        }
        if (frames == 0) return null;
        float[] v = new float[CEPSTRUM_TO - 2];
        for (int k = 2; k < CEPSTRUM_TO; k++) {
            double c = 0;
            for (int b = 0; b < BANDS; b++) c += sum[b] / frames * Math.cos(Math.PI * k * (b + 0.5) / BANDS);
            v[k - 2] = (float) c;
        }
        return v;
    }

    static double mel(double f) {
        return 2595 * Math.log10(1 + f / 700);
    }

    /** In-place radix-2 FFT (length a power of two). */
    static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double cr = Math.cos(ang * k), ci = Math.sin(ang * k);
                    int a = i + k, b = i + k + len / 2;
                    double xr = re[b] * cr - im[b] * ci, xi = re[b] * ci + im[b] * cr;
                    re[b] = re[a] - xr; im[b] = im[a] - xi;
                    re[a] += xr; im[a] += xi;
                }
            }
        }
    }

    static double cosine(float[] a, float[] b) {
        if (a.length != b.length) throw new IllegalArgumentException("key of another size");
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }

    // ---- encodings ----

    static String encodeKey(float[] v) {
        ByteBuffer out = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : v) out.putFloat(f);
        return Base64.getEncoder().encodeToString(out.array());
    }

    static float[] decodeKey(String key) {
        ByteBuffer in = ByteBuffer.wrap(Base64.getDecoder().decode(key)).order(ByteOrder.LITTLE_ENDIAN);
        float[] v = new float[in.remaining() / 4];
        for (int i = 0; i < v.length; i++) v[i] = in.getFloat();
        return v;
    }

    private static String array(float[] v) {
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < v.length; i++) s.append(i == 0 ? "" : ",").append(v[i]);
        return s.append(']').toString();
    }

    private static String quote(String s) {
        if (s == null) return "null";
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') q.append('\\').append(c);
            else if (c < 0x20) q.append(String.format("\\u%04x", (int) c));
            else q.append(c);
        }
        return q.append('"').toString();
    }

    /** The string value of the first "name": "..." in a JSON text (enough for the register body). */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    /** Splits a multipart/form-data body into {headers, content} pairs. */
    static List<byte[][]> parts(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[][]> parts = new ArrayList<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headEnd + 4, Math.max(0, next - 2 - (headEnd + 4)));
            parts.add(new byte[][] { java.util.Arrays.copyOfRange(body, start, headEnd), content.toByteArray() });
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
