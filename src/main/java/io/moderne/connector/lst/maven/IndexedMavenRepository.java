/*
 * Finds LST artifacts by keeping a local Maven Indexer index of the configured repository up to
 * date and searching it for jar entries with the ast classifier. The constructor builds a
 * Sisu-scanned Guice injector, an Indexer and one indexing context stored under
 * localRepository/.index. Every later update and search shares that context. On subscription,
 * listLstArtifacts first runs updateIndex and then searches the index and filters hits by
 * last-modified time. updateIndex records each outcome as a timer metric. It may retry itself
 * exactly once with a forced full update after clearing the updater's properties file. Artifacts
 * are emitted as five-part coordinates that coordinateToUrlPath turns back into repository paths
 * for download.
 */
package io.moderne.connector.lst.maven;

import com.google.inject.Guice;
import com.google.inject.Injector;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.connector.WebClientExtensions;
import io.moderne.connector.config.artifact.MavenPollConfiguration;
import io.moderne.connector.lst.LstArtifact;
import io.moderne.connector.lst.MavenRepository;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.lucene.search.Query;
import org.apache.maven.index.Indexer;
import org.apache.maven.index.IteratorSearchRequest;
import org.apache.maven.index.IteratorSearchResponse;
import org.apache.maven.index.MAVEN;
import org.apache.maven.index.SearchType;
import org.apache.maven.index.context.IndexCreator;
import org.apache.maven.index.context.IndexingContext;
import org.apache.maven.index.creator.MinimalArtifactInfoIndexCreator;
import org.apache.maven.index.updater.DefaultIndexUpdater;
import org.apache.maven.index.updater.IndexUpdateRequest;
import org.apache.maven.index.updater.IndexUpdateResult;
import org.eclipse.sisu.space.DefaultClassFinder;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.URLClassSpace;
import org.eclipse.sisu.wire.WireModule;
import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.MetricsHelper;
import org.springframework.http.HttpHeaders;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * A Maven repository implementation that uses Maven Indexer to discover LST artifacts.
 */
@Slf4j
public class IndexedMavenRepository extends MavenRepository {
    private final MavenPollConfiguration configuration;
    private final WebClient.Builder webClientBuilder;
    /**
     * Root directory on disk. The index data lives in its .index subdirectory.
     */
    private final Path localRepository;
    /**
     * Supplies the Indexer, the index creator and a DefaultIndexUpdater for each update run.
     */
    private final Injector injector;
    /**
     * The single context that every update and search in this class works against.
     */
    private final IndexingContext context;
    private final Indexer indexer;

    public IndexedMavenRepository(MavenPollConfiguration configuration,
                                  WebClient.Builder webClientBuilder) {
        // Unlike webClientBuilder, the superclass gets the tool-configured builder. The raw
        // builder is kept for WebClientResourceFetcher.
        super(configuration.getUri(), WebClientExtensions.forTool(webClientBuilder, configuration, true));
        this.configuration = configuration;
        this.webClientBuilder = webClientBuilder;
        this.localRepository = configuration.getLocalRepository();

        // Directories are created only when the root is missing. The mkdirs chain short-circuits,
        // so the first failure throws. When the root already exists, nothing here is created or
        // checked.
        if (!localRepository.toFile().exists() &&
            (!localRepository.toFile().mkdirs() ||
             !localRepository.resolve("index").toFile().mkdirs() ||
             !localRepository.resolve("artifacts").toFile().mkdirs())) {
            throw new IllegalStateException("Unable to create moderne index on disk");
        }

        // Sisu scans this class loader for org.apache.maven.* components, and Guice wires them so
        // the indexer and updater classes below can be fetched from the injector.
        this.injector = Guice.createInjector(
                new WireModule(new SpaceModule(
                        new URLClassSpace(IndexedMavenRepository.class.getClassLoader()),
                        new DefaultClassFinder("org.apache.maven.*"),
                        false
                ))
        );

        this.indexer = injector.getInstance(Indexer.class);

        List<IndexCreator> indexCreators =
                Collections.singletonList(injector.getInstance(MinimalArtifactInfoIndexCreator.class));

        try {
            // The context reads the repository directory and index directory on disk and records
            // the configured URI as the remote repository URL. No separate update URL is given,
            // and the context is searchable. The IOException is wrapped because the constructor
            // declares no checked exceptions.
            this.context = indexer.createIndexingContext(
                    "moderne-context",
                    "moderne",
                    localRepository.toFile(),
                    localRepository.resolve(".index").toFile(),
                    configuration.getUri().toString(),
                    null,
                    true,
                    false,
                    indexCreators
            );
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected String toUrlPath(LstArtifact lstArtifact) {
        // The location is a coordinate such as group:artifact:jar:ast:version and must be turned
        // into a path like group/artifact/version/artifact-version-ast.jar.
        return coordinateToUrlPath(lstArtifact.location());
    }

    @Override
    protected void applyAuth(HttpHeaders headers) {
        // Without basic credentials, the request goes out with no Authorization header at all.
        if (configuration.hasBasicAuthCredentials()) {
            headers.set(HttpHeaders.AUTHORIZATION, configuration.createEncodedBasicAuthHeader());
        }
    }

    @SuppressWarnings("NullAway")
    @Override
    public Flux<LstArtifact> listLstArtifacts(@Nullable ZonedDateTime modifiedAfter,
                                              @Nullable ZonedDateTime modifiedBefore) {
        // Defer the index update and search until subscription and run them on the bounded elastic scheduler.
        return Mono.just(1)
                .publishOn(Schedulers.boundedElastic())
                .flatMapMany(ignored -> {
                    // Update the index first to ensure we have the latest artifact index
                    try {
                        // A false result covers a failed update and a repository without an index.
                        // Either way the listing is empty rather than an error. Other IOExceptions
                        // become an error signal.
                        if (!updateIndex()) {
                            return Flux.empty();
                        }
                    } catch (IOException e) {
                        return Flux.error(e);
                    }

                    // Query the index for AST files (LST artifacts are ast classifiers)
                    Query q = indexer.constructQuery(MAVEN.CLASSIFIER, "ast", SearchType.EXACT);
                    IteratorSearchRequest request = new IteratorSearchRequest(q);
                    // The query already matches the ast classifier. This filter also requires the
                    // jar extension.
                    request.setArtifactInfoFilter((ctx, ai) -> ai.getFileExtension().equals("jar"));
                    request.setContexts(Collections.singletonList(context));

                    // The search response is opened only on subscription and closed when the flux
                    // completes, fails or is cancelled. A failure while closing is rethrown
                    // unchecked.
                    return Flux.using(
                            () -> indexer.searchIterator(request),
                            response -> Flux.fromIterable(response.getResults())
                                    .filter(artifactInfo -> {
                                        // The lower bound is widened by a day and is exclusive.
                                        // With modifiedAfter at noon, an artifact modified 20
                                        // hours earlier is kept and one modified 30 hours earlier
                                        // is dropped. isBefore compares instants, so the UTC zone
                                        // here does not shift the result.
                                        if (modifiedAfter != null) {
                                            if (!modifiedAfter.minusDays(1).isBefore(Instant.ofEpochMilli(artifactInfo.getLastModified())
                                                    .atZone(ZoneOffset.UTC))) {
                                                return false;
                                            }
                                        }
                                        if (modifiedBefore != null) {
                                            // The upper bound is exclusive: an artifact modified
                                            // exactly at modifiedBefore is dropped.
                                            if (!modifiedBefore.isAfter(Instant.ofEpochMilli(artifactInfo.getLastModified())
                                                    .atZone(ZoneOffset.UTC))) {
                                                return false;
                                            }
                                        }
                                        return true;
                                    })
                                    .map(artifactInfo -> new LstArtifact(
                                            configuration.getUri(),
                                            artifactInfo.getGroupId() + ":" +
                                            artifactInfo.getArtifactId() + ":" +
                                            "jar" + ":" +
                                            "ast" + ":" +
                                            artifactInfo.getArtifactVersion(),
                                            artifactInfo.getLastModified()
                                    )),
                            response -> {
                                try {
                                    response.close();
                                } catch (IOException e) {
                                    throw new UncheckedIOException(e);
                                }
                            }
                    );
                });
    }

    /**
     * Converts Maven coordinates (groupId:artifactId[:extension[:classifier]]:version)
     * to a URL path.
     */
    static String coordinateToUrlPath(String coordinate) {
        // split drops trailing empty strings, so "g:a:1:" has three parts. An empty middle field,
        // as in "g:a:jar::1", gives five parts with an empty classifier.
        String[] parts = coordinate.split(":");
        String groupId;
        String artifactId;
        String extension;
        String classifier;
        String version;

        switch (parts.length) {
            // The three-part form assumes jar. In the four-part form, the third part is the
            // extension, not the classifier.
            case 3:
                groupId = parts[0];
                artifactId = parts[1];
                extension = "jar";
                classifier = "";
                version = parts[2];
                break;
            case 4:
                groupId = parts[0];
                artifactId = parts[1];
                extension = parts[2];
                classifier = "";
                version = parts[3];
                break;
            case 5:
                groupId = parts[0];
                artifactId = parts[1];
                extension = parts[2];
                classifier = parts[3];
                version = parts[4];
                break;
            default:
                // Any other part count, such as two or six, cannot be mapped to a file and is
                // rejected.
                throw new IllegalArgumentException("Cannot parse Maven coordinate: " + coordinate);
        }

        // For example, "com.example:lib:jar:ast:1.0" gives the file name lib-1.0-ast.jar. With an
        // empty classifier it would be lib-1.0.jar.
        String fileName = classifier.isEmpty() ?
                artifactId + "-" + version + "." + extension :
                artifactId + "-" + version + "-" + classifier + "." + extension;

        //noinspection StringBufferReplaceableByString
        return new StringBuilder()
                .append(groupId.replace('.', '/'))
                .append("/").append(artifactId)
                .append("/").append(version)
                .append("/").append(fileName)
                .toString();
    }

    /**
     * Normal entry point. Only the empty-index retry below passes true.
     */
    private boolean updateIndex() throws IOException {
        return updateIndex(false);
    }

    /**
     * Returns true when the index was updated or is already current. Returns false when the update
     * was unsuccessful or the remote has no index. Rethrows other IOExceptions. Each path stops
     * the timer sample once, tagged with its own outcome.
     */
    private boolean updateIndex(boolean forceFullUpdate) throws IOException {
        Timer.Sample sample = Timer.start();
        Timer.Builder timer = Timer.builder("moderne.connector.maven.index.update")
                .tag("maven.url", context.getRepositoryUrl())
                .tag("forced", String.valueOf(forceFullUpdate));

        log.info("Starting index update for repository [{}] - [{}] (forceFullUpdate={})",
                context.getId(), context.getRepositoryUrl(), forceFullUpdate);
        try {
            // A new fetcher is made per run, so didTransferOccur reports only on this run's
            // downloads.
            WebClientResourceFetcher resourceFetcher = new WebClientResourceFetcher(configuration, webClientBuilder);
            IndexUpdateRequest updateRequest = new IndexUpdateRequest(context, resourceFetcher);
            // Not restricting the run to incremental chunks lets the updater fall back to a full
            // download when it needs one.
            updateRequest.setIncrementalOnly(false);
            updateRequest.setForceFullUpdate(forceFullUpdate);

            log.debug("Executing fetchAndUpdateIndex for repository [{}]", context.getRepositoryUrl());
            IndexUpdateResult updateResult = injector.getInstance(DefaultIndexUpdater.class)
                    .fetchAndUpdateIndex(updateRequest);
            log.debug("fetchAndUpdateIndex completed for repository [{}], successful={}, fullUpdate={}, transferOccurred={}",
                    context.getRepositoryUrl(), updateResult.isSuccessful(), updateResult.isFullUpdate(),
                    resourceFetcher.didTransferOccur());

            // Recording the failure and returning false makes listLstArtifacts emit no artifacts
            // for this run.
            if (!updateResult.isSuccessful()) {
                sample.stop(MetricsHelper.errorTags(timer
                                        .tag("outcome", "failure"),
                        new RuntimeException("Index update was not successful"))
                        .register(Metrics.globalRegistry));
                log.error("Failed to update index for repository [{}] - [{}]", context.getId(), context.getRepositoryUrl());
                return false;
            }

            // If no transfer occurred but index is empty, it might be a corrupted/incomplete index
            // Force a full update to rebuild it
            if (!resourceFetcher.didTransferOccur()) {
                log.info("Index update for repository [{}] completed without transfer (local index considered up-to-date)", context.getRepositoryUrl());
                // The recursive call passes true, which skips this branch, so the rebuild is
                // attempted at most once. Removing the properties file drops the updater's record
                // of what it last fetched, so the forced run downloads the index again.
                if (!forceFullUpdate && isIndexEmpty()) {
                    sample.stop(MetricsHelper.successTags(timer
                                    .tag("outcome", "empty_retry"))
                            .register(Metrics.globalRegistry));
                    log.warn("Index is empty after update without transfer for repository [{}]. " +
                            "Clearing index properties and forcing full update.", context.getRepositoryUrl());
                    clearIndexProperties();
                    return updateIndex(true);
                }
                sample.stop(MetricsHelper.successTags(timer
                                .tag("outcome", "skipped"))
                        .register(Metrics.globalRegistry));
                log.info("Index already up-to-date for repository [{}] - [{}]", context.getId(), context.getRepositoryUrl());
                return true;
            }

            // Reached only when data was transferred. The outcome tag tells full downloads apart
            // from incremental ones.
            if (updateResult.isFullUpdate()) {
                sample.stop(MetricsHelper.successTags(timer
                                .tag("outcome", "fullupdate"))
                        .register(Metrics.globalRegistry));
                log.info("Fully updated index for repository [{}] - [{}]", context.getId(), context.getRepositoryUrl());
            } else {
                sample.stop(MetricsHelper.successTags(timer
                                .tag("outcome", "incremental"))
                        .register(Metrics.globalRegistry));
                log.info("Incrementally updated index for repository [{}] - [{}]", context.getId(), context.getRepositoryUrl());
            }
            return true;
        } catch (FileNotFoundException e) {
            sample.stop(MetricsHelper.errorTags(timer
                    .tag("outcome", "notfound"), e).register(Metrics.globalRegistry));
            log.warn("Repository [{}] has no index available", context.getRepositoryUrl());
            return false;
        } catch (IOException e) {
            sample.stop(MetricsHelper.errorTags(timer
                    .tag("outcome", "error"), e).register(Metrics.globalRegistry));
            log.error("Error updating index for repository [{}] - [{}]: {}",
                    context.getId(), context.getRepositoryUrl(), e.getMessage(), e);
            // Rethrown after the metric is recorded. listLstArtifacts turns it into an error
            // signal.
            throw e;
        }
    }

    /**
     * Checks for hits with the ast classifier in this context, without the jar filter used when
     * listing. A search failure yields false, so it never triggers the forced rebuild.
     */
    private boolean isIndexEmpty() {
        Timer.Sample sample = Timer.start();
        Timer.Builder timer = Timer.builder("moderne.connector.maven.index.empty.check")
                .tag("maven.url", context.getRepositoryUrl());

        try {
            Query q = indexer.constructQuery(MAVEN.CLASSIFIER, "ast", SearchType.EXACT);
            IteratorSearchRequest request = new IteratorSearchRequest(q);
            request.setContexts(Collections.singletonList(context));
            try (IteratorSearchResponse response = indexer.searchIterator(request)) {
                boolean empty = response.getTotalHitsCount() == 0;
                // The result tag records whether the index was found empty.
                sample.stop(MetricsHelper.successTags(timer                    .tag("result", String.valueOf(empty))).register(Metrics.globalRegistry));
                return empty;
            }
        } catch (IOException e) {
            sample.stop(MetricsHelper.errorTags(timer, e)
                    .register(Metrics.globalRegistry));
            log.warn("Error checking if index is empty for repository [{}]: {}", context.getRepositoryUrl(), e.getMessage());
            return false;
        }
    }

    /**
     * Failures are only logged and timed. The forced full update that follows runs whether or not
     * the file was deleted.
     */
    private void clearIndexProperties() {
        Timer.Sample sample = Timer.start();
        Timer.Builder timer = Timer.builder("moderne.connector.maven.index.properties.clear")
                .tag("maven.url", context.getRepositoryUrl());

        Path propertiesFile = localRepository.resolve(".index").resolve("nexus-maven-repository-index-updater.properties");
        try {
            if (Files.exists(propertiesFile)) {
                Files.delete(propertiesFile);
                sample.stop(MetricsHelper.successTags(timer
                                .tag("result", "cleared"))
                        .register(Metrics.globalRegistry));
                log.info("Cleared index properties file at {} to force full update", propertiesFile);
            } else {
                sample.stop(MetricsHelper.successTags(timer
                                .tag("result", "not_found"))
                        .register(Metrics.globalRegistry));
                log.debug("Index properties file at {} does not exist, nothing to clear", propertiesFile);
            }
        } catch (IOException e) {
            sample.stop(MetricsHelper.errorTags(timer, e)
                    .register(Metrics.globalRegistry));
            log.warn("Failed to clear index properties file at {}: {}", propertiesFile, e.getMessage());
        }
    }
}
