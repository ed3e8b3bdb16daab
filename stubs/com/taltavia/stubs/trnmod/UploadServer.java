/*
 * Stand-in for the TRNMOD upload server (the file-transfer module that
 * com.taltavia.appmod.FilePoster posts attachments to; not available to this build).
 * Run it with: java com.taltavia.stubs.trnmod.UploadServer <port> <dir>
 */
package com.taltavia.stubs.trnmod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An HTTP server on 127.0.0.1 that stores uploaded files in a folder.
 * <p>
 * POST {@code /upload} (any path outside {@code /files/}) with a multipart/form-data body of one
 * file part stores the part's content in the folder under a new name, {@code <n>_<filename>} (the
 * part's filename with every character outside {@code [A-Za-z0-9._-]} replaced by '_'), and
 * answers 200 with the header {@code URI-Name: http://127.0.0.1:<port>/files/<name>}. The last
 * path segment of that URI is the stored file's name, so a resolver that looks a URI's last
 * segment up in the folder (CfgFileResolver with TMPFILESDIR set to it) finds the file.
 * <p>
 * With the query {@code isRecover=true} the part's filename is the URI an earlier upload
 * returned (FilePoster.recover sends it so); the content is stored again under that URI's last
 * path segment, replacing the file, and the same URI comes back.
 * <p>
 * GET {@code /files/<name>} returns a stored file. Bad requests get 400, without URI-Name.
 */
public class UploadServer {
    private static final Logger logger = LoggerFactory.getLogger(UploadServer.class);

    public static final String TARGET = "URI-Name";

    private final File dir;
    private final HttpServer server;
    private final AtomicLong counter = new AtomicLong(System.currentTimeMillis());

    /**
     * Binds 127.0.0.1:port (0 picks a free port); call start to serve.
     */
    public UploadServer(int port, File dir) throws IOException {
        this.dir = dir;
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create folder " + dir);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
        logger.info("Upload server on " + getBaseUrl() + ", folder " + dir);
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * @return the URL to post uploads to, for example http://127.0.0.1:8080/upload
     */
    public String getUploadUrl() {
        return getBaseUrl() + "/upload";
    }

    private String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * Arguments: port, folder. Serves until the process ends.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: UploadServer <port> <dir>");
            System.exit(2);
        }
        UploadServer uploadServer = new UploadServer(Integer.parseInt(args[0]), new File(args[1]));
        uploadServer.start();
        System.out.println("Upload URL: " + uploadServer.getUploadUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/files/")) {
                download(exchange, path.substring("/files/".length()));
            } else if ("POST".equals(exchange.getRequestMethod())) {
                upload(exchange);
            } else {
                reply(exchange, 405, "Method not allowed");
            }
        } catch (IllegalArgumentException e) {
            logger.warn("Bad request: " + e.getMessage());
            reply(exchange, 400, e.getMessage());
        } catch (IOException e) {
            logger.error("Upload failed", e);
            reply(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        String boundary = boundary(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body;
        try (InputStream is = exchange.getRequestBody()) {
            body = is.readAllBytes();
        }
        Part part = Part.parse(body, boundary);
        boolean recover = "true".equals(queryParameter(exchange.getRequestURI().getRawQuery(), "isRecover"));
        String name;
        if (recover) {
            String uri = part.filename;
            name = sanitize(uri.substring(uri.lastIndexOf('/') + 1));
        } else {
            name = counter.incrementAndGet() + "_" + sanitize(part.filename);
        }
        if (name.length() == 0 || name.equals(".") || name.equals("..")) {
            throw new IllegalArgumentException("No file name");
        }
        try (OutputStream os = new FileOutputStream(new File(dir, name))) {
            os.write(body, part.start, part.end - part.start);
        }
        String uri = getBaseUrl() + "/files/" + name;
        logger.debug("Stored " + (part.end - part.start) + " bytes as " + name + (recover ? " (recover)" : ""));
        exchange.getResponseHeaders().set(TARGET, uri);
        reply(exchange, 200, uri);
    }

    private void download(HttpExchange exchange, String name) throws IOException {
        File file = new File(dir, name);
        if (name.length() == 0 || !name.equals(sanitize(name)) || !file.isFile()) {
            reply(exchange, 404, "Not found");
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(content);
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = (text + "\r\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String boundary(String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            throw new IllegalArgumentException("Not multipart/form-data: " + contentType);
        }
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.toLowerCase().startsWith("boundary=")) {
                String b = param.substring("boundary=".length());
                if (b.length() > 1 && b.startsWith("\"") && b.endsWith("\"")) {
                    b = b.substring(1, b.length() - 1);
                }
                if (b.length() > 0) {
                    return b;
                }
            }
        }
        throw new IllegalArgumentException("No boundary in " + contentType);
    }

    private static String queryParameter(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (name.equals(key)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String sanitize(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * The first part of a multipart body that has a filename: where its content lies in the
     * body, and the filename.
     */
    static class Part {
        String filename;
        int start;
        int end;

        static Part parse(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int headersStart = pos + delimiter.length;
                if (headersStart + 2 <= body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                    break;
                }
                headersStart += 2; // CRLF after the delimiter
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                if (headersEnd < 0) {
                    break;
                }
                int contentEnd = indexOf(body, next, headersEnd + 4);
                if (contentEnd < 0) {
                    throw new IllegalArgumentException("Unterminated multipart body");
                }
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                String filename = filename(headers);
                if (filename != null) {
                    Part part = new Part();
                    part.filename = filename;
                    part.start = headersEnd + 4;
                    part.end = contentEnd;
                    return part;
                }
                pos = contentEnd + 2;
            }
            throw new IllegalArgumentException("No file part");
        }

        private static String filename(String headers) {
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    int i = line.indexOf("filename=\"");
                    if (i >= 0) {
                        int j = line.indexOf('"', i + "filename=\"".length());
                        if (j > i) {
                            return line.substring(i + "filename=\"".length(), j);
                        }
                    }
                }
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
