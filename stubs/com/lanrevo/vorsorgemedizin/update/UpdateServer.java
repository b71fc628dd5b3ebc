/*
 * Stand-in for the app's update server (http://updates.example/tmp/), which can't be had here. It
 * serves the files vmd.version and vmd.apk of a folder over HTTP on 127.0.0.1, with the JDK's own
 * HTTP server; anything else, or a file the folder lacks, gets 404. UpdateActivity is pointed at
 * it through the preference "pref_update_base_url" = getBaseUrl().
 */
package com.lanrevo.vorsorgemedizin.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

    private final HttpServer server;

    /** Starts serving the folder on a free port. */
    public UpdateServer(final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring(1);
                File file = new File(folder, name);
                if ((name.equals("vmd.version") || name.equals("vmd.apk")) && file.isFile()) {
                    byte[] body = Files.readAllBytes(file.toPath());
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
        server.start();
    }

    /** The address to give the app, ending in a slash. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
