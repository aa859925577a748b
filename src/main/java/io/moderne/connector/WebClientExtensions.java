/*
 * Builds WebClient.Builder instances backed by one shared Reactor Netty pool and event-loop group,
 * each set up for redirects, an HTTP proxy, skipped certificate checks, timeouts and wire logging.
 * forTool feeds a tool configuration into the fluent Builder. Its build hands the redirect, SSL
 * and proxy settings to configureHttpClient, adds timeouts and wiretap on top, and attaches the
 * result to a clone of the caller's builder.
 */
package io.moderne.connector;

import io.moderne.connector.httptools.HttpToolConfiguration;
import io.netty.channel.ChannelOption;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.resolver.NoopAddressResolverGroup;

import java.time.Duration;

import javax.net.ssl.SSLException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;
import reactor.netty.resources.LoopResources;
import reactor.netty.transport.ProxyProvider;
import reactor.netty.transport.logging.AdvancedByteBufFormat;

@Slf4j
public class WebClientExtensions {
    /**
     * Every client built here shares this pool. Up to 10,000 requests may wait for a connection,
     * idle connections close after 20 seconds, any connection is retired after 60 seconds, and
     * pool metrics are recorded.
     */
    private static final ConnectionProvider connectionProvider = ConnectionProvider.builder("ConnectorWebClientProvider")
            .metrics(true)
            .pendingAcquireMaxCount(10_000)
            .maxIdleTime(Duration.ofSeconds(20))
            .maxLifeTime(Duration.ofSeconds(60))
            .build();
    /**
     * All configured clients derive from this base, so they share the pool and event loops above.
     */
    private static final HttpClient httpClient = HttpClient.create(connectionProvider)
            // Use a named thread pool for the event loops
            .runOn(LoopResources.create("reactor-webclient"));

    /**
     * Built once at class load; a failure surfaces as ExceptionInInitializerError and leaves the
     * class unusable.
     */
    private static final SslContext INSECURE_SSL_CONTEXT = buildInsecureSslContext();

    /**
     * Client SSL context that accepts any server certificate; it is used only when skipSsl is set.
     */
    private static SslContext buildInsecureSslContext() {
        try {
            return SslContextBuilder.forClient()
                    .trustManager(InsecureTrustManagerFactory.INSTANCE)
                    .build();
        } catch (SSLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private WebClientExtensions() {

    }

    /**
     * Copies the tool's skipSsl flag and timeouts. The proxy is set only when the tool defines
     * one; otherwise connections go directly to the host.
     */
    public static WebClient.Builder forTool(WebClient.Builder webClientBuilder, HttpToolConfiguration config, boolean followRedirect) {
        var webClientExtensionsBuilder = more(webClientBuilder)
                .skipSsl(config.isSkipSsl())
                .followRedirect(followRedirect)
                .connectTimeout(config.getConnectTimeout())
                .responseTimeout(config.getReadTimeout());

        if (config.getProxy() != null) {
            webClientExtensionsBuilder = webClientExtensionsBuilder.proxy(config.getProxy().getHost(), config.getProxy().getPort());
        }

        return webClientExtensionsBuilder.build();
    }

    public static Builder more(WebClient.Builder webClientBuilder) {
        return new Builder(webClientBuilder);
    }

    /**
     * Collects options without applying them; nothing takes effect until build, and each setter
     * overwrites the previous value.
     */
    @RequiredArgsConstructor
    public static class Builder {
        private final WebClient.Builder webClientBuilder;
        private boolean skipSsl;
        private String proxyHost;
        private Integer proxyPort;
        private @Nullable String wireTapName;
        private @Nullable Duration connectTimeout;
        private @Nullable Duration responseTimeout;
        private boolean followRedirect;

        public WebClientExtensions.Builder skipSsl(boolean skipSsl) {
            this.skipSsl = skipSsl;
            return this;
        }

        public WebClientExtensions.Builder addWireTap(@Nullable String wireTapName) {
            this.wireTapName = wireTapName;
            return this;
        }

        public WebClientExtensions.Builder followRedirect(boolean followRedirects) {
            this.followRedirect = followRedirects;
            return this;
        }

        public Builder proxy(String host, Integer port) {
            this.proxyHost = host;
            this.proxyPort = port;
            return this;
        }

        public Builder connectTimeout(@Nullable Duration connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder responseTimeout(@Nullable Duration responseTimeout) {
            this.responseTimeout = responseTimeout;
            return this;
        }

        public WebClient.Builder build() {
            // Redirect, SSL and proxy go through the shared helper, which applies the proxy only
            // if both host and port were set.
            HttpClient configuredHttpClient = WebClientExtensions.configureHttpClient(followRedirect, skipSsl, proxyHost,proxyPort);
            // A null timeout keeps the client default. For example, a 5-second connectTimeout
            // becomes a CONNECT_TIMEOUT_MILLIS value of 5000.
            if (connectTimeout != null) {
                configuredHttpClient = configuredHttpClient
                        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int)connectTimeout.toMillis());
            }
            if (responseTimeout != null) {
                configuredHttpClient = configuredHttpClient
                        .responseTimeout(responseTimeout);
            }
            // Wire logging is enabled only for a non-blank name and logs traffic as text at INFO
            // under that name.
            if (wireTapName != null && !wireTapName.isBlank()) {
                configuredHttpClient = configuredHttpClient.wiretap(wireTapName, LogLevel.INFO, AdvancedByteBufFormat.TEXTUAL);
            }
            // Cloning keeps the connector off the caller's builder, so one base builder can yield
            // differently configured clients.
            return webClientBuilder
                    .clone()
                    .clientConnector(new ReactorClientHttpConnector(configuredHttpClient));
        }
    }

    public static HttpClient configureHttpClient(boolean followRedirect, boolean skipSsl, @Nullable String proxyHost, @Nullable Integer proxyPort) {
        HttpClient configuredHttpClient = httpClient.followRedirect(followRedirect);
        if (proxyHost != null && proxyPort != null) {
            ProxyProvider.Proxy proxyProvider = ProxyProvider.Proxy.HTTP;
            // Routes connections through an HTTP proxy and installs a no-op address resolver, so
            // target host names are passed unresolved to the proxy.
            configuredHttpClient = configuredHttpClient
                    .proxy(proxy -> proxy
                            .type(proxyProvider)
                            .host(proxyHost)
                            .port(proxyPort))
                    .resolver(NoopAddressResolverGroup.INSTANCE);
        }
        if (skipSsl) {
            // Replaces certificate verification with the trust-all context for every HTTPS
            // connection of this client.
            configuredHttpClient = configuredHttpClient.secure(t -> t.sslContext(INSECURE_SSL_CONTEXT));
        }

        return configuredHttpClient;
    }
}
