/*
 * A small stand-in for AWS CodeArtifact, not the real thing. It answers only the
 * GetAuthorizationToken call of the AWS SDK's codeartifact client (REST-JSON,
 * POST /v1/authorization-token?domain=..&domain-owner=..[&duration=..]) with a fresh random token
 * and its expiration, and remembers what it minted. It does not check the request's signature,
 * so any dummy AWS credentials do. Point the SDK at it with the system property
 * aws.endpointUrlCodeartifact (or the environment variable AWS_ENDPOINT_URL_CODEARTIFACT) = uri().
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jspecify.annotations.Nullable;

public final class CodeArtifactStandIn implements AutoCloseable {

    /** One minted token and the request that asked for it ({@code duration} in seconds, when sent). */
    public record Mint(String domain, String domainOwner, @Nullable Long duration, String token, Instant expiration) {
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final @Nullable Duration lifetime;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final List<Mint> mints = new CopyOnWriteArrayList<>();
    private final ConcurrentLinkedQueue<Integer> failures = new ConcurrentLinkedQueue<>();

    private CodeArtifactStandIn(@Nullable Duration lifetime, int port) throws IOException {
        this.lifetime = lifetime;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Starts on a free port of 127.0.0.1. Tokens live for the requested {@code duration} (12 hours
     * when none was asked for), unless {@code lifetime} is given, which then wins (to test refreshes).
     */
    public static CodeArtifactStandIn start(@Nullable Duration lifetime) throws IOException {
        return start(lifetime, 0);
    }

    public static CodeArtifactStandIn start() throws IOException {
        return start(null, 0);
    }

    public static CodeArtifactStandIn start(@Nullable Duration lifetime, int port) throws IOException {
        return new CodeArtifactStandIn(lifetime, port);
    }

    /** Usage: {@code [--port N] [--lifetime-seconds S]}. Runs until interrupted. */
    public static void main(String[] args) throws Exception {
        List<String> options = List.of(args);
        int port = options.contains("--port") ? Integer.parseInt(options.get(options.indexOf("--port") + 1)) : 0;
        Duration lifetime = options.contains("--lifetime-seconds") ?
                Duration.ofSeconds(Long.parseLong(options.get(options.indexOf("--lifetime-seconds") + 1))) : null;
        CodeArtifactStandIn codeArtifact = start(lifetime, port);
        System.out.println("CodeArtifact stand-in at " + codeArtifact.uri() +
                           " (set -Daws.endpointUrlCodeartifact=" + codeArtifact.uri() + ")");
        Thread.currentThread().join();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The endpoint, e.g. {@code http://127.0.0.1:40123}. */
    public URI uri() {
        return URI.create("http://127.0.0.1:" + port());
    }

    /** Every token minted so far, oldest first. */
    public List<Mint> mints() {
        return List.copyOf(mints);
    }

    public int mintCount() {
        return mints.size();
    }

    /** The last token minted, or null. */
    public @Nullable String lastToken() {
        return mints.isEmpty() ? null : mints.getLast().token();
    }

    /** The {@code Authorization} value a tool should send with {@code token}: {@code Basic aws:<token>}. */
    public static String basicHeader(String token) {
        return "Basic " + Base64.getEncoder().encodeToString(("aws:" + token).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The next call is answered with {@code status} (403 as AccessDeniedException, anything else
     * as an internal error); calls queue up.
     */
    public void failNext(int status) {
        failures.add(status);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            exchange.getRequestBody().readAllBytes();
            if (!exchange.getRequestMethod().equals("POST") ||
                !exchange.getRequestURI().getPath().equals("/v1/authorization-token")) {
                send(exchange, 404, "UnknownOperationException", Map.of("message", "Not a GetAuthorizationToken call"));
                return;
            }
            Integer failure = failures.poll();
            if (failure != null) {
                send(exchange, failure, failure == 403 ? "AccessDeniedException" : "InternalServerException",
                        Map.of("message", "Stand-in failure " + failure));
                return;
            }
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
            String domain = query.get("domain");
            if (domain == null || domain.isBlank()) {
                send(exchange, 400, "ValidationException", Map.of("message", "domain is required"));
                return;
            }
            Long duration = query.containsKey("duration") ? Long.valueOf(query.get("duration")) : null;
            Duration life = lifetime != null ? lifetime :
                    duration != null && duration > 0 ? Duration.ofSeconds(duration) : Duration.ofHours(12);
            byte[] random = new byte[48];
            RANDOM.nextBytes(random);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            Instant expiration = Instant.ofEpochSecond(Instant.now().plus(life).getEpochSecond());
            mints.add(new Mint(domain, query.getOrDefault("domain-owner", ""), duration, token, expiration));
            send(exchange, 200, null, Map.of("authorizationToken", token, "expiration", expiration.getEpochSecond()));
        }
    }

    private static void send(HttpExchange exchange, int status, @Nullable String errorType, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        if (errorType != null) {
            exchange.getResponseHeaders().set("x-amzn-ErrorType", errorType);
        }
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
