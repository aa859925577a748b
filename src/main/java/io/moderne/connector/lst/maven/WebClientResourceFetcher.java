package io.moderne.connector.lst.maven;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.connector.WebClientExtensions;
import io.moderne.connector.config.artifact.MavenPollConfiguration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import lombok.extern.slf4j.Slf4j;

import org.apache.maven.index.updater.ResourceFetcher;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * A {@link ResourceFetcher} implementation backed by Spring's {@link WebClient}.
 * Basic authentication is taken from the {@link MavenPollConfiguration}.
 * <p>
 * The response body is streamed directly to a unique temporary file rather than
 * buffered in memory. Each retrieve() call opens a new {@code FileChannel} and a
 * new temp path, so concurrent or successive fetches never share a file.
 * Transferred bytes and transfer times are recorded as metrics.
 * </p>
 */
@Slf4j
class WebClientResourceFetcher implements ResourceFetcher {

    private static final DistributionSummary TRANSFER_BYTES = DistributionSummary.builder("moderne.connector.maven.index.transfer.bytes")
      .baseUnit("bytes")
      .register(Metrics.globalRegistry);

    private final MavenPollConfiguration configuration;
    private final WebClient webClient;
    private URI baseUri;

    /**
     * volatile so a flag set by retrieve() on one thread is visible to didTransferOccur() on
     * another.
     */
    private volatile boolean transferOccurred;

    WebClientResourceFetcher(MavenPollConfiguration configuration, WebClient.Builder webClientBuilder) {
        this.configuration = configuration;
        this.webClient = WebClientExtensions.forTool(webClientBuilder, configuration, true).build();
    }

    @Override
    public void connect(String id, String url) {
        baseUri = URI.create(url.endsWith("/") ? url : url + "/");
    }

    @Override
    public void disconnect() {
        // No persistent resources to release
    }

    /**
     * Fetches the resource, streams the response body to a unique temporary file, and
     * returns an {@link InputStream} backed by that file. Because every call uses
     * {@link Files#createTempFile}, concurrent and successive fetches never share the
     * same temp path.
     *
     * @return an InputStream over the downloaded file, or an empty stream on HTTP 304
     * @throws FileNotFoundException on HTTP 404
     * @throws IOException           on other non-2xx responses
     */
    @Override
    public InputStream retrieve(String name) throws IOException {
        // A leading slash is dropped so the name resolves below baseUri instead of replacing its
        // path. connect() must have run first.
        URI uri = baseUri.resolve(name.startsWith("/") ? name.substring(1) : name);
        // The file is created before the request, so every failing exit below deletes it. On
        // success, the returned stream deletes it on close.
        Path tempFile = Files.createTempFile("moderne-maven-index-", ".bin");
        Timer.Sample timerSample = Timer.start();

        log.info("{} download beginning.", name);

        FetchResult result;
        try {
            result = webClient.get()
              .uri(uri)
              .headers(headers -> {
                  if (configuration.hasBasicAuthCredentials()) {
                      headers.set("Authorization", configuration.createEncodedBasicAuthHeader());
                  }
              })
              .exchangeToMono(response -> {
                  int responseStatus = response.statusCode().value();
                  // Redirects and errors release the body unread and report zero bytes. Their
                  // status is judged after block().
                  if (responseStatus >= 300) {
                      return response.releaseBody()
                        .thenReturn(new FetchResult(responseStatus, 0L));
                  }
                  // The channel closes once the write completes or fails. TRUNCATE_EXISTING reuses
                  // the file createTempFile already made, and the buffers emitted after writing
                  // are released.
                  return Mono.using(
                    () -> FileChannel.open(tempFile, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING),
                    fc -> DataBufferUtils.write(response.bodyToFlux(DataBuffer.class), fc)
                      .doOnNext(DataBufferUtils::release)
                      .then(Mono.fromCallable(() -> new FetchResult(responseStatus, Files.size(tempFile)))),
                    fc -> {
                        try {
                            fc.close();
                        } catch (IOException ex) {
                            // The catch below unwraps this back into the IOException.
                            throw new UncheckedIOException(ex);
                        }
                    });
              })
              .block();
        } catch (RuntimeException e) {
            Files.deleteIfExists(tempFile);
            stopTimer(timerSample, name, "error");
            // block() wraps checked exceptions in a RuntimeException, so the underlying
            // IOException is rethrown when there is one.
            if (e.getCause() instanceof IOException ioe) {
                throw ioe;
            }
            if (e.getCause() instanceof UncheckedIOException uioe) {
                throw uioe.getCause();
            }
            throw new IOException("Error fetching " + uri, e);
        }

        // An empty Mono makes block() return null.
        if (result == null) {
            Files.deleteIfExists(tempFile);
            stopTimer(timerSample, name, "error");
            throw new IOException("No response from " + uri);
        }

        int status = result.statusCode();
        if (status == 404) {
            Files.deleteIfExists(tempFile);
            stopTimer(timerSample, name, "notfound");
            throw new FileNotFoundException(name);
        }

        if (status == 304) {
            Files.deleteIfExists(tempFile);
            stopTimer(timerSample, name, "notmodified");
            // 304: no change since last download; return a stream that immediately signals EOF.
            return InputStream.nullInputStream();
        }

        if (status >= 300) {
            Files.deleteIfExists(tempFile);
            stopTimer(timerSample, name, "error");
            throw new IOException("HTTP " + status + " for " + uri);
        }

        // Set only after a body was written, never on 304 or failures.
        transferOccurred = true;
        TRANSFER_BYTES.record(result.bytes());
        stopTimer(timerSample, name, "success");

        log.info("{} downloaded ({} bytes).", name, result.bytes());

        // DELETE_ON_CLOSE removes the temp file when the caller closes the stream.
        return Files.newInputStream(tempFile, StandardOpenOption.DELETE_ON_CLOSE);
    }

    /**
     * Returns {@code true} if at least one resource was successfully downloaded
     * by this fetcher.
     */
    boolean didTransferOccur() {
        return transferOccurred;
    }

    private record FetchResult(int statusCode, long bytes) {
    }

    private static void stopTimer(Timer.Sample sample, String resource, String outcome) {
        // Micrometer returns the existing timer when the name and tags match.
        sample.stop(Timer.builder("moderne.connector.maven.index.transfer")
          .tag("resource", resource)
          .tag("outcome", outcome)
          .register(Metrics.globalRegistry));
    }
}
