// Stand-in for Google Drive's server (the Drive v3 REST API under https://www.googleapis.com/), which
// can't be reached here: a small HTTP server on 127.0.0.1 that keeps files in memory and answers only
// the requests the app's backup makes (multipart upload, list by name, download with alt=media, delete).
package com.evribex.drivestub;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveStandInServer {

    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files";

    private final HttpServer server;
    // id -> name and id -> content, in upload order.
    private final Map<String, String> names = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private int nextId = 1;

    /** Starts on 127.0.0.1 on a free port. */
    public DriveStandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for the app's DriveRootUrl setting. */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Takes requests with no Authorization header at all, unlike Drive, which answers 401 without
     * a valid OAuth token.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (method.equals("POST") && path.equals(UPLOAD) && "multipart".equals(query.get("uploadType"))) {
                create(exchange);
            } else if (method.equals("GET") && path.equals(FILES)) {
                list(exchange, query.get("q"));
            } else if (path.startsWith(FILES + "/") && contents.containsKey(path.substring(FILES.length() + 1))) {
                String id = path.substring(FILES.length() + 1);
                if (method.equals("GET") && "media".equals(query.get("alt"))) {
                    send(exchange, 200, "application/octet-stream", contents.get(id));
                } else if (method.equals("DELETE")) {
                    names.remove(id);
                    contents.remove(id);
                    exchange.sendResponseHeaders(204, -1);
                } else {
                    // A GET on a file id without alt=media gets 400 here, whereas Drive returns
                    // the file's metadata.
                    sendJson(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"Not supported\"}}");
                }
            } else {
                // Media and resumable uploads, which Drive accepts, also end here with 404, as do
                // unknown ids.
                sendJson(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not found\"}}");
            }
        } finally {
            exchange.close();
        }
    }

    // multipart/related: a JSON metadata part, then the content part.
    private void create(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.UTF_8);
        byte[] body = readBody(exchange);
        byte[] metadata = part(body, delimiter, 0);
        byte[] content = part(body, delimiter, indexOf(body, delimiter, 0) + delimiter.length);
        Matcher name = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"")
                .matcher(new String(metadata, StandardCharsets.UTF_8));
        // Ids here are file1, file2 and so on in upload order, unlike Drive's opaque ids.
        String id = "file" + nextId++;
        names.put(id, name.find() ? name.group(1) : "Untitled");
        contents.put(id, content);
        sendJson(exchange, 200, "{\"id\":\"" + id + "\",\"name\":\"" + names.get(id) + "\"}");
    }

    // Only the app's query: name='…' (any further terms are ignored; nothing is ever trashed here).
    private void list(HttpExchange exchange, String q) throws IOException {
        Matcher name = Pattern.compile("name\\s*=\\s*'([^']*)'").matcher(q == null ? "" : q);
        String wanted = name.find() ? name.group(1) : null;
        // Every match comes back in one response with no nextPageToken, and the fields parameter
        // is ignored, so Drive's paging and field selection don't happen here.
        StringBuilder json = new StringBuilder("{\"files\":[");
        for (Map.Entry<String, String> file : names.entrySet()) {
            if (wanted == null || wanted.equals(file.getValue())) {
                if (json.charAt(json.length() - 1) != '[') json.append(',');
                json.append("{\"id\":\"").append(file.getKey()).append("\",\"name\":\"")
                        .append(file.getValue()).append("\"}");
            }
        }
        sendJson(exchange, 200, json.append("]}").toString());
    }

    // The body of the part that follows the delimiter found from index from.
    private static byte[] part(byte[] body, byte[] delimiter, int from) {
        int start = indexOf(body, delimiter, from) + delimiter.length;
        int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start) + 4;
        int end = indexOf(body, delimiter, headersEnd) - 2;  // the CRLF before the delimiter
        return Arrays.copyOfRange(body, headersEnd, end);
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = from; i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** For a try: starts the server and prints the root URL to put in the app's DriveRootUrl setting. */
    public static void main(String[] args) throws IOException {
        DriveStandInServer server = new DriveStandInServer();
        System.out.println("Drive stand-in at " + server.rootUrl() + " (Ctrl-C stops it)");
    }
}
