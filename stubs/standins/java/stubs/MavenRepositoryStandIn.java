/*
 * A small stand-in for a Maven repository server (Maven Central, Nexus, ...), not the real thing.
 * It serves a folder over HTTP (GET and HEAD, single byte ranges unless disabled, 404 for missing
 * files), publishes a maven-indexer index of that folder at /.index/ (built with indexer-core, as a
 * repository manager would), counts requests per path and can answer chosen paths with a forced
 * status. Nothing else: no uploads, no directory listings, no authentication (the Authorization
 * header of each request is only recorded).
 */
package stubs;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.lucene.search.IndexSearcher;
import org.apache.maven.index.ArtifactContext;
import org.apache.maven.index.ArtifactContextProducer;
import org.apache.maven.index.Indexer;
import org.apache.maven.index.context.IndexingContext;
import org.apache.maven.index.creator.MinimalArtifactInfoIndexCreator;
import org.apache.maven.index.packer.DefaultIndexPacker;
import org.apache.maven.index.packer.IndexPackingRequest;
import org.eclipse.sisu.space.DefaultClassFinder;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.URLClassSpace;
import org.eclipse.sisu.wire.WireModule;
import org.jspecify.annotations.Nullable;

public final class MavenRepositoryStandIn implements AutoCloseable {

    /** One request as received: the path is decoded and has no query. */
    public record Request(String method, String path, @Nullable String range, @Nullable String authorization) {
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static @Nullable Injector injector;

    private final Path folder;
    private final boolean rangeSupport;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> forcedStatuses = new ConcurrentHashMap<>();
    private final Map<String, Deque<Integer>> nextStatuses = new ConcurrentHashMap<>();
    private final Path indexWork;
    private final Path published;
    private final Indexer indexer;
    private final IndexingContext context;
    private long lastTimestamp;

    private MavenRepositoryStandIn(Path folder, boolean rangeSupport, int port) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        this.rangeSupport = rangeSupport;
        this.indexWork = Files.createTempDirectory("maven-stand-in-index");
        this.published = Files.createDirectories(indexWork.resolve("published"));
        Injector components = components();
        this.indexer = components.getInstance(Indexer.class);
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.context = indexer.createIndexingContext("stand-in", "stand-in", this.folder.toFile(),
                indexWork.resolve("lucene").toFile(), uri().toString(), null, true, true,
                List.of(components.getInstance(MinimalArtifactInfoIndexCreator.class)));
        reindex();
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Serves {@code folder} on a free port of 127.0.0.1, with its index already built. */
    public static MavenRepositoryStandIn start(Path folder, boolean rangeSupport) throws IOException {
        return start(folder, rangeSupport, 0);
    }

    public static MavenRepositoryStandIn start(Path folder, boolean rangeSupport, int port) throws IOException {
        return new MavenRepositoryStandIn(folder, rangeSupport, port);
    }

    /** Usage: {@code <folder> [--port N] [--no-range]}. Runs until interrupted. */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: MavenRepositoryStandIn <folder> [--port N] [--no-range]");
            System.exit(2);
        }
        List<String> options = List.of(args);
        int port = options.contains("--port") ? Integer.parseInt(options.get(options.indexOf("--port") + 1)) : 0;
        MavenRepositoryStandIn repository = start(Path.of(args[0]), !options.contains("--no-range"), port);
        System.out.println("Maven repository stand-in for " + repository.folder + " at " + repository.uri() +
                           " (index at " + repository.uri() + "/.index/)");
        Thread.currentThread().join();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URI, without a trailing slash, e.g. {@code http://127.0.0.1:40123}. */
    public URI uri() {
        return URI.create("http://127.0.0.1:" + port());
    }

    /**
     * Rebuilds the index from the files now in the folder and republishes it, as one full index
     * (no incremental chunks) with a newer timestamp than the previous one.
     */
    public synchronized void reindex() throws IOException {
        context.purge();
        List<ArtifactContext> artifacts = new ArrayList<>();
        ArtifactContextProducer producer = components().getInstance(ArtifactContextProducer.class);
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                if (folder.relativize(file).toString().startsWith(".")) {
                    continue;
                }
                ArtifactContext artifact = producer.getArtifactContext(context, file.toFile());
                if (artifact != null) {
                    artifacts.add(artifact);
                }
            }
        }
        indexer.addArtifactsToIndex(artifacts, context);
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        context.updateTimestamp(true, new Date(lastTimestamp));
        context.commit();
        IndexSearcher searcher = context.acquireIndexSearcher();
        try {
            IndexPackingRequest request = new IndexPackingRequest(context, searcher.getIndexReader(), published.toFile());
            request.setCreateIncrementalChunks(false);
            request.setCreateChecksumFiles(false);
            components().getInstance(DefaultIndexPacker.class).packIndex(request);
        } finally {
            context.releaseIndexSearcher(searcher);
        }
    }

    /** Every request so far, in arrival order. */
    public List<Request> requests() {
        return List.copyOf(requests);
    }

    /** How many requests (any method) asked for this path, e.g. {@code /org/example/demo/1.0/demo-1.0.pom}. */
    public int requestCount(String path) {
        return (int) requests.stream().filter(r -> r.path().equals(path)).count();
    }

    /** The next request for {@code path} is answered with {@code status}; calls queue up. */
    public void failNext(String path, int status) {
        nextStatuses.computeIfAbsent(path, p -> new ConcurrentLinkedDeque<>()).add(status);
    }

    /** Every request for {@code path} is answered with {@code status}, until {@link #clearForcedStatus}. */
    public void forceStatus(String path, int status) {
        forcedStatuses.put(path, status);
    }

    public void clearForcedStatus(String path) {
        forcedStatuses.remove(path);
    }

    @Override
    public void close() throws IOException {
        server.stop(0);
        executor.shutdownNow();
        indexer.closeIndexingContext(context, true);
        try (Stream<Path> files = Files.walk(indexWork)) {
            for (Path file : files.sorted((a, b) -> b.compareTo(a)).toList()) {
                Files.deleteIfExists(file);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = normalizedPath(exchange);
            requests.add(new Request(exchange.getRequestMethod(), path,
                    exchange.getRequestHeaders().getFirst("Range"),
                    exchange.getRequestHeaders().getFirst("Authorization")));
            Deque<Integer> next = nextStatuses.get(path);
            Integer forced = next != null && !next.isEmpty() ? next.poll() : forcedStatuses.get(path);
            if (forced != null) {
                sendText(exchange, forced, "Forced status " + forced + " for " + path);
                return;
            }
            if (!exchange.getRequestMethod().equals("GET") && !exchange.getRequestMethod().equals("HEAD")) {
                sendText(exchange, 405, "Only GET and HEAD are supported");
                return;
            }
            Path file = path.startsWith("/.index/") ?
                    resolveInside(published, path.substring("/.index/".length())) :
                    resolveInside(folder, path.substring(1));
            if (file == null || !Files.isRegularFile(file)) {
                sendText(exchange, 404, "Not found: " + path);
                return;
            }
            sendFile(exchange, file, rangeSupport);
        }
    }

    /** The decoded request path, with repeated slashes collapsed (clients often join base and path with two). */
    static String normalizedPath(HttpExchange exchange) {
        URI uri = exchange.getRequestURI();
        // A target such as "//repo/a.jar" parses as authority "repo" plus path "/a.jar".
        String path = (uri.getScheme() == null && uri.getAuthority() != null ? "/" + uri.getAuthority() : "") +
                      (uri.getPath() == null ? "" : uri.getPath());
        return path.isEmpty() ? "/" : path.replaceAll("/{2,}", "/");
    }

    static @Nullable Path resolveInside(Path base, String relative) {
        Path file = base.resolve(relative).normalize();
        return file.startsWith(base) ? file : null;
    }

    /**
     * Sends a file, honouring one {@code Range} header of the forms {@code bytes=a-b},
     * {@code bytes=a-} and {@code bytes=-n} with 206 and {@code Content-Range} when
     * {@code rangeSupport} is set; any other range form gets the whole file. HEAD gets the headers
     * only.
     */
    static void sendFile(HttpExchange exchange, Path file, boolean rangeSupport) throws IOException {
        long size = Files.size(file);
        var headers = exchange.getResponseHeaders();
        headers.set("Content-Type", contentType(file.getFileName().toString()));
        headers.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Files.getLastModifiedTime(file).toInstant().atZone(ZoneOffset.UTC)));
        if (rangeSupport) {
            headers.set("Accept-Ranges", "bytes");
        }
        long start = 0;
        long end = size - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (rangeSupport && matcher != null && matcher.matches() &&
            !(matcher.group(1).isEmpty() && matcher.group(2).isEmpty())) {
            if (matcher.group(1).isEmpty()) {
                long suffix = Long.parseLong(matcher.group(2));
                start = suffix == 0 ? size : Math.max(0, size - suffix);
            } else {
                start = Long.parseLong(matcher.group(1));
                if (!matcher.group(2).isEmpty()) {
                    end = Math.min(end, Long.parseLong(matcher.group(2)));
                }
            }
            if (start >= size || start > end) {
                headers.set("Content-Range", "bytes */" + size);
                sendText(exchange, 416, "Range not satisfiable");
                return;
            }
            status = 206;
            headers.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        long length = end - start + 1;
        if (exchange.getRequestMethod().equals("HEAD")) {
            headers.set("Content-Length", Long.toString(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(start);
            byte[] buffer = new byte[64 * 1024];
            for (long left = length; left > 0; ) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".jar")) {
            return "application/java-archive";
        } else if (name.endsWith(".pom") || name.endsWith(".xml")) {
            return "application/xml";
        } else if (name.endsWith(".gz")) {
            return "application/gzip";
        } else if (name.endsWith(".properties") || name.endsWith(".sha1") || name.endsWith(".md5")) {
            return "text/plain";
        }
        return "application/octet-stream";
    }

    /**
     * The indexer components, found by sisu the way the connector's IndexedMavenRepository finds
     * them (sisu binds only interfaces that some component injects, hence DefaultIndexPacker).
     */
    private static synchronized Injector components() {
        if (injector == null) {
            injector = Guice.createInjector(new WireModule(new SpaceModule(
                    new URLClassSpace(MavenRepositoryStandIn.class.getClassLoader()),
                    new DefaultClassFinder("org.apache.maven.*"),
                    false)));
        }
        return injector;
    }
}
