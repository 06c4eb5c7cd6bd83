/*
 * Stand-in for the app's servers (content, feedback and crash reports at https://*.example): a
 * local HTTP server that serves the online templates page, template packs (a folder of
 * stubs/server/packs zipped on request) and the remote configuration, and keeps every POST.
 * start() also routes https://*.example URLs of this JVM to the server running now.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {

    public static final String CONFIG_PATH = "/config.json";
    private static final String PORT_PROPERTY = "picturejam.server.port";
    private static final String ROUTED_PROPERTY = "picturejam.server.routed";
    private static final Path DATA = Paths.get(System.getProperty("user.dir"), "stubs", "server");

    /** A received POST: the host it was sent to, its path with query, its decoded form fields. */
    public static class Post {
        public final String host, path;
        public final Map<String, String> fields;

        Post(String host, String path, Map<String, String> fields) {
            this.host = host;
            this.path = path;
            this.fields = fields;
        }
    }

    /** Served as the configuration (a JSON object of strings); tests may change it. */
    public final Map<String, String> config = new LinkedHashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ContentServer start() throws IOException {
        return new ContentServer();
    }

    private ContentServer() throws IOException {
        config.put("main-top-banner-id", "none");
        config.put("web-top-banner-id", "none");
        config.put("launch-interstitial-ad-id", "ca-app-pub-0000000000000000/0000000011");
        config.put("export-interstitial-ad-id", "ca-app-pub-0000000000000000/0000000014");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        System.setProperty(PORT_PROPERTY, Integer.toString(http.getAddress().getPort()));
        if (System.getProperty(ROUTED_PROPERTY) == null) {
            URL.setURLStreamHandlerFactory(new Router());
            System.setProperty(ROUTED_PROPERTY, "true");
        }
    }

    public void stop() {
        System.clearProperty(PORT_PROPERTY);
        http.stop(0);
        executor.shutdown();
    }

    public synchronized List<Post> posts() {
        return new ArrayList<>(posts);
    }

    /** Waits up to the given time for at least count POSTs, then returns all kept so far. */
    public synchronized List<Post> waitForPosts(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (posts.size() < count && System.currentTimeMillis() < end)
            wait(Math.max(1, end - System.currentTimeMillis()));
        return posts();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> fields = new LinkedHashMap<>();
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : form.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            synchronized (this) {
                posts.add(new Post(exchange.getRequestHeaders().getFirst("X-Forwarded-Host"),
                        exchange.getRequestURI().toString(), fields));
                notifyAll();
            }
            body = new byte[0];
        }
        else if (path.equals(CONFIG_PATH))
            synchronized (this) {
                body = new JSONObject(config).toString().getBytes(StandardCharsets.UTF_8);
            }
        else if (path.equals("/templates/online.html") && Files.isRegularFile(DATA.resolve("online.html")))
            body = Files.readAllBytes(DATA.resolve("online.html"));
        else if (path.startsWith("/packs/") && path.endsWith(".zip")) {
            Path pack = DATA.resolve("packs").resolve(path.substring(7, path.length() - 4));
            if (Files.isDirectory(pack)) body = zip(pack);
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        if (body != null) exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Installed once per JVM (sandboxes load this class again): sends https://*.example to the
     * server whose port is set now, other https URLs to the JDK's own handler.
     */
    private static class Router extends URLStreamHandler implements URLStreamHandlerFactory {
        private final URL jdkHttps;

        Router() throws IOException {
            jdkHttps = new URL("https://localhost/");
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            return protocol.equals("https") ? this : null;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!url.getHost().endsWith(".example")) return new URL(jdkHttps, url.toString()).openConnection();
            String port = System.getProperty(PORT_PROPERTY);
            if (port == null) throw new ConnectException("No server running for " + url);
            URLConnection connection = new URL("http://127.0.0.1:" + port + url.getFile()).openConnection(Proxy.NO_PROXY);
            connection.setRequestProperty("X-Forwarded-Host", url.getHost());
            return connection;
        }
    }
}
