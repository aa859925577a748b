package io.moderne.connector.lst;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Metrics;
import io.moderne.connector.lst.streaming.RangeArtifactDescriber;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
public abstract class ArtifactRepository {

    /**
     * Records the byte size of each LST file that could not be deleted, so the summary's total
     * approximates disk space left behind.
     */
    private static final DistributionSummary lstsDeleteFailed = DistributionSummary.builder("moderne.connector.lst.delete.failed.size")
            .baseUnit("bytes")
            .register(Metrics.globalRegistry);

    /**
     * @return The URI identifying this repository. For Maven, this is the base URL of the repository.
     */
    public abstract URI getUri();

    public abstract Mono<InputStream> openArtifactStream(LstArtifact lstArtifact);

    /**
     * Open the LST artifact as an {@link ArtifactSource}. Default implementation wraps
     * {@link #openArtifactStream(LstArtifact)}; implementations with a better source form
     * (e.g. a {@link ArtifactSource.OnDisk OnDisk} download) override this.
     */
    public Mono<ArtifactSource> openArtifactSource(LstArtifact lstArtifact) {
        // Closing the resulting Streaming source closes the stream.
        return openArtifactStream(lstArtifact).map(ArtifactSource.Streaming::new);
    }

    /**
     * Returns a {@link RangeArtifactDescriber.RangeFetcher} that reads byte ranges of the object
     * holding {@code lstArtifact}.
     */
    public abstract RangeArtifactDescriber.RangeFetcher rangeFetcher(LstArtifact lstArtifact);

    /**
     * @return A URI string pointing at this artifact.
     */
    public abstract String publicUri(LstArtifact lstArtifact);

    public abstract Flux<LstArtifact> listLstArtifacts(@Nullable ZonedDateTime since, @Nullable ZonedDateTime until);

    /**
     * Best-effort cleanup of a downloaded LST file. I/O failures are swallowed; a failed
     * deletion is logged and its file size recorded in {@link #lstsDeleteFailed}.
     */
    public static void deleteLst(Path file) {
        // A file that is already gone is a no-op and records nothing.
        if (Files.exists(file)) {
            // Starts at 1 so a failed delete is still recorded when the size can't be read.
            long fileSize = 1L;
            try {
                fileSize = Files.size(file);
            } catch (IOException ignored) {
            }

            try {
                Files.delete(file);
            } catch (IOException e) {
                // Only a failed delete is recorded; an unreadable size alone is ignored.
                lstsDeleteFailed.record(fileSize);
                log.warn("Unable to delete AST file from disk. This may cause disk space to be exhausted.", e);
            }
        }
    }
}
