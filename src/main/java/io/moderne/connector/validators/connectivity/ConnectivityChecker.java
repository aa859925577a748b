/*
 * Decides whether a configured HTTP tool is reachable and returns the answer as a Mono<Boolean>.
 * check dispatches on the configuration's concrete type. The branches are an AQL search for
 * artifact repositories, a probe for Maven repositories, a HeadBucket call for S3 sources,
 * key-specific probes for LLM endpoints, and a HEAD probe for everything else. The HEAD probe uses
 * an Authorization header chosen by resolveAuthHeader. The generic, LLM and Maven branches end in
 * canConnectToUri, which treats any HTTP response except 401 as reachable and lets 401 and
 * transport errors propagate. Callers supply a WebClient.Builder that already carries per-tool
 * settings. The header-key LLM branches clone it before adding their key header; the other
 * branches set a base URL on it directly.
 */
package io.moderne.connector.validators.connectivity;

import io.moderne.connector.S3Clients;
import io.moderne.connector.config.ConnectorModdyConfig;
import io.moderne.connector.config.OrganizationSources;
import io.moderne.connector.config.artifact.ArtifactoryConfiguration;
import io.moderne.connector.config.artifact.MavenConfiguration;
import io.moderne.connector.httptools.BasicAuthHttpToolConfiguration;
import io.moderne.connector.httptools.BearerAuthHttpToolConfiguration;
import io.moderne.connector.httptools.HttpToolConfiguration;

import java.net.URI;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;

@Slf4j
public class ConnectivityChecker {
    /**
     * Check connectivity to an {@link HttpToolConfiguration}.
     *
     * @param config           HTTP tool config to verify.
     * @param webClientBuilder HTTP client to use. Any per-tool auth must have already
     *                         been configured.
     * @return true if connected, false otherwise.
     */
    static Mono<Boolean> check(HttpToolConfiguration config, WebClient.Builder webClientBuilder) {
        // The type checks run in order, so a configuration matching several types takes the first
        // branch. The LLM types skip resolveAuthHeader because checkLlm sends their key itself.
        if (config instanceof ArtifactoryConfiguration) {
            return checkArtifactory((ArtifactoryConfiguration) config, webClientBuilder);
        }
        if (config instanceof MavenConfiguration) {
            return checkMaven((MavenConfiguration) config, webClientBuilder);
        }
        if (config instanceof OrganizationSources.S3Source) {
            return checkS3((OrganizationSources.S3Source) config);
        }
        if (config instanceof ConnectorModdyConfig.ConnectorModdyOpenAiConfig
                || config instanceof ConnectorModdyConfig.ConnectorModdyAnthropicConfig
                || config instanceof ConnectorModdyConfig.ConnectorModdyGeminiConfig
                || config instanceof ConnectorModdyConfig.ConnectorModdyMistralConfig) {
            return checkLlm(config, webClientBuilder);
        }
        // The header may be null, in which case the probe is sent without credentials.
        String authHeader = resolveAuthHeader(config);
        return canConnectToUri(config.getUri(), authHeader, webClientBuilder);
    }

    /// Resolve the credential this {@link HttpToolConfiguration} contributes as an
    /// `Authorization` header, if any:
    ///
    /// - static bearer token   → the bearer auth header, even if basic auth credentials
    ///   are also present,
    /// - basic auth credentials → the encoded basic auth header,
    /// - otherwise             → `null` (anonymous; no auth header sent).
    ///
    /// The string is then passed to
    /// [.canConnectToUri(URI, String, WebClient.Builder)](#canConnectToUri(URI,%20String,%20WebClient.Builder)).
    private static @Nullable String resolveAuthHeader(HttpToolConfiguration config) {
        // A bearer token wins over basic credentials when both are configured, so such a tool
        // sends only a Bearer header.
        if (config instanceof BearerAuthHttpToolConfiguration bearer && bearer.hasBearerAuthToken()) {
            if (config instanceof BasicAuthHttpToolConfiguration basic && basic.hasBasicAuthCredentials()) {
                return bearer.createBearerAuthHeader();
            }
            return bearer.createBearerAuthHeader();
        }
        if (config instanceof BasicAuthHttpToolConfiguration basic && basic.hasBasicAuthCredentials()) {
            return basic.createEncodedBasicAuthHeader();
        }
        return null;
    }

    private static Mono<Boolean> checkS3(OrganizationSources.S3Source s3Source) {
        // The SDK call blocks, so it runs on the bounded-elastic scheduler. try-with-resources
        // closes the client after each check.
        return Mono.fromCallable(() -> {
            try (S3Client s3 = S3Clients.build(s3Source)) {
                s3.headBucket(HeadBucketRequest.builder()
                        .bucket(s3Source.getUri().getHost())
                        .build());
                return true;
            }
        }).subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * Each provider type gets the path and key header it needs. The Authorization-style types
     * append /chat/completions and pass the key as a Bearer value. The header-key types clone the
     * builder and add the key as a default header, so the builder passed in does not gain that
     * header.
     */
    private static Mono<Boolean> checkLlm(HttpToolConfiguration config, WebClient.Builder webClientBuilder) {
        URI uri = config.getUri();
        return switch (config) {
            case ConnectorModdyConfig.ConnectorModdyOpenAiConfig openai -> canConnectToUri(URI.create(uri + "/chat/completions"), "Bearer " + openai.getApiKey(), webClientBuilder);
            // This branch probes the base URI itself, with no path appended.
            case ConnectorModdyConfig.ConnectorModdyAnthropicConfig anthropic -> canConnectToUri(uri, null, webClientBuilder.clone().defaultHeader("x-api-key", anthropic.getApiKey()));
            case ConnectorModdyConfig.ConnectorModdyGeminiConfig gemini -> canConnectToUri(URI.create(uri + "/models"), null, webClientBuilder.clone().defaultHeader("x-goog-api-key", gemini.getApiKey()));
            case ConnectorModdyConfig.ConnectorModdyMistralConfig mistral ->  canConnectToUri(URI.create(uri + "/chat/completions"), "Bearer " + mistral.getApiKey(), webClientBuilder);
            // Any other type yields false. check only routes the four listed types here.
            default -> Mono.just(false);
        };
    }

    /// Probe `uri` with a HEAD request. Any 2xx, or any error response other than 401,
    /// returns `true`; a 401 and transport errors propagate as errors.
    public static Mono<Boolean> canConnectToUri(URI uri, @Nullable String authHeader, final WebClient.Builder webClientBuilder) {

        // baseUrl is set on the builder passed in, and no further uri() call follows, so the HEAD
        // request goes to exactly this URI.
        WebClient webClient = webClientBuilder
                .baseUrl(uri.toString())
                .build();

        return webClient.head()
                .headers(headers -> {
                    // A null header means no Authorization header is set here, which leaves any
                    // default header the builder already carries in place.
                    if (authHeader != null) {
                        headers.set(HttpHeaders.AUTHORIZATION, authHeader);
                    }
                })
                .retrieve()
                // `retrieve()` turns 4xx/5xx into errors: any WebClientResponseException except 401
                // counts as reachable, while 401 (bad credentials) and transport errors
                // (connection, DNS) propagate.
                .toBodilessEntity()
                .flatMap(response -> Mono.just(true))
                .onErrorResume(t -> {
                    // So a 404 from an API root, or a 405 from a server that rejects HEAD, yields
                    // true, while a 401 reaches the caller as an error.
                    if (t instanceof WebClientResponseException response && !response.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                        return Mono.just(true);
                    }
                    return Mono.error(t);
                });
    }

    private static Mono<Boolean> checkArtifactory(ArtifactoryConfiguration config,
                                                  WebClient.Builder webClientBuilder) {
        // Sends a one-row AQL search rather than a HEAD probe. Unlike canConnectToUri, every 4xx
        // or 5xx response here becomes an error, not only 401.
        return webClientBuilder
                .baseUrl(config.getUri().toString())
                .build()
                .post()
                .uri("/api/search/aql")
                .contentType(MediaType.TEXT_PLAIN)
                .headers(headers -> {
                    // Username and password take precedence over a bearer token and are trimmed
                    // before use. If neither is set, no Authorization header is added.
                    if (config.getUsername() != null && config.getPassword() != null) {
                        headers.setBasicAuth(config.getUsername().trim(), config.getPassword().trim());
                    } else if (config.getBearerToken() != null) {
                        headers.setBearerAuth(config.getBearerToken());
                    }
                })
                .bodyValue(config
                        .getAqlQuery(ZonedDateTime.of(1983, 12, 5, 0, 0, 0, 0, ZoneId.systemDefault()), ZonedDateTime.now())
                        + ".offset(0).limit(1)")
                .retrieve()
                .onStatus(HttpStatusCode::isError, resp -> resp.bodyToMono(String.class)
                        .defaultIfEmpty("")
                        .flatMap(body -> Mono.error(new IllegalStateException(
                                "Artifactory AQL search to %s/api/search/aql returned %s%s".formatted(
                                        config.getUri(),
                                        resp.statusCode(),
                                        body.isBlank() ? "" : ": " + body.strip())))))
                .toBodilessEntity()
                .flatMap(response -> Mono.just(true));
    }

    private static Mono<Boolean> checkMaven(MavenConfiguration config, WebClient.Builder webClientBuilder) {
        // Only basic credentials are considered for Maven; without them, both probes go out
        // anonymously.
        String authHeader = config.hasBasicAuthCredentials()
                ? config.createEncodedBasicAuthHeader()
                : null;

        // This only assembles the root probe; nothing is sent until the returned Mono is
        // subscribed.
        Mono<Boolean> rootResult = canConnectToUri(config.getUri(), authHeader, webClientBuilder);
        URI uri = config.getUri();

        // For GitHub Packages Maven repositories, we need to check the OAuth scopes
        if (uri.getHost() != null && uri.getHost().startsWith("maven.pkg.")) {
            // A non-https URI for such a host yields false without sending any request.
            if (!"https".equals(uri.getScheme())) {
                return Mono.just(false);
            }
            // Extract the API URL
            String apiPath = uri.getHost().replace("maven.pkg.", "api.");

            Mono<Boolean> hasScope =
                    webClientBuilder
                            .baseUrl("https://" + apiPath)
                            .build()
                            .head()
                            .headers(headers -> {
                                if (authHeader != null) {
                                    headers.set(HttpHeaders.AUTHORIZATION, authHeader);
                                }
                                headers.add(HttpHeaders.USER_AGENT, "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36");
                            })
                            .retrieve()
                            .toBodilessEntity()
                            .flatMap(response -> {
                                Set<String> scopes = new HashSet<>();
                                // GitHub lists the token's scopes in x-oauth-scopes as
                                // comma-separated values; for example, "repo, read:packages"
                                // becomes {repo, read:packages}. A missing header leaves the set
                                // empty, and the check below then fails.
                                List<String> headers = response.getHeaders().get("x-oauth-scopes");
                                if (headers != null && !headers.isEmpty()) {
                                    for (String header : headers) {
                                        scopes.addAll(
                                                Arrays.stream(header.split(","))
                                                        .map(String::trim)
                                                        .filter(s -> !s.isEmpty())
                                                        .collect(Collectors.toSet())
                                        );
                                    }
                                }
                                // The token needs repo plus either package scope. For example,
                                // "repo, write:packages" passes, while "read:packages" alone
                                // fails.
                                boolean hasRequiredScopes = scopes.contains("repo") &&
                                        (scopes.contains("read:packages") ||
                                         scopes.contains("write:packages"));
                                if (!hasRequiredScopes) {
                                    String message =
                                            "Not all expected o-auth scopes are available for GitHub Packages Maven repository. Available: %s. Required \"repo\" and either of: \"read:packages\", \"write:packages\"".formatted(scopes);
                                    // A missing scope is raised as an error rather than emitted as
                                    // false, so it goes through onErrorResume below and reaches
                                    // the caller as an error.
                                    return Mono.error(new IllegalStateException(message));
                                }
                                return Mono.just(true);
                            }).onErrorResume(t -> {
                                // This handler runs for HTTP errors and for the scope error above.
                                // It only chooses the log message and re-emits the original error.
                                String message = t.getMessage();
                                if (t instanceof WebClientResponseException) {
                                    WebClientResponseException responseException = (WebClientResponseException) t;
                                    // When the header is absent, the count defaults to 1, so only
                                    // an explicit 0 selects the rate-limit message.
                                    int remaining = responseException.getHeaders().getOrEmpty("x-ratelimit-remaining")
                                            .stream()
                                            .findFirst()
                                            .map(Integer::parseInt)
                                            .orElse(1);
                                    if (remaining == 0) {
                                        message = "We got 'No rate limit remaining' from GitHub which usually means the credentials are incorrect.";
                                    } else {
                                        message = responseException.getStatusText();
                                    }
                                }
                                log.error("Unable to retrieve o-auth scopes for GitHub Packages Maven repository. Message: {}", message, t);

                                return Mono.error(t);
                            });
            // Both must be true
            return rootResult.zipWith(hasScope, (a, b) -> a && b);
        }

        // Hosts that are not GitHub Packages rely on the root probe alone.
        return rootResult;
    }
}
