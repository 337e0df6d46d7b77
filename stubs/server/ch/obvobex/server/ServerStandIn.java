package ch.obvobex.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's own server at http://www.obvobex.ch/, which can't be had here. The app
 * reaches it through the JVM's http proxy settings (http.proxyHost, http.proxyPort).
 *
 * It serves the files of a website folder laid out as HOST/PATH, with Last-Modified and an ETag,
 * and answers 304 while the request's validators still match. A POST to /notfall/upload takes the
 * emergency photo ({"image": Base64 JPEG, "pos": {"lat": …, "long": …}}), keeps the decoded image
 * and its position, and answers {"message":"OK","ticket":"<number>"} with a new number each time;
 * an upload without a decodable image is answered with a message that is not OK.
 *
 * Run: java stubs/server/ch/obvobex/server/ServerStandIn.java PORT WEBSITE_FOLDER
 */
public class ServerStandIn {

    public static final String UPLOAD_PATH = "/notfall/upload";

    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;

    /**
     * One emergency upload as it arrived: the decoded JPEG and the position, if one came with it.
     */
    public static class Upload {
        public final String ticket;
        public final byte[] jpeg;
        public final int width;
        public final int height;
        public final String lat;
        public final String lng;

        Upload(String ticket, byte[] jpeg, int width, int height, String lat, String lng) {
            this.ticket = ticket;
            this.jpeg = jpeg;
            this.width = width;
            this.height = height;
            this.lat = lat;
            this.lng = lng;
        }
    }

    private final HttpServer server;
    private final File website;
    private final AtomicInteger nextTicket = new AtomicInteger(1001);
    private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public ServerStandIn(int port, File website) throws IOException {
        this.website = website;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ServerStandIn standIn = new ServerStandIn(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("serving " + standIn.website.getAbsolutePath() + " on 127.0.0.1:" + standIn.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The uploads taken so far, oldest first.
     */
    public List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    /**
     * The requests answered so far, oldest first, each as "METHOD /path STATUS".
     */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(exchange.getRequestMethod()) && UPLOAD_PATH.equals(path)) {
                upload(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else {
                serve(exchange, path);
            }
        } finally {
            exchange.close();
        }
    }

    private void serve(HttpExchange exchange, String path) throws IOException {
        String host = exchange.getRequestURI().getHost() != null
                ? exchange.getRequestURI().getHost()
                : exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
        File file = new File(new File(website, host), path);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(website.getCanonicalPath() + File.separator)) {
            reply(exchange, path, 404, new byte[0]);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        CRC32 crc = new CRC32();
        crc.update(body);
        String eTag = "\"" + Long.toHexString(crc.getValue()) + "-" + body.length + "\"";
        long modifiedSeconds = file.lastModified() / 1000;
        Headers headers = exchange.getResponseHeaders();
        headers.set("ETag", eTag);
        headers.set("Last-Modified", HTTP_DATE.format(ZonedDateTime.ofInstant(Instant.ofEpochSecond(modifiedSeconds), ZoneOffset.UTC)));

        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        boolean unchanged;
        if (ifNoneMatch != null) {
            unchanged = ifNoneMatch.equals(eTag);
        } else if (ifModifiedSince != null) {
            unchanged = ZonedDateTime.parse(ifModifiedSince, HTTP_DATE).toEpochSecond() >= modifiedSeconds;
        } else {
            unchanged = false;
        }
        reply(exchange, path, unchanged ? 304 : 200, unchanged ? null : body);
    }

    private void upload(HttpExchange exchange, String json) throws IOException {
        byte[] jpeg = null;
        String base64 = stringValue(json, "image");
        if (base64 != null) {
            try {
                jpeg = Base64.getMimeDecoder().decode(base64);
            } catch (IllegalArgumentException e) {
                jpeg = null;
            }
        }
        java.awt.image.BufferedImage decoded = jpeg == null ? null : ImageIO.read(new ByteArrayInputStream(jpeg));
        String answer;
        if (decoded == null) {
            answer = "{\"message\":\"NO_IMAGE\"}";
        } else {
            String ticket = String.valueOf(nextTicket.getAndIncrement());
            Upload upload = new Upload(ticket, jpeg, decoded.getWidth(), decoded.getHeight(),
                    stringValue(json, "lat"), stringValue(json, "long"));
            uploads.add(upload);
            System.out.println("upload " + ticket + ": " + upload.width + "x" + upload.height
                    + " JPEG at lat " + upload.lat + ", long " + upload.lng);
            answer = "{\"message\":\"OK\",\"ticket\":\"" + ticket + "\"}";
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply(exchange, UPLOAD_PATH, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The string value that follows the given key in the JSON text, with its escapes undone; null
     * when the key is missing.
     */
    private static String stringValue(String json, String key) {
        int at = json.indexOf("\"" + key + "\"");
        if (at < 0) {
            return null;
        }
        int start = json.indexOf('"', json.indexOf(':', at) + 1);
        StringBuilder value = new StringBuilder();
        for (int i = start + 1; i < json.length() && json.charAt(i) != '"'; i++) {
            char c = json.charAt(i);
            if (c == '\\' && i + 1 < json.length()) {
                c = json.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c;
            }
            value.append(c);
        }
        return value.toString();
    }

    private void reply(HttpExchange exchange, String path, int status, byte[] body) throws IOException {
        String request = exchange.getRequestMethod() + " " + path + " " + status;
        requests.add(request);
        System.out.println(request);
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
