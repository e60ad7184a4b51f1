package com.evdelia.webaxn.server;

import android.content.Context;
import android.text.TextUtils;

import com.evdelia.webaxn.utils.CipherHelper;
import com.evdelia.webaxn.utils.Cookie;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import unnamed.AccessException;
import unnamed.Compound;

/**
 * Stand-in for the WebAxn server, which is not here: an HTTP server on 127.0.0.1 (a free port)
 * that reads a request as the app sends it, gunzips the body (Content-Encoding: gzip), decrypts
 * it with the Mode-A keys X-Cookie carries (with the app's own Cookie and CipherHelper; a body they
 * do not open gets 401) or, when X-Cookie is "version.hash" (cipher mode 1), with the app's own
 * key and nonce kept from the last body that carried them, decodes the tag tree with the app's
 * reader (Compound.parse), and hands all of it to its Responder. Replies go back gzipped when the
 * client accepts gzip; when the body carried the app's own key and nonce (tag 53, "key.nonce") or
 * came in cipher mode 1, encrypted with them first, with their hash alone as X-Cookie (so the app
 * decrypts them with its own keys); else in plain, without X-Cookie.
 * <p>
 * Started from code: {@code WebAxnServer server = new WebAxnServer(context).start();} then point
 * the app at {@code server.getUrl()} (e.g. the "serverimageurl" property), give it answers with
 * {@code server.setResponder(request -> new WebAxnServer.Reply(200, pageBytes))}, and
 * {@code server.stop()} at the end. Without a responder every request gets 404.
 */
public class WebAxnServer {

    /** Answers one request; the hook through which pages are served. */
    public interface Responder {
        Reply respond(Request request) throws Exception;
    }

    /** A request as the server read it. */
    public static class Request {
        public final String method;
        public final String path;
        /** The raw query, or null. */
        public final String query;
        public final Headers headers;
        /** The body gunzipped and decrypted; empty for a GET. */
        public final byte[] body;
        /** The body's tag tree, or null when the body is not one. */
        public final Compound tree;

        Request(String method, String path, String query, Headers headers, byte[] body, Compound tree) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.tree = tree;
        }
    }

    /** A status code, a body (may be null) and extra headers. */
    public static class Reply {
        final int code;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        public Reply(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private final Context context;
    private HttpServer server;
    private ExecutorService executor;
    private volatile Responder responder;
    /** The app's own key and nonce from the last body that carried them (cipher mode 1 uses them). */
    private volatile String[] ownKeys;

    public WebAxnServer(Context context) {
        this.context = context;
    }

    public WebAxnServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** "http://127.0.0.1:port/" */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void setResponder(Responder responder) {
        this.responder = responder;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        String[] keys = null;
        try {
            Headers headers = exchange.getRequestHeaders();
            byte[] body = readAll(exchange.getRequestBody());
            if ("gzip".equalsIgnoreCase(headers.getFirst("Content-Encoding"))) {
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            String cookie = headers.getFirst("X-Cookie");
            if (!TextUtils.isEmpty(cookie) && cookie.split("\\.").length == 2) {
                // Cipher mode 1, "version.hash": the app's own key and nonce, kept from an earlier body.
                keys = ownKeys;
                body = (keys == null) ? null : new CipherHelper(ownCookie(keys, cookie.split("\\.")[1])).decrypt(body);
            } else if (!TextUtils.isEmpty(cookie)) {
                body = new CipherHelper(Cookie.parseCookie(context, cookie)).decrypt(body);
            }
            if (body == null) {
                reply = new Reply(401, null); // the keys in X-Cookie do not open the body
            } else {
                Compound tree = null;
                try {
                    tree = (body.length > 0) ? Compound.parse(body) : null;
                    String[] carried = keys(tree);
                    if (carried != null) {
                        keys = ownKeys = carried;
                    }
                } catch (AccessException e) {
                }
                Responder current = responder;
                reply = (current == null) ? new Reply(404, null)
                        : current.respond(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                                exchange.getRequestURI().getRawQuery(), headers, body, tree));
            }
        } catch (Exception e) {
            reply = new Reply(500, String.valueOf(e).getBytes("UTF-8"));
        }
        send(exchange, reply, keys);
    }

    /** The app's own key and nonce that the body's tag 53 (code page 1) carries, or null. */
    private static String[] keys(Compound tree) throws AccessException {
        Compound body = (tree != null && tree.groupCount() > 0) ? tree.getGroup(0) : null;
        for (int i = 0; body != null && i < body.groupCount(); i++) {
            if (body.getGroup(i).getId() == 53 && body.getGroup(i).getCategory() == 1) {
                return body.getGroup(i).getGroup(0).getValue().split("\\.");
            }
        }
        return null;
    }

    /**
     * A cookie with only the hash, whose CipherHelper takes the own-key branch: the keys Cookie
     * holds, set here to the given ones (in this process the app's own, the same).
     */
    private static Cookie ownCookie(String[] keys, String hash) {
        Cookie.setSecretKey(keys[0]);
        Cookie.setNonce(keys[1]);
        Cookie cookie = new Cookie(0);
        cookie.setPath(hash);
        return cookie;
    }

    private void send(HttpExchange exchange, Reply reply, String[] keys) throws IOException {
        byte[] body = (reply.body == null) ? new byte[0] : reply.body;
        if (body.length > 0 && keys != null) {
            CipherHelper cipher = new CipherHelper(ownCookie(keys, null));
            body = cipher.encrypt(body, false);
            exchange.getResponseHeaders().set("X-Cookie", cipher.getHash());
        }
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (body.length > 0 && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream out = new GZIPOutputStream(zipped);
            out.write(body);
            out.close();
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        // -1: no body.
        exchange.sendResponseHeaders(reply.code, (body.length == 0) ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}
