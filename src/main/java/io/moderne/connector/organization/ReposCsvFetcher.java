/*
 * Loads repos.csv bytes from an HTTP, S3, Cloud Storage or local file source, and builds
 * per-source functions that later stream artifacts from the same origin. Every HTTP call goes
 * through clientFor, which returns the shared RestClient unless the source sets a complete proxy
 * or skipSsl; in that case it builds a dedicated client and caches it by source URI. The fetch
 * overloads read the whole body into memory and throw on a non-2xx status or on zero bytes. The
 * forSource overloads resolve the client and the allowed origin once, check each artifact URI
 * against that origin, and defer the actual read into a Mono.
 */
package io.moderne.connector.organization;

import com.google.api.services.storage.Storage;

import io.moderne.connector.GcsClientCache;
import io.moderne.connector.S3ClientCache;
import io.moderne.connector.config.OrganizationSources;
import io.moderne.connector.config.StorageProperties;
import io.moderne.connector.httptools.ProxyConfig;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;

import reactor.core.publisher.Mono;

import software.amazon.awssdk.core.sync.ResponseTransformer;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Uri;
import software.amazon.awssdk.services.s3.S3Utilities;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;

/**
 * Fetcher for {@code repos.csv} sources:
 *
 * <ul>
 *   <li><b>Whole-file reads</b> — the {@code fetch} overloads read the CSV bytes from an HTTP, S3,
 *       Cloud Storage or local file source and fail on an empty result;</li>
 *   <li><b>Per-origin dispatch</b> — {@link #forSource(OrganizationSources.HttpSource)}
 *       / {@link #forSource(OrganizationSources.S3Source)} / {@link #forSource(OrganizationSources.GcsSource)}
 *       return a function that streams an artifact from the same origin as the source, refusing
 *       URIs outside the source host (HTTP) or the source's base directory (S3 / Cloud Storage).</li>
 * </ul>
 *
 * <p>S3 and Cloud Storage reads use the clients from {@link S3ClientCache} and {@link GcsClientCache};
 * only the resulting streams are handed to the caller.
 */
@Slf4j
@Component
public class ReposCsvFetcher {

    /**
     * Dedicated clients, keyed by the source URI alone and never removed, so later sources with
     * the same URI reuse the first client built for it.
     */
    private final ConcurrentHashMap<URI, RestClient> httpClients = new ConcurrentHashMap<>();
    /**
     * Kept so clientFor can clone it for each dedicated client, which inherits the builder's
     * shared configuration without changing it.
     */
    private final RestClient.Builder restClientBuilder;
    /**
     * Built once at construction and used for every source that has neither a complete proxy nor
     * skipSsl.
     */
    private final RestClient restClient;
    private final S3ClientCache s3Clients;
    private final GcsClientCache gcsClients;
    private final StorageProperties storageProperties;

    public ReposCsvFetcher(RestClient.Builder restClientBuilder, S3ClientCache s3Clients, GcsClientCache gcsClients,
                           StorageProperties storageProperties) {
        this.restClientBuilder = restClientBuilder;
        this.restClient = restClientBuilder.build();
        this.s3Clients = s3Clients;
        this.gcsClients = gcsClients;
        this.storageProperties = storageProperties;
    }

    private RestClient clientFor(OrganizationSources.HttpSource source) {
        ProxyConfig proxy = source.getProxy();
        // A proxy counts only when both host and port are set; a proxy with a host but no port is
        // ignored, and the source falls back to the shared client unless skipSsl is set.
        boolean hasProxy = proxy != null && proxy.getHost() != null && proxy.getPort() != null;
        if (!hasProxy && !source.isSkipSsl()) {
            return restClient;
        }
        // Dedicated clients never follow redirects, so a 3xx response reaches fetch as a non-2xx
        // status and fetch throws.
        return httpClients.computeIfAbsent(source.getUri(), uri -> {
            HttpClient.Builder jdkClient = HttpClient.newBuilder()
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .connectTimeout(source.getConnectTimeout());
            if (hasProxy) {
                jdkClient.proxy(ProxySelector.of(new InetSocketAddress(proxy.getHost(), proxy.getPort())));
            }
            if (source.isSkipSsl()) {
                jdkClient.sslContext(INSECURE_SSL_CONTEXT);
            }
            JdkClientHttpRequestFactory requestFactory = new JdkClientHttpRequestFactory(jdkClient.build());
            // The read timeout is set on the request factory, because the JDK builder above only
            // carries the connect timeout.
            requestFactory.setReadTimeout(source.getReadTimeout());
            // Cloning keeps requestFactory from being written into the shared builder that the
            // default client and other dedicated clients come from.
            return restClientBuilder.clone().requestFactory(requestFactory).build();
        });
    }

    /// Trust-all {@link SSLContext} used when a source sets {@code skipSsl}. Accepts any certificate the server offers
    /// and performs no hostname verification, so it is only for sources that opt in -- see
    /// {@link OrganizationSources.HttpSource#isSkipSsl()}.
    private static final SSLContext INSECURE_SSL_CONTEXT = buildInsecureSslContext();

    private static SSLContext buildInsecureSslContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom make init fall back to the JSSE defaults
            // for both. All six check methods return without throwing, and getAcceptedIssuers
            // returns an empty array.
            context.init(null, new TrustManager[]{new X509ExtendedTrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {}
                @Override public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {}
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
                @Override public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            return context;
        } catch (GeneralSecurityException e) {
            // This runs during static field initialization, so a failure here stops the class from
            // loading rather than surfacing at the first request.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The body is copied into buf inside the exchange callback, and the callback returns null
     * because the bytes leave through buf. A non-2xx status throws IllegalStateException with the
     * code and URI, and a 2xx response with an empty body also throws.
     */
    public byte[] fetch(OrganizationSources.HttpSource source) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        clientFor(source).get()
                .uri(source.getUri())
                .headers(h -> applyAuth(h, source))
                .exchange((req, res) -> {
                    HttpStatusCode status = res.getStatusCode();
                    if (!status.is2xxSuccessful()) {
                        throw new IllegalStateException("HTTP " + status.value() + " from " + source.getUri());
                    }
                    try (InputStream body = res.getBody()) {
                        body.transferTo(buf);
                    }
                    return null;
                });
        byte[] bytes = buf.toByteArray();
        if (bytes.length == 0) {
            throw new IllegalStateException("Empty response from " + source.getUri());
        }
        return bytes;
    }

    /**
     * Bucket and key are parsed by the client's own S3Utilities, and a URI missing either one
     * throws IllegalArgumentException before any request is sent. An IOException while reading is
     * wrapped in RuntimeException, and an empty object throws IllegalStateException.
     */
    public byte[] fetch(OrganizationSources.S3Source source) {
        S3Client s3 = s3Clients.get(source);
        S3Utilities utilities = s3.utilities();
        S3Uri parsed = utilities.parseUri(source.getUri());
        String bucket = parsed.bucket().orElseThrow(() -> new IllegalArgumentException(
                "No bucket in S3 URI: " + source.getUri()));
        String key = parsed.key().orElseThrow(() -> new IllegalArgumentException(
                "No key in S3 URI: " + source.getUri()));
        try (InputStream in = s3.getObject(GetObjectRequest.builder()
                .bucket(bucket)
                .key(key)
                .build())) {
            byte[] bytes = in.readAllBytes();
            if (bytes.length == 0) {
                throw new IllegalStateException("Empty S3 object: " + source.getUri());
            }
            return bytes;
        } catch (IOException e) {
            throw new RuntimeException("Failed to read S3 object " + source.getUri(), e);
        }
    }

    public byte[] fetch(OrganizationSources.GcsSource source) {
        String bucket = bucketOf(source.getUri());
        String object = objectOf(source.getUri());
        try (InputStream in = gcsClients.get(source)
                .objects()
                .get(bucket, object)
                .executeMediaAsInputStream()) {
            byte[] bytes = in.readAllBytes();
            if (bytes.length == 0) {
                throw new IllegalStateException("Empty Cloud Storage object: " + source.getUri());
            }
            return bytes;
        } catch (IOException e) {
            throw new RuntimeException("Failed to read Cloud Storage object " + source.getUri(), e);
        }
    }

    public byte[] fetch(OrganizationSources.FileSource source) {
        // The source path is resolved against the configured permanent directory, so a relative
        // path such as orgs/repos.csv is read from inside that directory.
        Path file = storageProperties.getPermanentDir().resolve(source.getPath());
        try {
            byte[] bytes = Files.readAllBytes(file);
            if (bytes.length == 0) {
                throw new IllegalStateException("Empty file: " + file);
            }
            return bytes;
        } catch (IOException e) {
            throw new RuntimeException("Failed to read file " + file, e);
        }
    }

    public Function<URI, Mono<InputStream>> forSource(OrganizationSources.HttpSource source) {
        URI sourceUri = source.getUri();
        RestClient client = clientFor(source);
        return artifactUri -> {
            if (!sameHost(sourceUri, artifactUri)) {
                return Mono.error(new IllegalArgumentException(
                        "Refusing to fetch " + artifactUri + " \u2014 outside source host " + hostDisplay(sourceUri)));
            }
            // fromCallable defers the request until subscription, so each subscription sends a new
            // request.
            return Mono.fromCallable(() -> (InputStream) client.get()
                    .uri(artifactUri)
                    .headers(h -> applyAuth(h, source))
                    .exchange((req, res) -> {
                        // The exchange runs with close set to false, so nothing else releases the
                        // response; each failing path closes it before throwing.
                        if (!res.getStatusCode().is2xxSuccessful()) {
                            res.close();
                            throw new IllegalStateException("HTTP " + res.getStatusCode().value() + " from " + artifactUri);
                        }
                        try {
                            // On success the caller owns the returned stream, and must close it to
                            // release the response.
                            InputStream body = res.getBody();
                            // Closing the returned stream also releases the exchanged response.
                            return new FilterInputStream(body) {
                                @Override
                                public void close() throws IOException {
                                    try {
                                        super.close();
                                    } finally {
                                        res.close();
                                    }
                                }
                            };
                        } catch (Throwable t) {
                            // If reading the body or building the wrapper fails, the response is
                            // released here before the error propagates.
                            res.close();
                            throw t;
                        }
                    }, false));
        };
    }

    public Function<URI, Mono<InputStream>> forSource(OrganizationSources.S3Source source) {
        URI base = parentOf(source.getUri());
        String basePrefix = base.toString();
        S3Client s3 = s3Clients.get(source);
        S3Utilities utilities = s3.utilities();
        return artifactUri -> {
            if (!artifactUri.toString().startsWith(basePrefix)) {
                return Mono.error(new IllegalArgumentException(
                        "Refusing to fetch " + artifactUri + " \u2014 outside source base " + basePrefix));
            }
            return Mono.fromCallable(() -> {
                S3Uri parsed = utilities.parseUri(artifactUri);
                String bucket = parsed.bucket().orElseThrow(() -> new IllegalArgumentException(
                        "No bucket in S3 URI: " + artifactUri));
                String key = parsed.key().orElseThrow(() -> new IllegalArgumentException(
                        "No key in S3 URI: " + artifactUri));
                // The stream returned through ResponseTransformer.toInputStream holds the HTTP
                // connection until the caller closes it.
                return s3.getObject(GetObjectRequest.builder().bucket(bucket).key(key).build(),
                        ResponseTransformer.toInputStream());
            });
        };
    }

    public Function<URI, Mono<InputStream>> forSource(OrganizationSources.GcsSource source) {
        // The base prefix is derived the same way as for S3, so only objects under the CSV's
        // directory in the same bucket pass.
        String basePrefix = parentOf(source.getUri()).toString();
        // Resolve the client once, when the function is built.
        Storage storage = gcsClients.get(source);
        return artifactUri -> {
            if (!artifactUri.toString().startsWith(basePrefix)) {
                return Mono.error(new IllegalArgumentException(
                        "Refusing to fetch " + artifactUri + " \u2014 outside source base " + basePrefix));
            }
            // bucketOf and objectOf run inside the callable, so a malformed artifact URI becomes a
            // Mono error instead of being thrown from the function.
            return Mono.fromCallable(() -> storage.objects()
                    .get(bucketOf(artifactUri), objectOf(artifactUri))
                    .executeMediaAsInputStream());
        };
    }

    private static String bucketOf(URI gcsUri) {
        String bucket = gcsUri.getHost();
        if (bucket == null || bucket.isEmpty()) {
            throw new IllegalArgumentException("No bucket in Cloud Storage URI: " + gcsUri);
        }
        return bucket;
    }

    private static String objectOf(URI gcsUri) {
        String path = gcsUri.getPath();
        // Only one leading slash is removed, and a missing path becomes empty so that it falls
        // into the error below.
        String object = path == null ? "" : path.replaceFirst("^/", "");
        if (object.isEmpty()) {
            throw new IllegalArgumentException("No object name in Cloud Storage URI: " + gcsUri);
        }
        return object;
    }

    private static boolean sameHost(URI sourceUri, URI artifactUri) {
        // A source URI without a scheme or host makes every comparison false, so every artifact is
        // refused.
        return sourceUri.getScheme() != null
                && sourceUri.getScheme().equalsIgnoreCase(artifactUri.getScheme())
                && sourceUri.getHost() != null
                && sourceUri.getHost().equalsIgnoreCase(artifactUri.getHost())
                && sourceUri.getPort() == artifactUri.getPort();
    }

    private static String hostDisplay(URI uri) {
        // The authority includes the port, so an error message shows which port was expected.
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    private static URI parentOf(URI csvUri) {
        String path = csvUri.getRawPath();
        // The base path keeps everything up to and including the last slash, for example
        // /a/b/repos.csv becomes /a/b/. A path with no slash, or no path at all, becomes the root
        // "/", and any query or fragment is dropped.
        int lastSlash = path == null ? -1 : path.lastIndexOf('/');
        String basePath = lastSlash < 0 ? "/" : path.substring(0, lastSlash + 1);
        try {
            return new URI(csvUri.getScheme(), csvUri.getAuthority(), basePath, null, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Cannot derive base from " + csvUri, e);
        }
    }

    private static void applyAuth(HttpHeaders headers, OrganizationSources.HttpSource source) {
        // Basic auth needs both username and password, and it takes precedence over a bearer
        // token; with neither set, no Authorization header is sent.
        if (source.getUsername() != null && source.getPassword() != null) {
            headers.setBasicAuth(source.getUsername(), source.getPassword());
        } else if (source.getBearerToken() != null) {
            headers.set("Authorization", "Bearer " + source.getBearerToken());
        }
    }
}
