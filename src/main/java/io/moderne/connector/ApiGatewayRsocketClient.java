/*
 * Keeps a long-lived RSocket connection from the connector to the API gateway over a WebSocket,
 * sends the connector's configuration as the setup payload, and answers gateway-initiated requests
 * with the injected ConnectorController beans. The constructor builds the whole reactive chain but
 * does not subscribe to it. connect() subscribes once the application is ready. One fixed-delay
 * retry spec is shared by the connector's reconnect and the outer retryWhen, so both paths count
 * and log their attempts the same way. buildConfig assembles the setup payload from the injected
 * config objects, with organization sources reduced to pass-through entries by passThroughOnly.
 */
package io.moderne.connector;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.moderne.connector.config.ConnectorAuthorizationConfig;
import io.moderne.connector.config.ConnectorChangelogConfig;
import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.config.ConnectorCustomIntegrationsConfig;
import io.moderne.connector.config.ConnectorModdyConfig;
import io.moderne.connector.config.ConnectorOnlyConfig;
import io.moderne.connector.config.ConnectorOrganizationConfig;
import io.moderne.connector.config.ConnectorRecipeMarketplaceConfig;
import io.moderne.connector.config.ConnectorRecipeWorkerMavenConfig;
import io.moderne.connector.config.ConnectorScmConfig;
import io.moderne.connector.config.OrganizationProperties;
import io.moderne.connector.config.OrganizationSources;
import io.moderne.connector.config.ui.ConnectorUiConfig;
import io.moderne.connector.httptools.ProxyConfig;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakeException;
import io.rsocket.RSocket;
import io.rsocket.SocketAcceptor;
import io.rsocket.transport.netty.client.WebsocketClientTransport;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.messaging.rsocket.RSocketStrategies;
import org.springframework.messaging.rsocket.annotation.support.RSocketMessageHandler;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.util.retry.Retry;
import reactor.util.retry.RetryBackoffSpec;

@Slf4j
public class ApiGatewayRsocketClient {

    /**
     * Registered in Micrometer's global registry when the instance is created; incremented only in
     * the doOnError step at the end of the connection chain.
     */
    private final Counter gatewayDisconnections = Metrics.counter("moderne.connector.gateway.disconnections");
    /**
     * Incremented in doBeforeRetry, which fires for retries from both the connector's reconnect
     * and the outer retryWhen, because both use the same spec.
     */
    private final Counter gatewayConnectionRetry = Metrics.counter("moderne.connector.gateway.connect.retry");

    private final ConnectorOnlyConfig connectorOnly;
    private final ConnectorScmConfig scmConfig;
    private final ConnectorRecipeMarketplaceConfig recipeMarketplaceConfig;
    private final ConnectorRecipeWorkerMavenConfig recipeWorkerMavenConfig;
    private final ConnectorOrganizationConfig connectorOrganizationConfig;
    private final OrganizationProperties organizationProperties;
    private final ConnectorCustomIntegrationsConfig customIntegrationsConfig;
    private final ConnectorAuthorizationConfig authorizationConfig;
    private final ConnectorUiConfig uiConfig;
    private final ConnectorModdyConfig moddyConfig;
    private final ConnectorChangelogConfig changelogConfig;
    private final @Nullable BuildProperties buildProperties;

    /**
     * Cold flux: building it opens no connection; the first attempt happens when connect()
     * subscribes.
     */
    private final Flux<Void> connectChain;

    @SuppressWarnings("DataFlowIssue")
    public ApiGatewayRsocketClient(
            ConnectorOnlyConfig connectorOnly,
            ConnectorScmConfig scmConfig,
            ConnectorRecipeMarketplaceConfig recipeMarketplaceConfig,
            ConnectorRecipeWorkerMavenConfig recipeWorkerMavenConfig,
            ConnectorOrganizationConfig connectorOrganizationConfig,
            OrganizationProperties organizationProperties,
            ConnectorCustomIntegrationsConfig customIntegrationsConfig,
            ConnectorAuthorizationConfig authorizationConfig,
            ConnectorUiConfig uiConfig,
            ConnectorModdyConfig moddyConfig,
            ConnectorChangelogConfig changelogConfig,
            @Nullable BuildProperties buildProperties,
            RSocketRequester.Builder rsocketRequesterBuilder,
            RSocketStrategies strategies,
            List<ConnectorController> agentControllers) {
        // The fields must be set because buildConfig reads them later, when the setup-data
        // supplier runs.
        this.connectorOnly = connectorOnly;
        this.scmConfig = scmConfig;
        this.recipeMarketplaceConfig = recipeMarketplaceConfig;
        this.recipeWorkerMavenConfig = recipeWorkerMavenConfig;
        this.connectorOrganizationConfig = connectorOrganizationConfig;
        this.organizationProperties = organizationProperties;
        this.customIntegrationsConfig = customIntegrationsConfig;
        this.authorizationConfig = authorizationConfig;
        this.uiConfig = uiConfig;
        this.moddyConfig = moddyConfig;
        this.changelogConfig = changelogConfig;
        this.buildProperties = buildProperties;
        URI rsocketServerUri;
        try {
            // A malformed apiGatewayRsocketUri is rethrown unchecked, so creating the bean fails
            // instead of entering the retry loop.
            rsocketServerUri = new URI(connectorOnly.getApiGatewayRsocketUri());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        // The message-mapped methods of each controller become handlers for requests the gateway
        // sends to the connector over this connection.
        SocketAcceptor socketAcceptor = RSocketMessageHandler.responder(
                strategies,
                agentControllers.toArray(new Object[0]));

        // URI with any basic-auth credentials masked, safe to log.
        String sanitizedUri = rsocketServerUri.getUserInfo() != null
                ? rsocketServerUri.toString().replace(rsocketServerUri.getUserInfo() + "@", "***@")
                : rsocketServerUri.toString();

        // Retry forever every 10 seconds, logging each attempt.
        RetryBackoffSpec retryBackoffSpec = Retry.fixedDelay(Long.MAX_VALUE, Duration.ofSeconds(10))
                .doBeforeRetry(retrySignal -> {
                    try {
                        gatewayConnectionRetry.increment();
                        // The error that triggered this retry, from either the reconnect or the
                        // outer chain.
                        Throwable failure = retrySignal.failure();
                        String message = failure.getMessage();
                        // A 404 on the WebSocket upgrade points to an incorrect apiGatewayRsocketUri.
                        if (failure instanceof WebSocketClientHandshakeException handshake) {
                            // response() is checked for null before status() is read, because
                            // reading the status of a missing response would throw.
                            if (handshake.response() == null) {
                                // The gateway closed the connection without writing a response,
                                // so there is no status at all.
                                message = "gateway closed the connection during the WebSocket upgrade (no HTTP response)";
                            } else if (handshake.response().status().code() == 404) {
                                // This error is logged in addition to the warning below, which
                                // still carries the exception's own message.
                                log.error("An HTTP response of '{}' was returned when attempting to connect to" +
                                          " API gateway {}; verify the connector configuration for apiGatewayRsocketUri is correct",
                                        handshake.response().status(), sanitizedUri);
                            }
                        }
                        // totalRetriesInARow() counts from zero, so the first retry is reported as
                        // #1.
                        log.warn("Reattempting connection to API gateway {} (retry #{} in a row) after encountering: {}",
                                sanitizedUri, retrySignal.totalRetriesInARow() + 1, message);
                    } catch (RuntimeException e) {
                        // Never let the retry plumbing throw.
                        log.warn("Suppressed error while logging gateway reconnect attempt", e);
                    }
                });


        // Proxy for the API gateway connection, if configured.
        ProxyConfig proxy = connectorOnly.getApiGateway() == null ? null : connectorOnly.getApiGateway().getProxy();
        // Host and port stay null when no gateway proxy is configured, and are passed to
        // configureHttpClient as they are.
        String proxyHost = proxy == null ? null : proxy.getHost();
        Integer proxyPort = proxy == null ? null : proxy.getPort();

        // Resolve the web client connection first, then we will use it to get a web socket to the api gateway
        boolean isSecure = "https".equals(rsocketServerUri.getScheme());
        HttpClient httpClient = WebClientExtensions.configureHttpClient(true, false, proxyHost, proxyPort)
                .host(rsocketServerUri.getHost())
                .port(rsocketServerUri.getPort() == -1 ? (isSecure ? 443 : 80) : rsocketServerUri.getPort());
        // secure() turns on TLS with default settings, only when the scheme check above matched.
        if(isSecure) {
            httpClient = httpClient.secure();
        }

        // Only the URI's path goes into the upgrade request; host and port already come from
        // httpClient.
        WebsocketClientTransport transport = WebsocketClientTransport.create(httpClient, rsocketServerUri.getPath());
        // Send the userinfo portion of the apiGatewayRsocketUri (e.g.
        // wss://token@api-gateway.example/connectors) as HTTP Basic auth on the websocket upgrade request.
        String userInfo = rsocketServerUri.getUserInfo();
        if (userInfo != null) {
            // The whole userinfo string, including any colon between user and password, is
            // Base64-encoded from its UTF-8 bytes. For example, user:pass becomes "Basic "
            // followed by the encoding of those nine bytes.
            String authorizationHeader = "Basic " + Base64.getEncoder().encodeToString(userInfo.getBytes(StandardCharsets.UTF_8));
            // The header is attached to the transport, so every connection attempt made through it
            // sends the header, reconnects included.
            transport = transport.header("Authorization", authorizationHeader);
        }

        // source() emits the RSocket each time a connection is made. flatMap waits on onClose,
        // which completes when that connection closes. repeat then subscribes again to get a new
        // connection. Errors go to retryWhen with the same 10-second spec. The flux itself emits
        // no items, only completion or error signals.
        Flux<Void> reqFlux = rsocketRequesterBuilder
                .rsocketConnector(connector -> connector
                        // Fragment outgoing frames at 16 KiB
                        .fragment(16384)
                )
                // The connector configuration is sent as the setup payload
                .setupData(Mono.fromSupplier(this::buildConfig))
                .rsocketConnector(connector -> connector
                        // 20 second heartbeat, ~90 second max lifetime
                        .keepAlive(Duration.ofSeconds(20), Duration.ofMillis(90_001))
                        // when the loss is observed, retry forever.
                        .reconnect(retryBackoffSpec)
                        .acceptor(socketAcceptor)
                )
                .setupRoute("connector")
                .transport(transport)
                .rsocketClient()
                .source()
                .flatMap(RSocket::onClose)
                .repeat()
                .retryWhen(retryBackoffSpec)
                .doOnError(t -> {
                    // Reached only by an error that gets past retryWhen; errors that are retried
                    // there are not counted here.
                    gatewayDisconnections.increment();
                    log.warn("API gateway channel closed", t);
                });
        // Subscribed once the application is ready.
        connectChain = reqFlux;
    }

    @EventListener(ApplicationReadyEvent.class)
    void connect() {
        // Subscribing here rather than in the constructor delays the first connection until the
        // context has fully started, so the controllers are ready before the gateway can call in.
        connectChain.subscribe();
    }

    /**
     * Runs when the setup-data Mono is subscribed, not at construction. The config objects are set
     * by reference, except organization, which is replaced by a filtered copy.
     */
    private ConnectorConfig buildConfig() {
        ConnectorConfig c = new ConnectorConfig();

        // "0.0.0-dev" is sent when no BuildProperties bean was injected.
        c.setVersion(buildProperties != null ? buildProperties.getVersion() : "0.0.0-dev");
        c.setConnector(connectorOnly);
        c.setScm(scmConfig);
        c.setRecipeMarketplace(recipeMarketplaceConfig);
        c.setRecipeWorkerMaven(recipeWorkerMavenConfig);
        c.setOrganization(passThroughOnly(organizationProperties));
        c.setCustomIntegrations(customIntegrationsConfig);
        c.setConnectorOrganization(connectorOrganizationConfig);
        c.setAuthorization(authorizationConfig);
        c.setUi(uiConfig);
        c.setModdy(moddyConfig);
        c.setChangelog(changelogConfig);
        return c;
    }

    /**
     * The gateway needs only the pass-through organization sources. Filter sources down to entries that
     * are flagged passThrough; sources without a passThrough flag are never forwarded.
     */
    private static OrganizationProperties passThroughOnly(OrganizationProperties in) {
        // New objects are built so the injected OrganizationProperties is never modified.
        OrganizationProperties out = new OrganizationProperties();
        OrganizationSources sources = new OrganizationSources();
        List<OrganizationSources.HttpSource> http = in.getSources().getHttp().stream()
                .filter(OrganizationSources.HttpSource::isPassThrough)
                .toList();
        // An empty result is not set, so a kind with no pass-through entries keeps whatever a new
        // OrganizationSources holds for it. Example: with two HTTP sources, one of them flagged,
        // http holds one entry. With no flagged S3 sources, setS3 is never called.
        if (!http.isEmpty()) {
            sources.setHttp(http);
        }
        List<OrganizationSources.S3Source> s3 = in.getSources().getS3().stream()
                .filter(OrganizationSources.S3Source::isPassThrough)
                .toList();
        if (!s3.isEmpty()) {
            sources.setS3(s3);
        }
        List<OrganizationSources.FileSource> file = in.getSources().getFile().stream()
                .filter(OrganizationSources.FileSource::isPassThrough)
                .toList();
        if (!file.isEmpty()) {
            sources.setFile(file);
        }
        // Only sources are copied into out; any other property of OrganizationProperties keeps the
        // new object's default.
        out.setSources(sources);
        return out;
    }
}
