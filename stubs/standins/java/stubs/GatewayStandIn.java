/*
 * A plain stand-in for the API gateway, NOT the real gateway service. It lets the connector's
 * gateway code run locally and in tests: it accepts the connector's RSocket-over-WebSocket connection
 * (Basic auth from the URI's user info, setup route "connector"), answers the routes the connector
 * calls, storing everything it receives in a folder, and lets a test (Java API) or a person (loopback
 * HTTP) call the connector's own routes. Start it with main(), see stubs/README-gateway.md.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.HttpExchange;

import io.moderne.connector.cbor.CBORMapperConfiguration;
import io.moderne.connector.httptools.ProxyRequestMeta;
import io.moderne.connector.httptools.ProxyResponseMeta;
import io.moderne.connector.lst.LstArtifactUpload;
import io.rsocket.core.RSocketServer;
import io.rsocket.transport.ServerTransport;
import io.rsocket.transport.netty.server.WebsocketRouteTransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.codec.cbor.Jackson2CborDecoder;
import org.springframework.http.codec.cbor.Jackson2CborEncoder;
import org.springframework.http.codec.json.Jackson2JsonDecoder;
import org.springframework.http.codec.json.Jackson2JsonEncoder;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.messaging.rsocket.RSocketStrategies;
import org.springframework.messaging.rsocket.annotation.ConnectMapping;
import org.springframework.messaging.rsocket.annotation.support.RSocketMessageHandler;
import org.springframework.util.MimeType;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/**
 * Accepts the connector's RSocket-over-WebSocket connection on a Basic-token-guarded path, records
 * each setup, upload, repos-csv push and metrics payload both in memory and as numbered files
 * under a folder, and calls the connector's own routes through the latest connection's requester,
 * either from Java or from an optional loopback HTTP server.
 */
public final class GatewayStandIn implements AutoCloseable {
    public static final String PATH = "/connector";
    private static final MimeType UPLOAD_MIME = MimeType.valueOf("application/vnd.moderne.lst-artifact-upload+json");
    private static final Duration TIMEOUT = Duration.ofSeconds(60);
    /** Like the connector's decoding mapper: ISO-8601 dates. */
    private static final ObjectMapper JSON = new ObjectMapper().registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    private static final CBORMapper CBOR = new CBORMapperConfiguration().connectorCborMapper();

    /** A reply of {@code /proxy} or {@code /maven}: the CBOR response meta, then the joined body frames. */
    public record Reply(HttpStatus status, HttpHeaders headers, byte[] body) {
    }

    /** One {@code /tenant/artifacts/upload}: the header, the encrypted bytes and the URI replied. */
    public record Upload(LstArtifactUpload header, byte[] bytes, URI uri) {
    }

    /** One repos-csv push; {@code kind} is {@code raw}, {@code enrich} or {@code cycle-complete}. */
    public record Push(String sourceId, String kind, String json) {
        public <T> T as(Class<T> type) {
            try {
                return JSON.readValue(json, type);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private final String token;
    private final Path folder;
    private final @Nullable Path baseline;
    /** Numbers every stored file; starts above the files already in the folder so restarts add, not overwrite. */
    private final AtomicInteger seq;
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final List<Push> pushes = new CopyOnWriteArrayList<>();
    private final List<String> atlas = new CopyOnWriteArrayList<>();
    private volatile @Nullable JsonNode setup;
    private volatile @Nullable RSocketRequester requester;
    private @Nullable DisposableServer server;
    private com.sun.net.httpserver.@Nullable HttpServer http;

    private GatewayStandIn(String token, Path folder, @Nullable Path baseline) throws IOException {
        this.token = token;
        this.folder = Files.createDirectories(folder);
        this.baseline = baseline;
        try (Stream<Path> files = Files.walk(folder)) {
            this.seq = new AtomicInteger((int) files.filter(Files::isRegularFile).count());
        }
    }

    /**
     * Listens on 127.0.0.1:{@code rsocketPort} (0 picks a free port) at {@link #PATH}, accepting only
     * upgrades with {@code Authorization: Basic base64(token)}.
     */
    @SuppressWarnings("removal")
    public static GatewayStandIn start(int rsocketPort, String token, Path folder, @Nullable Path baseline) {
        try {
            GatewayStandIn g = new GatewayStandIn(token, folder, baseline);
            RSocketStrategies strategies = RSocketStrategies.builder()
                    .encoders(e -> {
                        e.add(new Jackson2JsonEncoder(JSON));
                        e.add(new Jackson2CborEncoder(CBOR));
                    })
                    .decoders(d -> {
                        d.add(new Jackson2JsonDecoder(JSON));
                        d.add(new Jackson2CborDecoder(CBOR));
                    })
                    .metadataExtractorRegistry(r -> r.metadataToExtract(UPLOAD_MIME, String.class, "upload"))
                    .build();
            ServerTransport.ConnectionAcceptor acceptor = RSocketServer
                    .create(RSocketMessageHandler.responder(strategies, g))
                    .fragment(16384)
                    .asConnectionAcceptor();
            String expected = "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
            g.server = HttpServer.create().host("127.0.0.1").port(rsocketPort)
                    .route(routes -> routes.get(PATH, (req, res) -> {
                        if (expected.equals(req.requestHeaders().get("Authorization"))) {
                            return res.sendWebsocket(WebsocketRouteTransport.newHandler(acceptor));
                        }
                        System.err.println("[gateway stand-in] refused an upgrade with wrong or missing credentials");
                        return res.status(401).send();
                    }))
                    .bindNow();
            return g;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server().port();
    }

    /** The value for {@code moderne.connector.api-gateway-rsocket-uri}. */
    public URI uri() {
        return URI.create("ws://" + token + "@127.0.0.1:" + port() + PATH);
    }

    public boolean awaitConnected(Duration timeout) {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (requester == null) {
            if (System.nanoTime() > deadline) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Request-response to a connector route; {@code data} null sends no data. A String is sent as is. */
    public <T> @Nullable T call(String route, @Nullable Object data, Class<T> type) {
        RSocketRequester.RequestSpec spec = connected().route(route);
        return (data == null ? spec : spec.data(data)).retrieveMono(type).block(TIMEOUT);
    }

    /** Request-channel to {@code /proxy} or {@code /maven}: CBOR request meta frame, then the body frame. */
    public Reply proxy(String route, ProxyRequestMeta meta, byte[] body) {
        try {
            byte[] head = CBOR.writeValueAsBytes(meta);
            List<byte[]> frames = connected().route(route)
                    .data(body.length == 0 ? Flux.just(head) : Flux.just(head, body), byte[].class)
                    .retrieveFlux(byte[].class)
                    .collectList()
                    .block(TIMEOUT);
            if (frames == null || frames.isEmpty()) {
                throw new IllegalStateException("The connector replied no frame on " + route);
            }
            ProxyResponseMeta responseMeta = CBOR.readValue(frames.get(0), ProxyResponseMeta.class);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frames.subList(1, frames.size()).forEach(out::writeBytes);
            return new Reply(responseMeta.status(), responseMeta.headers(), out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The setup payload (the connector configuration) of the latest connection. */
    public @Nullable JsonNode setup() {
        return setup;
    }

    public List<Upload> uploads() {
        return List.copyOf(uploads);
    }

    public List<Push> pushes() {
        return List.copyOf(pushes);
    }

    /** The JSON of each {@code /metrics/atlas} request (a TunneledHttpRequest). */
    public List<String> atlas() {
        return List.copyOf(atlas);
    }

    public Path folder() {
        return folder;
    }

    /** Drops the connection and stops listening. */
    @Override
    public void close() {
        if (http != null) {
            http.stop(0);
        }
        RSocketRequester r = requester;
        if (r != null) {
            r.dispose();
        }
        server().disposeNow();
    }

    // ---- what the connector sends ----

    @ConnectMapping("connector")
    void onSetup(RSocketRequester r, @Payload String json) throws IOException {
        store("setup/%04d.json".formatted(seq.incrementAndGet()), json.getBytes(StandardCharsets.UTF_8));
        setup = JSON.readTree(json);
        requester = r;
        System.err.println("[gateway stand-in] connector connected");
        r.rsocket().onClose().doFinally(s -> {
            if (requester == r) {
                requester = null;
                System.err.println("[gateway stand-in] connector disconnected");
            }
        }).subscribe();
    }

    @MessageMapping("/tenant/artifacts/upload")
    Mono<String> upload(@Header("upload") String header, @Payload Flux<DataBuffer> data) {
        return DataBufferUtils.join(data).map(joined -> {
            byte[] bytes = new byte[joined.readableByteCount()];
            joined.read(bytes);
            DataBufferUtils.release(joined);
            String name = "uploads/%04d".formatted(seq.incrementAndGet());
            store(name + ".json", header.getBytes(StandardCharsets.UTF_8));
            store(name + ".bin", bytes);
            URI uri = URI.create("encrypted://gateway-stand-in/" + name + ".bin");
            try {
                uploads.add(new Upload(JSON.readValue(header, LstArtifactUpload.class), bytes, uri));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return uri.toString();
        });
    }

    @MessageMapping("/organization/repos-csv/bootstrap")
    byte[] bootstrap() throws IOException {
        return baseline == null ? new byte[0] : Files.readAllBytes(baseline);
    }

    @MessageMapping("/organization/repos-csv/source/{sourceId}/{kind}")
    void push(@DestinationVariable("sourceId") String sourceId, @DestinationVariable("kind") String kind, @Payload String json) {
        store("pushes/%04d-%s-%s.json".formatted(seq.incrementAndGet(), sourceId.replaceAll("[^\\w.-]", "_"), kind),
                json.getBytes(StandardCharsets.UTF_8));
        pushes.add(new Push(sourceId, kind, json));
    }

    @MessageMapping("/metrics/atlas")
    void atlas(@Payload String json) {
        store("atlas/%04d.json".formatted(seq.incrementAndGet()), json.getBytes(StandardCharsets.UTF_8));
        atlas.add(json);
    }

    // ---- loopback HTTP interface for a person at a shell ----

    /**
     * {@code GET|POST /call/<route>} (the POST body is sent as the data) replies the connector's
     * answer; {@code POST /proxy|/maven?method=GET&uri=...&header=Name:value} sends the request
     * body and replies the status line, headers, a blank line and the body.
     */
    public int startHttp(int httpPort) throws IOException {
        var h = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        h.createContext("/call/", ex -> answer(ex, () -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            String reply = call(ex.getRequestURI().getPath().substring("/call".length()),
                    body.length == 0 ? null : new String(body, StandardCharsets.UTF_8), String.class);
            return (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
        }));
        for (String route : List.of("/proxy", "/maven")) {
            h.createContext(route, ex -> answer(ex, () -> proxyText(route, ex)));
        }
        h.start();
        http = h;
        return h.getAddress().getPort();
    }

    private byte[] proxyText(String route, HttpExchange ex) throws IOException {
        Map<String, List<String>> q = new HashMap<>();
        for (String pair : ex.getRequestURI().getRawQuery() == null ? new String[0] : ex.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            q.computeIfAbsent(kv[0], k -> new ArrayList<>())
                    .add(URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        HttpHeaders headers = new HttpHeaders();
        for (String header : q.getOrDefault("header", List.of())) {
            headers.add(header.substring(0, header.indexOf(':')).trim(), header.substring(header.indexOf(':') + 1).trim());
        }
        Reply reply = proxy(route, new ProxyRequestMeta(HttpMethod.valueOf(q.getOrDefault("method", List.of("GET")).get(0)),
                URI.create(q.get("uri").get(0)), headers), ex.getRequestBody().readAllBytes());
        StringBuilder head = new StringBuilder().append(reply.status().value()).append(' ')
                .append(reply.status().getReasonPhrase()).append('\n');
        reply.headers().forEach((name, values) -> values.forEach(v -> head.append(name).append(": ").append(v).append('\n')));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(head.append('\n').toString().getBytes(StandardCharsets.UTF_8));
        out.writeBytes(reply.body());
        return out.toByteArray();
    }

    private static void answer(HttpExchange ex, Callable<byte[]> reply) throws IOException {
        int status = 200;
        byte[] body;
        try {
            body = reply.call();
        } catch (Exception e) {
            status = 502;
            body = (e + "\n").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private RSocketRequester connected() {
        RSocketRequester r = requester;
        if (r == null) {
            throw new IllegalStateException("The connector is not connected to the gateway stand-in");
        }
        return r;
    }

    private DisposableServer server() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return server;
    }

    private void store(String name, byte[] bytes) {
        try {
            Path file = folder.resolve(name);
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** {@code --port 8089 --http-port 8090 --token secret --folder ./gateway-data [--baseline repos.csv]} */
    public static void main(String[] args) throws Exception {
        Map<String, String> a = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            a.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        GatewayStandIn g = start(Integer.parseInt(a.getOrDefault("port", "8089")), a.getOrDefault("token", "secret"),
                Path.of(a.getOrDefault("folder", "gateway-data")), a.containsKey("baseline") ? Path.of(a.get("baseline")) : null);
        int httpPort = g.startHttp(Integer.parseInt(a.getOrDefault("http-port", "8090")));
        System.out.println("Gateway stand-in (not the real gateway) listening.");
        System.out.println("  moderne.connector.api-gateway-rsocket-uri=" + g.uri());
        System.out.println("  moderne.connector.token=" + g.token);
        System.out.println("  calls: http://127.0.0.1:" + httpPort + "/call/ping (see stubs/README-gateway.md)");
        System.out.println("  received payloads: " + g.folder.toAbsolutePath());
        Thread.currentThread().join();
    }
}
