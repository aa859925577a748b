package io.moderne.connector.organization;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.connector.lst.ArtifactRepository;
import io.moderne.connector.lst.DescribeLstArtifactResponse;
import io.moderne.connector.lst.LstArtifact;
import io.moderne.connector.lst.NotAJarException;
import io.moderne.connector.lst.streaming.RangeArtifactDescriber;
import io.moderne.connector.lst.streaming.ScmPropertiesParser;

import java.io.InputStream;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;

/**
 * Reads {@code scm.properties} from a catalog LST JAR to identify what repository it
 * is.
 *
 * <p>The fetch is range-first, full-stream fallback:
 *
 * <ol>
 *   <li>Try {@link RangeArtifactDescriber} first, which avoids a whole-JAR transfer.</li>
 *   <li>If range describe fails or finds nothing, fall through to opening the full JAR
 *       stream and scanning sequentially for scm.properties.</li>
 * </ol>
 */
@Slf4j
public class ArtifactDescriber {

    private final RangeArtifactDescriber rangeDescriber;

    public ArtifactDescriber(RangeArtifactDescriber rangeDescriber) {
        this.rangeDescriber = rangeDescriber;
    }

    /**
     * Describes a single LST artifact, returning the description together with the
     * artifact it was read from.
     *
     * @return {@code null} when the artifact couldn't be described.
     */
    public @Nullable Described describe(ArtifactRepository repo, LstArtifact artifact) {
        var desc = describeOnly(repo, artifact);
        return desc == null ? null : new Described(artifact, desc);
    }

    public record Described(LstArtifact artifact, DescribeLstArtifactResponse response) {
    }

    private @Nullable DescribeLstArtifactResponse describeOnly(ArtifactRepository repo, LstArtifact artifact) {
        // One sample covers the whole call. When the range attempt falls through, the "stream"
        // timing also includes the time spent on the failed range attempt. Every exit stops the
        // sample once.
        var sample = Timer.start();

        // Range-first: any failure falls through to the full stream.
        try {
            // Both the fetcher lookup and the range describe run inside this try, so any exception
            // from either falls through to the full stream. An empty Mono (null) and an empty
            // Optional also fall through.
            var fromRange = rangeDescriber.describe(artifact, repo.rangeFetcher(artifact)).block();
            if (fromRange != null && fromRange.isPresent()) {
                stopDescribeTimer(sample, "range", "success");
                return fromRange.get();
            }
        } catch (Exception e) {
            log.debug("Range-describe failed for {}: {} - falling through to full stream", artifact.location(), e.getMessage());
        }

        // Fallback: open the full JAR stream and scan for scm.properties. The stream is
        // held open only while we read scm.properties.
        try (InputStream in = Objects.requireNonNull(repo.openArtifactStream(artifact).block());
             ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                // Only an entry named exactly "scm.properties" at the archive root matches;
                // "x/scm.properties" does not. The first match ends the scan.
                if ("scm.properties".equals(e.getName())) {
                    DescribeLstArtifactResponse resp;
                    try {
                        // The parser reads from the ZipInputStream while it is positioned at this
                        // entry, so it sees only this entry's bytes.
                        resp = ScmPropertiesParser.parse(zis);
                    } catch (IllegalArgumentException ex) {
                        log.warn("Unparseable scm.properties in {} - it cannot be matched to a repository: {}", artifact.location(), ex.toString());
                        stopDescribeTimer(sample, "stream", "bad-scm-properties");
                        // A malformed file is a skip (null), not an error. Only failures from the
                        // other catches rethrow.
                        return null;
                    }
                    stopDescribeTimer(sample, "stream", "success");
                    return resp;
                }
            }
            log.warn("No scm.properties entry in JAR {} - it cannot be matched to a repository", artifact.location());
            stopDescribeTimer(sample, "stream", "no-scm-properties");
            return null;
        } catch (NotAJarException e) {
            // A non-JAR artifact is treated like a missing scm.properties: logged, timed as
            // "not-a-jar", and skipped with null.
            log.warn("Describe failed for {}: {}", artifact.location(), e.getMessage());
            stopDescribeTimer(sample, "stream", "not-a-jar");
            return null;
        } catch (Exception e) {
            log.warn("Describe failed for {}: {}", artifact.location(), e.getMessage());
            stopDescribeTimer(sample, "stream", "error");
            // An empty stream Mono fails requireNonNull with an NPE and ends up here. Runtime
            // exceptions are rethrown unchanged and checked ones are wrapped, so the method
            // declares no checked exceptions.
            throw e instanceof RuntimeException re ? re : new RuntimeException(e);
        }
    }

    private static void stopDescribeTimer(Timer.Sample sample, String path, String outcome) {
        // Micrometer returns the existing timer when the name and tags match, so registering on
        // every call does not create duplicate meters.
        sample.stop(Timer.builder("moderne.connector.organization.describe")
                .description("Time to read scm.properties from a discovered LST")
                .tag("path", path)
                .tag("outcome", outcome)
                .register(Metrics.globalRegistry));
    }
}
