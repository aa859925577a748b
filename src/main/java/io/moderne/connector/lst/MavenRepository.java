package io.moderne.connector.lst;

import io.moderne.connector.lst.streaming.RangeArtifactDescriber;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.util.unit.DataSize;
import org.springframework.web.reactive.function.client.ExchangeStrategies;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
public abstract class MavenRepository extends ArtifactRepository {
    private final URI baseUri;
    private final WebClient webClient;

    protected MavenRepository(URI baseUri, WebClient.Builder builderWithToolConfig) {
        this.baseUri = baseUri;
        // The in-memory decode limit is 4 * 1,048,576 = 4,194,304 bytes. It caps bodies decoded
        // whole, such as range responses and error bodies, but not the DataBuffer flux written to
        // disk.
        this.webClient = builderWithToolConfig
                .baseUrl(baseUri.toString())
                .exchangeStrategies(ExchangeStrategies.builder()
                        .codecs(codecs -> codecs.defaultCodecs()
                                .maxInMemorySize((int) (4 * DataSize.ofMegabytes(1).toBytes())))
                        .build())
                .build();
    }

    @Override
    public final URI getUri() {
        return baseUri;
    }

    @Override
    public final String publicUri(LstArtifact lstArtifact) {
        // Drops one trailing slash so the join adds a single separator: ".../repo/" plus "a.jar"
        // gives ".../repo/a.jar".
        String base = baseUri.toString();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/" + toUrlPath(lstArtifact);
    }

    /** Returns the URL path for downloading this artifact, relative to the repository base URI. */
    protected abstract String toUrlPath(LstArtifact a);

    /** Apply the appropriate authentication headers for this repository. */
    protected abstract void applyAuth(org.springframework.http.HttpHeaders headers);

    /**
     * Wall-clock cap on a full HTTP download.
     */
    private static final java.time.Duration DOWNLOAD_TIMEOUT = java.time.Duration.ofMinutes(5);

    /**
     * The returned stream owns the temp file; the caller must close it for the file to be deleted.
     */
    @Override
    public final Mono<InputStream> openArtifactStream(LstArtifact lstArtifact) {
        // Stream directly into a temp file, then open a channel-backed InputStream that
        // deletes the file when it is closed.
        return downloadToTempFile(lstArtifact)
                .flatMap(tempFile -> Mono.fromCallable(() -> openTempFileReader(tempFile)));
    }

    /**
     * Open the artifact as a {@link ArtifactSource.OnDisk OnDisk} source: stream the response
     * directly to a temp file and return the path. Skips the InputStream wrapper that
     * {@link #openArtifactStream(LstArtifact)} adds. The receiving code is responsible
     * for deleting the file (e.g. via {@link ArtifactSource#close()}).
     */
    @Override
    public final Mono<ArtifactSource> openArtifactSource(LstArtifact lstArtifact) {
        return downloadToTempFile(lstArtifact)
                .map(p -> (ArtifactSource) new ArtifactSource.OnDisk(p));
    }

    /**
     * Stream the response body to a temp file and validate it has a real ZIP magic prefix.
     * A preview of a non-JAR payload is attached to the resulting {@link NotAJarException}.
     * The temp file is deleted on error.
     */
    private Mono<Path> downloadToTempFile(LstArtifact lstArtifact) {
        String path = toUrlPath(lstArtifact);
        // The temp file is created first so doOnError can delete it after a failed write, timeout
        // or failed check. TRUNCATE_EXISTING clears the empty file createTempFile made.
        return Mono.fromCallable(() -> Files.createTempFile("moderne-lst-", ".jar"))
                .flatMap(tempFile -> DataBufferUtils
                        .write(
                                abortIfNotJar(downloadAst(path), path),
                                tempFile,
                                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
                        .timeout(DOWNLOAD_TIMEOUT)
                        .then(Mono.fromCallable(() -> requireZipMagic(tempFile, path)))
                        .doOnError(e -> deleteQuietly(tempFile)));
    }

    /**
     * Leading bytes of a ZIP file: local file header, end of central directory
     * (empty archive) and the spanning / data descriptor signature.
     */
    private static final byte[][] ZIP_MAGICS = {
            {0x50, 0x4B, 0x03, 0x04},
            {0x50, 0x4B, 0x05, 0x06},
            {0x50, 0x4B, 0x07, 0x08}
    };
    private static final int ZIP_MAGIC_LEN = 4;
    private static final int PREVIEW_LEN = 120;

    /**
     * Pass-through wrapper that peeks at the leading bytes of the body. Once at least
     * {@link #ZIP_MAGIC_LEN} bytes have been seen, it emits {@link NotAJarException} if they
     * don't match any of {@link #ZIP_MAGICS}; otherwise buffers pass downstream as-is.
     */
    static Flux<DataBuffer> abortIfNotJar(Flux<DataBuffer> body, String path) {
        // defer gives each subscription fresh head and counters, so a resubscription starts its
        // check from zero.
        return Flux.defer(() -> {
            // Per-subscription state, held in arrays because the handler lambda can't
            // reassign locals.
            byte[] head = new byte[PREVIEW_LEN];
            int[] filled = new int[]{0};
            boolean[] decided = new boolean[]{false};
            return body.handle((buffer, sink) -> {
                if (!decided[0]) {
                    int readable = buffer.readableByteCount();
                    // Head fills across buffers. With a 2-byte first buffer and a 10-byte second
                    // one, the decision comes on the second.
                    for (int i = 0; i < readable && filled[0] < PREVIEW_LEN; i++) {
                        head[filled[0]++] = buffer.getByte(i);
                    }
                    // Decided once; every later buffer passes through unchecked. The preview holds
                    // only the bytes seen by then, up to 120.
                    if (filled[0] >= ZIP_MAGIC_LEN) {
                        decided[0] = true;
                        if (!startsWithZipMagic(head)) {
                            // The rejected buffer is never emitted, so it is released here rather
                            // than downstream.
                            DataBufferUtils.release(buffer);
                            sink.error(new NotAJarException(path, payloadPreview(head, filled[0])));
                            return;
                        }
                    }
                }
                sink.next(buffer);
            });
        });
    }

    /**
     * Verify the downloaded temp file starts with a real ZIP magic and return the path.
     */
    private static Path requireZipMagic(Path tempFile, String path) throws IOException {
        byte[] head;
        try (InputStream in = Files.newInputStream(tempFile)) {
            head = in.readNBytes(ZIP_MAGIC_LEN);
        }
        // Also covers an empty or 1–3 byte file.
        if (head.length < ZIP_MAGIC_LEN || !startsWithZipMagic(head)) {
            throw new NotAJarException(path, payloadPreview(tempFile));
        }
        return tempFile;
    }

    private static boolean startsWithZipMagic(byte[] head) {
        for (byte[] magic : ZIP_MAGICS) {
            // Compares only the first magic.length bytes, so head may be longer. Callers ensure it
            // holds at least four bytes.
            if (java.util.Arrays.equals(head, 0, magic.length, magic, 0, magic.length)) {
                return true;
            }
        }
        return false;
    }

    private static String payloadPreview(Path tempFile) {
        try (InputStream in = Files.newInputStream(tempFile)) {
            byte[] head = in.readNBytes(PREVIEW_LEN);
            return payloadPreview(head, head.length);
        } catch (IOException e) {
            return "(unreadable payload)";
        }
    }

    private static String payloadPreview(byte[] head, int len) {
        // An empty payload gets a label instead of an empty preview.
        if (len == 0) {
            return "(empty payload)";
        }
        StringBuilder preview = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            byte b = head[i];
            // Keeps printable ASCII 0x20–0x7E. Bytes 0x80 and above are negative as Java bytes and
            // become '.', e.g. 0x3C 0x0A 0xFF gives "<..".
            preview.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
        }
        return preview.toString();
    }

    /**
     * Open a buffered InputStream backed by a {@link FileChannel} that deletes the file once
     * the channel is closed via {@code DELETE_ON_CLOSE}.
     */
    private static InputStream openTempFileReader(Path tempFile) throws Exception {
        // DELETE_ON_CLOSE removes the file once the stream wrapping this channel is closed.
        FileChannel channel = FileChannel.open(tempFile,
                StandardOpenOption.READ,
                StandardOpenOption.DELETE_ON_CLOSE);
        // 64KB read buffer.
        return new java.io.BufferedInputStream(Channels.newInputStream(channel), 64 * 1024);
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (Exception ignored) {
        }
    }

    @Override
    public final RangeArtifactDescriber.RangeFetcher rangeFetcher(LstArtifact lstArtifact) {
        String path = toUrlPath(lstArtifact);
        return new RangeArtifactDescriber.RangeFetcher() {
            @Override
            public Mono<java.util.Optional<RangeArtifactDescriber.TailFetch>> fetchTail(int tailBytes) {
                // A suffix range asks for the last N bytes: 65536 gives "bytes=-65536".
                return rangeGet("bytes=-" + tailBytes, path)
                        .map(opt -> opt.map(r -> new RangeArtifactDescriber.TailFetch(r.bytes(), r.totalSize())));
            }

            @Override
            public Mono<java.util.Optional<byte[]>> fetchRange(long start, long endExclusive) {
                // HTTP range ends are inclusive, so start 100 and endExclusive 200 give
                // "bytes=100-199".
                return rangeGet("bytes=" + start + "-" + (endExclusive - 1), path)
                        .map(opt -> opt.map(RangeResponse::bytes));
            }
        };
    }

    private Flux<DataBuffer> downloadAst(String path) {
        // Any non-2xx status has its body, or "" if none, logged before the download fails with a
        // RuntimeException.
        return webClient.get()
                .uri(uri -> uri.replacePath(baseUri.getPath() + "/" + path).build())
                .headers(this::applyAuth)
                .retrieve()
                .onStatus(status -> !status.is2xxSuccessful(),
                        resp -> resp.bodyToMono(String.class)
                                .defaultIfEmpty("")
                                .flatMap(body -> {
                                    log.error("WebClient error downloading LST. Response status: {}, body: {}",
                                            resp.statusCode(), body);
                                    return Mono.error(new RuntimeException(
                                            "Failed to download artifact " + path + " with status " + resp.statusCode()));
                                }))
                .bodyToFlux(DataBuffer.class);
    }

    /**
     * Issue a single range-GET against the artifact at {@code path}. Returns
     * {@link java.util.Optional#empty()} when the repo doesn't honor Range headers (not 206) or
     * the response can't be parsed; never throws.
     */
    private Mono<java.util.Optional<RangeResponse>> rangeGet(String rangeHeader, String path) {
        return webClient.get()
                .uri(uri -> uri.replacePath(baseUri.getPath() + "/" + path).build())
                .headers(this::applyAuth)
                .header("Range", rangeHeader)
                .exchangeToMono(response -> {
                    // Only 206 counts. A 200 would carry the whole object, so its body is released
                    // and the result is empty.
                    if (response.statusCode() != HttpStatus.PARTIAL_CONTENT) {
                        return response.releaseBody().thenReturn(java.util.Optional.<RangeResponse>empty());
                    }
                    String contentRange = response.headers().asHttpHeaders().getFirst(HttpHeaders.CONTENT_RANGE);
                    long total = parseContentRangeTotal(contentRange);
                    // Without a known total no TailFetch can be built, so the response is treated
                    // as unsupported.
                    if (total < 0) {
                        return response.releaseBody().thenReturn(java.util.Optional.<RangeResponse>empty());
                    }
                    return response.bodyToMono(byte[].class)
                            .map(bytes -> java.util.Optional.of(new RangeResponse(bytes, total)));
                })
                .onErrorResume(e -> {
                    // Any failure is treated as no range support; logged at debug only.
                    log.debug("Range request failed for {} ({}): {}", path, rangeHeader, e.getMessage());
                    // Errors are replaced by an empty result, so callers always get a value.
                    return Mono.just(java.util.Optional.empty());
                });
    }

    private record RangeResponse(byte[] bytes, long totalSize) {}

    /**
     * Parse the {@code /total} suffix of a {@code Content-Range: bytes start-end/total} header.
     * Returns -1 when the header is missing, malformed, or the total is the RFC-7233
     * unknown-size marker {@code *}.
     */
    private static long parseContentRangeTotal(String contentRangeHeader) {
        if (contentRangeHeader == null) {
            return -1L;
        }
        // The last slash is used, so the total is whatever follows the final '/'.
        int slash = contentRangeHeader.lastIndexOf('/');
        if (slash < 0 || slash == contentRangeHeader.length() - 1) {
            return -1L;
        }
        String total = contentRangeHeader.substring(slash + 1).trim();
        if (total.equals("*")) {
            return -1L;
        }
        try {
            return Long.parseLong(total);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }
}
