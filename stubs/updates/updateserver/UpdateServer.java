package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's update server (https://updates.example/valrovan-fenshen/...): HTTPS on
 * 127.0.0.1:443, serving the files of one folder under /valrovan-fenshen/ with their real lengths,
 * 404 for what is not there. Its key is the one the build makes with keytool for updates.example
 * (system property updates.keystore); the hosts file beside this one points that name here.
 */
public class UpdateServer {

    private static final String PREFIX = "/valrovan-fenshen/";

    private final HttpsServer server;

    private UpdateServer(HttpsServer server) {
        this.server = server;
    }

    public static UpdateServer start(final File folder) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("updates.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                try {
                    String path = ex.getRequestURI().getPath();
                    File f = path.startsWith(PREFIX) && !path.contains("..")
                            ? new File(folder, path.substring(PREFIX.length())) : null;
                    if (f == null || !f.isFile()) {
                        ex.sendResponseHeaders(404, -1);
                    } else {
                        ex.sendResponseHeaders(200, f.length());
                        try (OutputStream out = ex.getResponseBody()) {
                            Files.copy(f.toPath(), out);
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
        return new UpdateServer(server);
    }

    public void stop() {
        server.stop(0);
    }
}
