/*
 * Stand-in for the update feed (https://updates.studio.example/android/public/), a server that
 * can't be had here: a small HTTPS file server in its own JVM on 127.0.0.1:443 that serves a
 * folder's files at /android/public/<name> and 404 for anything else. Its certificate for
 * updates.studio.example is target/feed.p12, which the build makes; the run, not the code, points
 * the host name at 127.0.0.1 and trusts the certificate. It ends when the process that started it
 * does (its standard input closes).
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FeedServer {
    private static Process process;

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/feed.p12")) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = null;
        // The feed of a process that just ended may still hold the port for a moment.
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
            } catch (BindException busy) {
                if (attempt == 100) throw busy;
                Thread.sleep(100);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/android/public/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/android/public/".length());
            File file = new File(folder, name);
            if (!name.matches("[A-Za-z0-9.]+") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        System.out.println("ready");
        while (System.in.read() != -1) {
        }
        System.exit(0);
    }

    /** Starts the feed once per process, serving folder, and returns the folder being served. */
    public static synchronized File start(File folder) throws Exception {
        if (System.getProperty("feed.folder") != null) return new File(System.getProperty("feed.folder"));
        folder.mkdirs();
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), FeedServer.class.getName(), folder.getAbsolutePath())
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        if (!"ready".equals(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine())) {
            throw new IOException("the feed did not start");
        }
        System.setProperty("feed.folder", folder.getAbsolutePath());
        return folder;
    }
}
