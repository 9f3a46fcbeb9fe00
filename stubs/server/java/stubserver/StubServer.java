// Stand-in for the app's server: HTTP on 127.0.0.1 (JDK httpserver), body parsing and routing to State's handlers.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One uploaded file part. */
    record Part(String filename, byte[] data) {}

    /** One request: form/query/JSON fields, file parts and the base URL the client used. */
    static final class Req {
        final Map<String, String> f = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();
        final String base;

        Req(String base) { this.base = base; }

        String s(String k) {
            String v = f.get(k);
            return v == null ? "" : v.trim();
        }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    final State st;

    private StubServer(HttpServer http, State st) {
        this.http = http;
        this.st = st;
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[stubserver] listening on http://127.0.0.1:" + s.port());
    }

    public static StubServer start(int port) {
        try {
            Path data = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"));
            State st = new State(data, Files.createTempDirectory("stubserver"));
            HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            StubServer s = new StubServer(h, st);
            h.createContext("/", s::serve);
            h.setExecutor(s.pool);
            h.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last sign-in code made for this phone (any spelling: +7..., 7..., 8...). */
    public String lastCode(String phone) { return st.lastCode(phone); }

    /** Sets a system parameter sent by app/preload (e.g. publishes a new app_ver), as the server's admin would. */
    public void sysp(String name, String value) {
        synchronized (st) { st.cat.getAsJsonObject("sysp").addProperty(name, value); }
    }

    private void serve(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/fs/")) {
                byte[] b = st.file(path.substring(4));
                String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
                send(x, b == null ? 404 : 200, b == null ? "not found".getBytes() : b, switch (ext) {
                    case "png" -> "image/png";
                    case "jpg", "jpeg" -> "image/jpeg";
                    case "mp3", "m4a" -> "audio/mpeg";
                    default -> "application/octet-stream";
                });
                return;
            }
            String host = x.getRequestHeaders().getFirst("Host");
            Req r = new Req("http://" + (host != null ? host : "127.0.0.1:" + port()));
            form(x.getRequestURI().getRawQuery(), r);
            byte[] body = x.getRequestBody().readAllBytes();
            String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
            if (path.equals("/crashrep.php")) {
                System.out.println("[stubserver] crash report, " + body.length + " bytes");
                reply(x, State.ok());
                return;
            }
            if (ct.startsWith("multipart/")) multipart(body, x.getRequestHeaders().getFirst("Content-Type"), r);
            else if (ct.contains("json")) json(body, r);
            else form(new String(body, StandardCharsets.UTF_8), r);
            if (path.equals("/pay")) {
                send(x, 200, st.pay(r).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
                return;
            }
            if (path.startsWith("/pages/")) {
                send(x, 200, st.page(path.substring(7)).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
                return;
            }
            String op = path.equals("/connector.php") || path.equals("/im.php") ? r.s("action")
                    : path.equals("/api") ? "api/" + r.s("a") : path.substring(1);
            reply(x, st.call(op, r));
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private static void reply(HttpExchange x, Object o) throws IOException {
        send(x, 200, GSON.toJson(o).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange x, int code, byte[] b, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    /** application/x-www-form-urlencoded (also query strings): split at '&', then at the first '='. */
    static void form(String s, Req r) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            r.f.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void json(byte[] body, Req r) {
        JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        if (e.isJsonObject()) e.getAsJsonObject().entrySet().forEach(en -> r.f.put(en.getKey(),
                en.getValue().isJsonPrimitive() ? en.getValue().getAsString() : en.getValue().toString()));
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    /** multipart/form-data: text parts become fields, parts with a file name become files. */
    static void multipart(byte[] b, String contentType, Req r) {
        Matcher bm = BOUNDARY.matcher(contentType);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int p = indexOf(b, delim, 0);
        while (p >= 0) {
            int s = p + delim.length;
            if (s + 1 >= b.length || (b[s] == '-' && b[s + 1] == '-')) break;
            int he = indexOf(b, crlf2, s), next = he < 0 ? -1 : indexOf(b, delim, he + 4);
            if (next < 0) break;
            String head = new String(b, s, he - s, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(b, he + 4, Math.max(he + 4, next - 2));
            String name = attr(head, "name"), fn = attr(head, "filename");
            if (name != null && fn != null) {
                if (data.length > 0) r.files.put(name, new Part(fn, data));
            } else if (name != null) r.f.put(name, new String(data, StandardCharsets.UTF_8));
            p = next;
        }
    }

    private static String attr(String head, String a) {
        Matcher m = Pattern.compile("[; ]" + a + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }
}
