/*
 * Reads the JSON file named by the first argument, starts a Notifier with the accounts from
 * backend.xmppAccounts(), then listens on port 80 and on port 443 with TLS from the PKCS12 store
 * under the run directory. Each accepted socket is served on a shared cached pool. A request goes
 * through the request line, lower-cased headers, then a chunked or Content-Length body, then
 * query, urlencoded or multipart parameters, and lands in a Req for Backend.handle. Its Resp is
 * written with Content-Length and Connection: close. An exception from handle becomes a 500 whose
 * body is the exception text.
 */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's HTTP backend (stubs/server): main entry and a minimal HTTP/1.1 server.
 * Usage: java -jar server.jar DATA_JSON RUN_DIR. It serves plain HTTP on port 80 and HTTPS on
 * port 443 (key and certificate from RUN_DIR/tls/server.p12, made by stubs/start.sh).
 * The HTTP layer is written here rather than taken from com.sun.net.httpserver because that
 * server rewrites header names ("Accesstoken", "Content-length"), while the app matches the
 * response headers "ACCESSTOKEN" and "Content-Length" case-sensitively.
 */
public class StubServer {

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args[0]);
        Path run = Paths.get(args[1]);
        JSONObject config = JSON.parseObject(Files.readString(data));
        Notifier notifier = new Notifier(config.getJSONObject("xmpp"));
        Backend backend = new Backend(config, run.resolve("uploads"), notifier);
        notifier.start(backend.xmppAccounts());

        ExecutorService pool = Executors.newCachedThreadPool();
        listen(new ServerSocket(), 80, backend, pool);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(run.resolve("tls/server.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        listen(ssl.getServerSocketFactory().createServerSocket(), 443, backend, pool);
        log("ready: http on 80, https on 443");
    }

    static void log(String text) {
        System.out.println(LocalDateTime.now() + " " + text);
        System.out.flush();
    }

    private static void listen(ServerSocket server, int port, Backend backend, ExecutorService pool) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    pool.execute(() -> serve(socket, backend));
                } catch (IOException e) {
                    log("accept failed on " + port + ": " + e);
                }
            }
        }, "accept-" + port);
        acceptor.start();
    }

    /** One request per connection, answered with "Connection: close". */
    private static void serve(Socket socket, Backend backend) {
        try (socket) {
            socket.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] requestLine = line.split(" ");
            Req req = new Req();
            req.method = requestLine[0];
            String target = requestLine[1];
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    req.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
            }
            if ("100-continue".equalsIgnoreCase(req.header("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            req.body = readBody(in, req);
            int query = target.indexOf('?');
            req.path = query < 0 ? target : target.substring(0, query);
            if (query >= 0) {
                parseForm(target.substring(query + 1), req.params);
            }
            String type = req.header("content-type");
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(req.body, StandardCharsets.UTF_8), req.params);
            } else if (type.startsWith("multipart/form-data")) {
                parseMultipart(type, req);
            }
            Resp resp;
            try {
                resp = backend.handle(req);
            } catch (Exception e) {
                log("error in " + req.method + " " + req.path + ": " + e);
                e.printStackTrace(System.out);
                resp = new Resp(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            log(req.method + " " + req.path + " " + req.params + " -> " + resp.status);
            write(out, resp, !"HEAD".equals(req.method));
        } catch (Exception e) {
            // a client that went away, or a failed TLS handshake
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String text = line.toString(StandardCharsets.ISO_8859_1);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private static byte[] readBody(InputStream in, Req req) throws IOException {
        if ("chunked".equalsIgnoreCase(req.header("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                int semi = size.indexOf(';');
                int length = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (length == 0) {
                    for (String trailer = readLine(in); trailer != null && !trailer.isEmpty(); trailer = readLine(in)) {
                        // trailers are not used
                    }
                    return body.toByteArray();
                }
                body.write(in.readNBytes(length));
                readLine(in);
            }
        }
        String length = req.header("content-length");
        return length.isEmpty() ? new byte[0] : in.readNBytes(Integer.parseInt(length));
    }

    private static void parseForm(String text, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Text parts go to params, file parts (those with a filename) to files, whatever their names. */
    private static void parseMultipart(String type, Req req) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).trim();
        if (boundary.startsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = req.body;
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0) {
                break;
            }
            String heads = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attribute(heads, "name");
            String filename = attribute(heads, "filename");
            if (filename == null) {
                req.params.put(name, new String(data, StandardCharsets.UTF_8));
            } else {
                Part part = new Part();
                part.filename = filename;
                part.data = data;
                req.files.add(part);
            }
            pos = next;
        }
    }

    private static String attribute(String heads, String name) {
        String key = " " + name + "=\"";
        int at = heads.indexOf(key);
        if (at < 0) {
            key = ";" + name + "=\"";
            at = heads.indexOf(key);
        }
        if (at < 0) {
            return null;
        }
        int from = at + key.length();
        return heads.substring(from, heads.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void write(OutputStream out, Resp resp, boolean withBody) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(resp.status).append(' ').append(reason(resp.status)).append("\r\n");
        for (String[] header : resp.headers) {
            head.append(header[0]).append(": ").append(header[1]).append("\r\n");
        }
        head.append("Content-Length: ").append(resp.body.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (withBody) {
            out.write(resp.body);
        }
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 404: return "Not Found";
            case 416: return "Range Not Satisfiable";
            // Statuses other than these four, 500 included, get the reason phrase Error rather
            // than the standard phrase, such as Internal Server Error for 500.
            default: return "Error";
        }
    }

    /** A parsed request; header names are kept in lower case. */
    static final class Req {
        String method;
        String path;
        final Map<String, String> headers = new HashMap<>();
        final Map<String, String> params = new LinkedHashMap<>();
        final List<Part> files = new ArrayList<>();
        byte[] body;

        String header(String name) {
            return headers.getOrDefault(name.toLowerCase(Locale.ROOT), "");
        }

        String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    static final class Part {
        String filename;
        byte[] data;
    }

    /** A response; header names are written exactly as given. */
    static final class Resp {
        final int status;
        final List<String[]> headers = new ArrayList<>();
        final byte[] body;

        Resp(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            headers.add(new String[] {"Content-Type", contentType});
        }

        static Resp json(Object answer) {
            return new Resp(200, "application/json; charset=UTF-8", JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
        }

        Resp header(String name, String value) {
            headers.add(new String[] {name, value});
            return this;
        }
    }
}
