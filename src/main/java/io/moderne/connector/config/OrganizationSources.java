package io.moderne.connector.config;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.moderne.connector.config.artifact.ArtifactoryConfiguration;
import io.moderne.connector.config.artifact.MavenPollConfiguration;
import io.moderne.connector.httptools.GenericHttpToolConfiguration;
import io.moderne.connector.httptools.HttpToolSettings;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

/**
 * The organization sources ({@code moderne.organization.sources.*}), each naming one repos CSV.
 * Every list is non-null.
 */
@Data
public class OrganizationSources {
    private List<HttpSource> http = new ArrayList<>();
    private List<S3Source> s3 = new ArrayList<>();
    private List<GcsSource> gcs = new ArrayList<>();
    private List<FileSource> file = new ArrayList<>();

    /**
     * The {@code poll.maven} entries of every source, in source order (http, s3, gcs, file); the
     * very instances the sources hold, duplicates kept.
     */
    public List<MavenPollConfiguration> allMavenPolls() {
        return allPolls(Poll::getMaven);
    }

    /**
     * The {@code poll.artifactory} entries of every source, in the same order as
     * {@link #allMavenPolls()}.
     */
    public List<ArtifactoryConfiguration> allArtifactoryPolls() {
        return allPolls(Poll::getArtifactory);
    }

    private <T> List<T> allPolls(Function<Poll, List<T>> entries) {
        return Stream.<List<? extends Source>>of(http, s3, gcs, file)
                .flatMap(List::stream)
                .map(Source::getPoll)
                .filter(Objects::nonNull)
                .flatMap(poll -> entries.apply(poll).stream())
                .toList();
    }

    /**
     * What every source kind has.
     */
    public interface Source {
        /**
         * Whether the connector encrypts the source's LSTs itself (the default).
         */
        boolean isEncrypt();

        @Nullable
        Poll getPoll();

        /**
         * A pass-through source ({@code encrypt: false} with no {@code poll:} block) is read by
         * the gateway through the connector's proxy.
         */
        default boolean isPassThrough() {
            return !isEncrypt() && (getPoll() == null || getPoll().isEmpty());
        }
    }

    /**
     * The repositories polled for the LSTs of a source's repositories.
     */
    @Data
    public static class Poll {
        private List<ArtifactoryConfiguration> artifactory = new ArrayList<>();
        private List<MavenPollConfiguration> maven = new ArrayList<>();

        @JsonIgnore
        public boolean isEmpty() {
            return artifactory.isEmpty() && maven.isEmpty();
        }
    }

    /**
     * A repos CSV served over HTTP(S).
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    @ToString(callSuper = true)
    public static class HttpSource extends GenericHttpToolConfiguration implements Source {
        private boolean encrypt = true;
        private @Nullable Poll poll;

        public HttpSource() {
            setConnectTimeout(Duration.ofSeconds(30));
            setReadTimeout(Duration.ofSeconds(60));
        }
    }

    /**
     * A repos CSV in S3, {@code uri = s3://bucket/key}.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    @ToString(callSuper = true)
    public static class S3Source extends HttpToolSettings implements Source {
        private boolean encrypt = true;
        private @Nullable Poll poll;
        private @Nullable String region;
        private @Nullable URI endpointUrl;
        private @Nullable String accessKey;
        @ConfigSecret
        @ToString.Exclude
        private @Nullable String secretKey;
        private @Nullable String profile;
    }

    /**
     * A repos CSV in Google Cloud Storage, {@code uri = gs://bucket/object}.
     */
    @Data
    public static class GcsSource implements Source {
        private boolean encrypt = true;
        private @Nullable Poll poll;
        private @Nullable URI uri;
        private @Nullable String project;
        private @Nullable URI endpointUrl;
        @ConfigSecret
        @ToString.Exclude
        private @Nullable String credentialsJson;
    }

    /**
     * A repos CSV on the local disk; a relative path resolves against the permanent storage
     * directory.
     */
    @Data
    public static class FileSource implements Source {
        private boolean encrypt = true;
        private @Nullable Poll poll;
        private @Nullable String path;
    }
}
