/*
 * Stand-in for the app's update server, which can't be had here. On 127.0.0.1 it serves
 * /version.json, built from the apk it is given (versionCode, versionName, notes, url pointing at
 * itself, the file's sha256 as it was at start), and that apk at /update.apk, read afresh on each
 * request. Run: java stubs/UpdateServer.java <apk> <versionCode> <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class UpdateServer {
    private final HttpServer server;
    private final String base;

    public UpdateServer(File apk, int versionCode, int port) throws Exception {
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath())))
            sha.append(String.format("%02x", b & 0xff));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] json = ("{\n  \"versionCode\": " + versionCode + ",\n  \"versionName\": \"" + versionCode
                + "\",\n  \"notes\": \"" + apk.getName() + "\",\n  \"url\": \"" + base
                + "/update.apk\",\n  \"sha256\": \"" + sha + "\"\n}\n").getBytes(StandardCharsets.UTF_8);
        server.createContext("/version.json", ex -> send(ex, json));
        server.createContext("/update.apk", ex -> send(ex, Files.readAllBytes(apk.toPath())));
        server.start();
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** The address of a file on this server, such as "/version.json". */
    public String url(String path) { return base + path; }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        UpdateServer s = new UpdateServer(new File(args[0]), Integer.parseInt(args[1]),
                Integer.parseInt(args[2]));
        System.out.println("serving " + s.url("/version.json"));
    }
}
