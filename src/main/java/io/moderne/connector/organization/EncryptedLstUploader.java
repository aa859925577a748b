package io.moderne.connector.organization;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.connector.lst.ArtifactSource;
import io.moderne.connector.lst.LstArtifact;
import io.moderne.connector.lst.LstArtifactUpload;
import io.moderne.connector.lst.streaming.StreamingArtifactPipeline;
import io.moderne.connector.organization.wire.ReposCsvRoutes;
import io.moderne.organizations.Publication;
import io.moderne.organizations.RepositorySpec;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.MetricsHelper;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Orchestrates the publish-LST path for one repo: stream-encrypt the source LST,
 * upload the encrypted bytes through the gateway, and compute the new
 * {@link RepositorySpec} ready to replace the old row in the organizations tree.
 */
@RequiredArgsConstructor
@Slf4j
public class EncryptedLstUploader {
    // Prefix of URIs that already point at encrypted artifacts; such sources are not re-encrypted.
    static final String ENCRYPTED_SCHEME = "encrypted://";

    // Upper bound for one stream-encrypt or one upload.
    private static final Duration STREAM_TIMEOUT = Duration.ofMinutes(15);

    private final StreamingArtifactPipeline pipeline;
    private final ArtifactUploader uploader;
    private final @Nullable String symmetricKey;
    private final URI sourceUri;

    /**
     * Result of streaming-encrypting and uploading one LST.
     */
    public record UploadOutcome(URI originalUri, URI encryptedUri, String changeset, @Nullable Instant published) {
        /**
         * Apply this outcome's fields to {@code spec}: replace the publication with a fresh
         * one rooted at the original URL and listing the encrypted URL as the sole alternate,
         * set the changeset, and clear any materialization.
         */
        public RepositorySpec<EnrichmentMaterialization> applyTo(RepositorySpec<EnrichmentMaterialization> spec) {
            // Any earlier alternates are dropped; the encrypted URI becomes the only alternate.
            Publication newPub = new Publication(originalUri, List.of(encryptedUri), published);
            return spec
                    .withPublication(newPub)
                    .withChangeset(changeset)
                    .withMaterialized(EnrichmentMaterialization.EMPTY);
        }
    }

    /**
     * Opens the source LST, runs it through the encrypting pipeline, and dispatches the
     * encrypted bytes through {@link ArtifactUploader} with an {@link LstArtifactUpload} header built
     * from {@code spec}'s current id/changeset. Blocks until the gateway replies with the
     * encrypted URI, then returns the {@link UploadOutcome}.
     *
     * <p>Returns {@code null} when the pipeline transmitted nothing or there's no usable
     * original publication URL, in which case the caller skips that repo.
     *
     * <p>The encrypted spool file is removed even on failure.
     */
    public @Nullable UploadOutcome streamAndUpload(
            RepositorySpec<EnrichmentMaterialization> spec,
            LstArtifact artifact,
            @Nullable String originalPublishUri,
            Function<LstArtifact, Mono<ArtifactSource>> sourceOpener
    ) throws IOException {
        var sample = Timer.start();
        Timer.Builder timer = Timer.builder("moderne.connector.organization.publish.artifact")
                .description("Time to describe + encrypt + upload an LST to the gateway")
                .tag("source", ReposCsvRoutes.sourceTag(sourceUri.toString()));
        try {
            // The source is opened synchronously here. A null (empty Mono) becomes an IOException,
            // which the catch below still records with error tags.
            ArtifactSource source = sourceOpener.apply(artifact).block();
            if (source == null) {
                throw new IOException("Source opener returned no value for " + artifact.location());
            }
            UploadOutcome result;
            try {
                result = switch (source) {
                    case ArtifactSource.OnDisk od ->
                            streamAndUploadFromFile(spec, artifact, originalPublishUri, od);
                    case ArtifactSource.Streaming st ->
                            streamAndUploadFromStream(spec, artifact, originalPublishUri, st);
                };
            } finally {
                // Release the source whatever the outcome.
                source.close();
            }
            // A null result means the repo was skipped.
            String outcome = result == null ? "skipped" : "transmitted";
            // Recorded only after the source is closed. A null result from either branch is
            // counted as "skipped".
            sample.stop(timer.tag("outcome", outcome).register(Metrics.globalRegistry));
            return result;
        } catch (RuntimeException | IOException e) {
            // Only RuntimeException and IOException are timed as errors before being rethrown
            // unchanged. Errors escape without a timer sample.
            sample.stop(MetricsHelper.errorTags(timer, e).register(Metrics.globalRegistry));
            throw e;
        }
    }

    /**
     * Streams the on-disk source LST through the encrypting pipeline into a temp file,
     * then hands the path off for upload. The temp file is removed in {@code finally}
     * so a half-spooled encrypted LST is never left behind.
     */
    private @Nullable UploadOutcome streamAndUploadFromFile(
            RepositorySpec<EnrichmentMaterialization> spec,
            LstArtifact artifact,
            @Nullable String originalPublishUri,
            ArtifactSource.OnDisk source
    ) throws IOException {
        // Created before the try, so a failure here leaves nothing to delete.
        Path encryptedSpool = Files.createTempFile("lst-encrypted-", ".bin");
        try {
            StreamingArtifactPipeline.StreamResult result;
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(encryptedSpool))) {
                // This file variant blocks inside the pipeline call. STREAM_TIMEOUT applies only
                // to the stream variant and to the upload.
                result = pipeline.streamEncryptedLstFromFile(artifact, symmetricKey, out, source.path());
                // Closing the OutputStream flushes the spool before we hand the path off to the uploader.
            }
            // The upload blocks inside this call, so the spool is deleted only after the gateway
            // replies. DataBufferUtils.read opens the file lazily, so it must still exist while
            // the upload runs.
            return uploadEncryptedSpool(result, encryptedSpool, spec, artifact, originalPublishUri);
        } finally {
            deleteQuietly(encryptedSpool);
        }
    }

    /**
     * Streams the source LST's input stream through the encrypting pipeline into a temp
     * file, then hands the path off for upload. The {@link ArtifactSource.Streaming}
     * wrapper is closed by {@code streamAndUpload}. The temp file is removed on success
     * or failure.
     */
    private @Nullable UploadOutcome streamAndUploadFromStream(
            RepositorySpec<EnrichmentMaterialization> spec,
            LstArtifact artifact,
            @Nullable String originalPublishUri,
            ArtifactSource.Streaming source
    ) throws IOException {
        Path encryptedSpool = Files.createTempFile("lst-encrypted-", ".bin");
        try {
            StreamingArtifactPipeline.StreamResult result;
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(encryptedSpool))) {
                // The opener ignores its argument and hands over the already-open stream. The
                // finally in streamAndUpload closes that stream, not this method. An empty
                // pipeline Mono makes the result null, which is treated as skipped.
                result = pipeline.streamEncryptedLst(artifact, symmetricKey, out,
                        lst -> Mono.just(source.stream()))
                        .timeout(STREAM_TIMEOUT)
                        .block();
            }
            return uploadEncryptedSpool(result, encryptedSpool, spec, artifact, originalPublishUri);
        } finally {
            deleteQuietly(encryptedSpool);
        }
    }

    /**
     * Hands the spooled encrypted bytes off to {@link ArtifactUploader} as a streaming
     * {@code Flux<DataBuffer>} and blocks on the reply carrying the encrypted URI.
     */
    private @Nullable UploadOutcome uploadEncryptedSpool(
            StreamingArtifactPipeline.@Nullable StreamResult result,
            Path encryptedSpool,
            RepositorySpec<EnrichmentMaterialization> spec,
            LstArtifact artifact,
            @Nullable String originalPublishUri
    ) throws IOException {
        // Nothing to upload when the pipeline transmitted nothing.
        if (result == null || !result.transmitted()) {
            // A null result comes from an empty pipeline Mono.
            return null;
        }

        // Only upload bytes we can link back to an original, not-yet-encrypted URL.
        if (originalPublishUri == null || originalPublishUri.startsWith(ENCRYPTED_SCHEME)) {
            log.warn("Skipping encrypt for {}: no usable original artifact URL (got: {})",
                    artifact.location(), originalPublishUri);
            return null;
        }

        LstArtifactUpload header = uploadHeader(spec);
        // The spool is sent in 65536-byte buffers, so a 200000-byte spool goes out as four
        // buffers: three full ones and one of 3392 bytes.
        Flux<DataBuffer> bodyFlux = DataBufferUtils.read(
                encryptedSpool,
                DefaultDataBufferFactory.sharedInstance,
                65536);
        // The upload has its own deadline; failures are wrapped as an IOException.
        String encryptedUriStr;
        try {
            // The timeout covers the whole transfer and the reply. block() surfaces timeouts and
            // transport errors as runtime exceptions, which are converted to IOException here.
            encryptedUriStr = uploader.upload(header, bodyFlux).timeout(STREAM_TIMEOUT).block();
        } catch (RuntimeException e) {
            throw new IOException("Upload failed for " + artifact.location(), e);
        }
        // null means the gateway's reply stream completed without an element.
        if (encryptedUriStr == null) {
            throw new IOException("Upload returned no URI for " + artifact.location());
        }

        URI original = URI.create(originalPublishUri);
        URI encryptedUri = URI.create(encryptedUriStr);
        // Epoch milliseconds: 1500 becomes 1.5 s after the epoch. A missing timestamp leaves the
        // publication time null.
        Long ts = artifact.timestamp();
        // The changeset comes from the freshly described LST, while the upload header carried the
        // spec's previous changeset.
        return new UploadOutcome(
                original,
                encryptedUri,
                result.description().changeset(),
                ts == null ? null : Instant.ofEpochMilli(ts));
    }

    private static LstArtifactUpload uploadHeader(RepositorySpec<EnrichmentMaterialization> spec) {
        // The header always carries a changeset string; a null becomes "".
        String currentChangeset = spec.getChangeset() == null ? "" : spec.getChangeset();
        return new LstArtifactUpload(
                spec.getId().getOrigin(),
                spec.getId().getPath(),
                spec.getId().getBranch(),
                currentChangeset);
    }

    private static void deleteQuietly(Path p) {
        try {
            // A file that is already gone is not an error. Delete failures are only logged, so
            // this finally never replaces the exception being propagated.
            Files.deleteIfExists(p);
        } catch (IOException e) {
            log.warn("Failed to delete encrypted LST spool {}", p, e);
        }
    }
}
