/*
 * Stand-in for the app's config server and for the public-address lookup (stubs/). Serves the server
 * list file it is given over HTTPS on localhost at /start and /start2: 403 without ApiConfig's
 * header, else the list padded with spaces to a multiple of 16 bytes, encrypted AES/CBC/NoPadding
 * with ApiConfig's key and IV, Base64 (CryptoManager.encrypt). Answers MainActivity's ipDetector,
 * reached through the JVM's http.proxyHost/http.proxyPort, with the caller's address and the given
 * country code. With serversUp, it listens on the TCP ports that the list's servers name, standing
 * in for the VPN servers.
 */
package stubs;

import com.elvozo.org.ApiConfig;
import com.elvozo.org.AppConfig;
import com.elvozo.org.AppKeys;
import com.elvozo.org.CryptoManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.v2rayng.NGManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import de.blinkt.openvpn.core.ConfigParser;

public class ConfigServer {

    private final HttpsServer https;
    private final HttpServer lookup;
    private final List<java.io.Closeable> vpnServers = new CopyOnWriteArrayList<>();

    public ConfigServer(String listFile, final String countryCode, boolean serversUp) throws Exception {
        String list = new String(Files.readAllBytes(Paths.get(listFile)), StandardCharsets.UTF_8).trim();
        StringBuilder padded = new StringBuilder(list);
        while (padded.toString().getBytes(StandardCharsets.UTF_8).length % 16 != 0) {
            padded.append(' ');
        }
        final byte[] body = CryptoManager.getShared().encrypt(padded.toString()).getBytes(StandardCharsets.US_ASCII);

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpHandler listHandler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer = exchange.getRequestHeaders().getFirst(ApiConfig.getData(ApiConfig.Route.question));
                boolean allowed = ApiConfig.getData(ApiConfig.Route.answer).equals(answer);
                reply(exchange, allowed ? 200 : 403, allowed ? body : new byte[0]);
            }
        };
        https.createContext("/start", listHandler);
        https.createContext("/start2", listHandler);
        https.start();

        lookup = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        lookup.createContext("/json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String address = exchange.getRemoteAddress().getAddress().getHostAddress();
                // Only status, query and countryCode are sent, and query is the caller's loopback
                // address rather than a public one, unlike a real address lookup.
                String json = "{\"status\":\"success\",\"query\":\"" + address + "\",\"countryCode\":\"" + countryCode + "\"}";
                reply(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
            }
        });
        lookup.start();

        if (serversUp) {
            for (JsonElement server : JsonParser.parseString(list).getAsJsonObject().getAsJsonObject("config").getAsJsonArray("data")) {
                listen(port(server.getAsJsonObject().get("source").getAsString()));
            }
        }
    }

    private static int port(String source) throws Exception {
        if (source.contains("://")) {
            return NGManager.address(source).getPort();
        }
        ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader(source));
        return parser.convertProfile().mServerPort;
    }

    // accepts and holds connections until close()
    private void listen(int port) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        vpnServers.add(server);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Connections are only accepted and held open; nothing is read or written, so
                    // no VPN handshake happens as it would with a real server.
                    while (true) {
                        Socket client = server.accept();
                        vpnServers.add(client);
                    }
                } catch (IOException closed) {
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public String url(String route) {
        return "https://localhost:" + https.getAddress().getPort() + "/" + route;
    }

    /** The settings that point the app here: the list URLs and the http proxy for the address lookup. */
    public void pointAppHere() {
        AppConfig.putString(AppKeys.baseUrlJson, url("start"));
        AppConfig.putString(AppKeys.baseUrlJson_2, url("start2"));
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(lookup.getAddress().getPort()));
    }

    public void close() throws IOException {
        https.stop(0);
        lookup.stop(0);
        for (java.io.Closeable socket : vpnServers) {
            socket.close();
        }
    }
}
