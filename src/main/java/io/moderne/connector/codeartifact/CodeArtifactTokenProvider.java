package io.moderne.connector.codeartifact;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.Ticker;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.binder.cache.CaffeineCacheMetrics;
import io.moderne.connector.AwsSdkHttpClients;
import io.moderne.connector.httptools.ProxyConfig;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

import software.amazon.awssdk.core.exception.SdkServiceException;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.codeartifact.CodeartifactClient;
import software.amazon.awssdk.services.codeartifact.CodeartifactClientBuilder;
import software.amazon.awssdk.services.codeartifact.model.GetAuthorizationTokenRequest;
import software.amazon.awssdk.services.codeartifact.model.GetAuthorizationTokenResponse;
import software.amazon.awssdk.utils.SdkAutoCloseable;

/**
 * Mints, caches, and refreshes short-lived CodeArtifact authorization tokens, materializing
 * each into an HTTP {@code Basic aws:&lt;token&gt;} header value using the username CodeArtifact
 * expects for normal clients.
 * <p>
 * Authentication to CodeArtifact requires the following AWS IAM permissions:
 * <pre>
 * codeartifact:GetAuthorizationToken
 * sts:GetServiceBearerToken
 * </pre>
 */
@Slf4j
public class CodeArtifactTokenProvider implements AutoCloseable {

    /**
     * This is how long repeated token mint requests should be backed off when a request to mint
     * a new CodeArtifact authentication token fails.
     */
    static final Duration FAILURE_BACKOFF = Duration.ofSeconds(30);

    /**
     * CodeArtifact authorization token requests must use the {@code aws} user.
     */
    private static final String USERNAME = "aws";

    /**
     * A token is refreshed once it has less than one hour of life remaining, or, when its total
     * lifetime is under two hours, once half of that lifetime remains.
     */
    private static final Duration REFRESH_MARGIN = Duration.ofHours(1);

    /**
     * Cached tokens expire this long before their true expiry.
     */
    private static final Duration EXPIRY_SAFETY_MARGIN = Duration.ofSeconds(30);

    /**
     * Requested token lifetime.
     */
    private static final Duration TOKEN_DURATION = Duration.ofHours(12);

    /**
     * Bounds each GetAuthorizationToken call, which blocks a mint scheduler thread.
     */
    private static final Duration API_CALL_TIMEOUT = Duration.ofSeconds(15);

    private final Clock clock;
    private final Function<ClientSettings, CodeartifactClient> clientFactory;
    private final Scheduler mintScheduler;
    private final Ticker ticker;

    /**
     * The settings that select the client used to mint a repository's tokens; repositories with
     * equal settings share one client.
     */
    record ClientSettings(String region, @Nullable ProxyConfig proxy, boolean skipSsl) {
    }

    record CachedToken(String token, Instant mintedAt, Instant expiresAt) {
    }

    /**
     * Records a recent attempt's failure, in order to back off the next attempt.
     */
    record RecentMintFailure(Instant backoffUntil, IllegalStateException cause) {
    }

    private final Map<ClientSettings, CodeartifactClient> clients = new ConcurrentHashMap<>();
    private final List<SdkHttpClient> ownedHttpClients = new CopyOnWriteArrayList<>();
    private final Map<CodeArtifactRepositoryUrl, ClientSettings> repositories = new ConcurrentHashMap<>();
    private final Set<CodeArtifactRepositoryUrl> warnedConflictingSettings = ConcurrentHashMap.newKeySet();
    private final LoadingCache<CodeArtifactRepositoryUrl, CachedToken> tokens;
    private final Cache<CodeArtifactRepositoryUrl, RecentMintFailure> recentMintFailures;

    public CodeArtifactTokenProvider() {
        this(Clock.systemUTC(), null, null, null);
    }

    CodeArtifactTokenProvider(Clock clock, @Nullable Function<ClientSettings, CodeartifactClient> clientFactory,
                              @Nullable Ticker ticker, @Nullable Scheduler mintScheduler) {
        this.clock = clock;
        this.clientFactory = clientFactory != null ? clientFactory : this::buildClient;
        this.ticker = ticker != null ? ticker : Ticker.systemTicker();
        // The default scheduler has at most 4 threads, up to 100000 queued tasks, and daemon
        // threads that are dropped after 60 idle seconds.
        this.mintScheduler = mintScheduler != null ? mintScheduler :
                Schedulers.newBoundedElastic(4, 100000, "codeartifact-auth", 60, true);
        // An entry here blocks both mints and refreshes for FAILURE_BACKOFF after the failure was
        // recorded.
        this.recentMintFailures = Caffeine.newBuilder()
                .ticker(this.ticker)
                .expireAfterWrite(CodeArtifactTokenProvider.FAILURE_BACKOFF)
                .recordStats()
                .build();
        // An entry lives until 30 seconds before the token expires. A 12-hour token minted now
        // stays cached for 11h59m30s. The duration is taken from clock, but Caffeine ages entries
        // by ticker, so a test that drives one must drive the other. The executor makes loads and
        // refreshes run on the mint scheduler.
        this.tokens = Caffeine.newBuilder()
                .ticker(this.ticker)
                .expireAfter(Expiry.<CodeArtifactRepositoryUrl, CachedToken>writing((repository, token) -> Duration.between(clock.instant(),
                        token.expiresAt().minus(EXPIRY_SAFETY_MARGIN))))
                .executor(this.mintScheduler::schedule)
                .recordStats()
                .build(this::mint);
        CaffeineCacheMetrics.monitor(Metrics.globalRegistry, tokens,
                "Connector CodeArtifact tokens");
        CaffeineCacheMetrics.monitor(Metrics.globalRegistry, recentMintFailures,
                "Connector CodeArtifact token mint failures");
    }

    private CodeartifactClient buildClient(ClientSettings settings) {
        CodeartifactClientBuilder builder = CodeartifactClient.builder()
                .region(Region.of(settings.region()))
                .overrideConfiguration(override -> override.apiCallTimeout(API_CALL_TIMEOUT));
        // A null result leaves the SDK's default HTTP client in place. Only clients built here are
        // tracked, because SDK clients do not close an HTTP client passed to their builder.
        SdkHttpClient httpClient = AwsSdkHttpClients.forProxy(settings.proxy(), settings.skipSsl());
        if (httpClient != null) {
            ownedHttpClients.add(httpClient);
            builder.httpClient(httpClient);
        }
        return builder.build();
    }

    /**
     * Returns the {@code Authorization} header value for the given CodeArtifact repository,
     * minting a token if none is cached and starting a background refresh when the cached one is
     * within the refresh window. Minting blocks, so the call runs on the mint scheduler.
     */
    public Mono<String> authorizationHeader(CodeArtifactRepositoryUrl repository, @Nullable ProxyConfig proxy,
                                            boolean skipSsl) {
        // Must run before the lookup, because mint() reads the settings from repositories and
        // fails for a repository that was never registered.
        register(repository, proxy, skipSsl);
        // tokens.get blocks while a token is minted, so the call is moved off the caller's thread.
        // Any mint exception becomes the Mono's error.
        return Mono.fromCallable(() -> header(repository))
                .subscribeOn(mintScheduler);
    }

    private String header(CodeArtifactRepositoryUrl repository) {
        CachedToken token = tokens.get(repository);

        // Start a refresh once the refresh point has passed, unless a recent mint attempt failed
        // and is still backing off.
        if (!refreshAt(token).isAfter(clock.instant()) && recentMintFailures.getIfPresent(repository) == null) {
            // The refresh runs asynchronously on the mint scheduler, and the still-valid cached
            // token is returned meanwhile. If the refresh fails, the old token stays cached and
            // the recorded failure stops further refreshes for 30 seconds.
            tokens.refresh(repository);
        }
        return "Basic " + Base64.getEncoder().encodeToString(
                (USERNAME + ":" + token.token()).getBytes(StandardCharsets.UTF_8));
    }

    private Instant refreshAt(CachedToken token) {
        // The margin is the smaller of one hour and half the lifetime. A 12-hour token is
        // refreshed after 11 hours. A 90-minute token is refreshed after 45 minutes. mintedAt
        // comes from the local clock and expiresAt from the service, so clock skew shifts this
        // point.
        Duration halfLifetime = Duration.between(token.mintedAt(), token.expiresAt()).dividedBy(2);
        Duration margin = REFRESH_MARGIN.compareTo(halfLifetime) < 0 ? REFRESH_MARGIN : halfLifetime;
        return token.expiresAt().minus(margin);
    }

    private void register(CodeArtifactRepositoryUrl repository, @Nullable ProxyConfig proxy, boolean skipSsl) {
        ClientSettings settings = new ClientSettings(repository.region(), proxy, skipSsl);
        // The first registration wins. Later calls with other proxy or skipSsl settings never
        // replace it, and the warning is logged once per repository.
        ClientSettings existing = repositories.putIfAbsent(repository, settings);
        if (existing != null && !existing.equals(settings) && warnedConflictingSettings.add(repository)) {
            log.warn("Conflicting proxy/skipSsl settings for CodeArtifact domain {} (region {}); " +
                    "token minting keeps using {}", repository.domain(), repository.region(), existing);
        }
    }

    private CachedToken mint(CodeArtifactRepositoryUrl repository) {
        // While backing off, this fails fast without calling AWS, and the original failure is
        // attached as the cause. It is thrown outside the try, so a rejected attempt does not
        // extend the backoff.
        RecentMintFailure recentFailure = recentMintFailures.getIfPresent(repository);
        if (recentFailure != null) {
            throw new IllegalStateException(
                    ("A recent attempt to obtain a CodeArtifact authorization token for domain %s (region %s) failed; " +
                    "backing off until %s.").formatted(repository.domain(), repository.region(),
                            recentFailure.backoffUntil()), recentFailure.cause());
        }
        try {
            ClientSettings settings = repositories.get(repository);
            if (settings == null) {
                throw new IllegalStateException("CodeArtifact repository %s was never registered".formatted(repository));
            }
            // One client is built lazily per distinct settings and shared by every repository that
            // uses those settings.
            CodeartifactClient client = clients.computeIfAbsent(settings, clientFactory);
            GetAuthorizationTokenResponse response = client.getAuthorizationToken(
                    GetAuthorizationTokenRequest.builder()
                            .domain(repository.domain())
                            .domainOwner(repository.ownerAccount())
                            .durationSeconds(TOKEN_DURATION.getSeconds())
                            .build());
            if (response.authorizationToken() == null || response.expiration() == null) {
                throw new IllegalStateException("GetAuthorizationToken returned no token or expiration");
            }
            // mintedAt uses the local clock, so refreshAt measures the lifetime from the moment
            // the token was received.
            CachedToken minted = new CachedToken(response.authorizationToken(), clock.instant(), response.expiration());
            // A success ends any backoff left over from an earlier failure.
            recentMintFailures.invalidate(repository);
            log.info("Minted CodeArtifact authorization token for domain {} (region {}), valid until {}",
                    repository.domain(), repository.region(), minted.expiresAt());
            return minted;
        } catch (RuntimeException e) {
            String message = "Unable to obtain a CodeArtifact authorization token for domain %s (region %s)."
                    .formatted(repository.domain(), repository.region());
            // A 403 usually means the AWS identity lacks the two permissions named in the message.
            if (e instanceof SdkServiceException serviceException && serviceException.statusCode() == 403) {
                message += " Ensure the connector's AWS identity has " +
                           "codeartifact:GetAuthorizationToken and sts:GetServiceBearerToken permissions.";
            }
            IllegalStateException failure = new IllegalStateException(message, e);
            log.warn("Failed to mint a CodeArtifact authorization token for domain {} (region {})",
                    repository.domain(), repository.region(), failure);
            recentMintFailures.put(repository,
                    new RecentMintFailure(clock.instant().plus(FAILURE_BACKOFF), failure));
            throw failure;
        }
    }

    @Override
    public void close() {
        // SDK clients are closed first, then the HTTP clients built for them, and last the
        // scheduler that ran their calls.
        clients.values().forEach(SdkAutoCloseable::close);
        ownedHttpClients.forEach(SdkAutoCloseable::close);
        mintScheduler.dispose();
    }
}
