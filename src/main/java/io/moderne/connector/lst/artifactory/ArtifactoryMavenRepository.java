/*
 * Lists LST artifacts from Artifactory by posting AQL searches and reads them with the superclass
 * using an auth header built from the same configuration. The search runs page by page. Each page
 * asks for up to 10000 items from an offset taken from the previous page's range. The loop stops
 * once a page's total differs from its limit. Items are kept only when their name contains
 * -ast.jar or -lst.jar. Each artifact's location is the repository-relative path repo/path/name,
 * which toUrlPath hands back unchanged.
 */
package io.moderne.connector.lst.artifactory;

import io.moderne.connector.WebClientExtensions;
import io.moderne.connector.config.artifact.ArtifactoryConfiguration;
import io.moderne.connector.lst.LstArtifact;
import io.moderne.connector.lst.MavenRepository;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * A Maven repository implementation that queries JFrog Artifactory using the Artifactory Query
 * Language (AQL) to discover LST artifacts.
 */
@Slf4j
public class ArtifactoryMavenRepository extends MavenRepository {

    private final ArtifactoryConfiguration configuration;
    private final WebClient.Builder webClientBuilder;

    public ArtifactoryMavenRepository(ArtifactoryConfiguration configuration,
                                      WebClient.Builder webClientBuilder) {
        // The tool builder is made once so the superclass and the AQL queries start from the same
        // base settings.
        this(WebClientExtensions.forTool(webClientBuilder, configuration, true), configuration);
    }

    @SuppressWarnings("NullAway")
    private ArtifactoryMavenRepository(WebClient.Builder toolBuilder,
                                       ArtifactoryConfiguration configuration) {
        // The superclass gets a clone, so later changes made through either builder do not reach
        // the other.
        super(configuration.getUri(), toolBuilder.clone());
        this.configuration = configuration;
        this.webClientBuilder = toolBuilder;
    }

    @Override
    protected String toUrlPath(LstArtifact lstArtifact) {
        // The location already holds repo/path/name as assembled in listLstArtifacts, so no
        // conversion is needed.
        return lstArtifact.location();
    }

    @Override
    protected void applyAuth(HttpHeaders headers) {
        // The header is recomputed on every call from the configuration, using the same rules as
        // the AQL requests.
        headers.set(HttpHeaders.AUTHORIZATION, buildAuthHeader(configuration));
    }

    @Override
    public Flux<LstArtifact> listLstArtifacts(@Nullable ZonedDateTime modifiedAfter,
                                              @Nullable ZonedDateTime modifiedBefore) {
        // With no lower bound, a fixed early date in the system zone stands in for "everything".
        // Otherwise the bound moves two hours back, so with modifiedAfter at 12:00 an artifact
        // modified at 10:30 is still queried.
        ZonedDateTime earliestIndex = modifiedAfter == null ?
                ZonedDateTime.of(1983, 12, 5, 0, 0, 0, 0, ZoneId.systemDefault()) :
                modifiedAfter.minusHours(2);

        // With no upper bound, the query is capped at the current moment of the call.
        ZonedDateTime latestIndex = modifiedBefore == null ?
                ZonedDateTime.now() :
                modifiedBefore;

        // expand runs on every page it emits, including those it fetched itself, so paging goes on
        // until one page fails the check below.
        return fetchPage(configuration, earliestIndex, latestIndex, null)
                .expand(resultsPage -> {
                    // A page is treated as the last when its total differs from its limit. For
                    // example, limit 10000 with total 3712 stops, while 10000 with 10000 requests
                    // another page.
                    if (resultsPage.getRange().getLimit() != resultsPage.getRange().getTotal()) {
                        return Mono.empty();
                    }
                    // The previous page is passed along so that fetchPage can work out the next
                    // offset from its range.
                    return fetchPage(configuration, earliestIndex, latestIndex, resultsPage);
                })
                .map(AqlSearchResultsPage::getResults)
                .flatMap(Flux::fromIterable)
                .filter(aqlItem -> aqlItem.getName().contains("-ast.jar") ||
                                   aqlItem.getName().contains("-lst.jar"))
                .map(result -> new LstArtifact(
                        configuration.getUri(),
                        result.getRepo() + "/" + result.getPath() + "/" + result.getName(),
                        result.getModified().toInstant().toEpochMilli())
                );
    }

    private Mono<AqlSearchResultsPage> fetchPage(ArtifactoryConfiguration artifactory,
                                                 ZonedDateTime modifiedAfter,
                                                 ZonedDateTime modifiedBefore,
                                                 @Nullable AqlSearchResultsPage lastPage) {
        //noinspection ConstantConditions
        assert artifactory.getLstQueryFilters() != null;
        // A fresh client is built from a clone on each call, so setting the base URL here leaves
        // the shared builder untouched.
        return webClientBuilder.clone().baseUrl(artifactory.getUri().toString()).build().post()
                .uri("/api/search/aql")
                .contentType(MediaType.TEXT_PLAIN)
                .header(HttpHeaders.AUTHORIZATION, buildAuthHeader(artifactory))
                .bodyValue(artifactory.getAqlQuery(modifiedAfter, modifiedBefore) +
                           ".offset(" + (lastPage == null ? 0 : lastPage.getRange().getStartPos() +
                                                                lastPage.getRange().getEndPos()) +
                           ").limit(10000)")
                .retrieve()
                .onStatus(
                        HttpStatusCode::isError,
                        resp -> resp.bodyToMono(String.class).flatMap(response -> {
                            log.error(response);
                            // The error body is logged first because the thrown exception carries
                            // only the status code.
                            return Mono.error(new RuntimeException("Failed to query artifactory for LSTs: " + resp.statusCode()));
                        })
                )
                .bodyToMono(AqlSearchResultsPage.class)
                .doOnNext(page -> log.debug("Fetched {} LSTs from artifactory", page.getRange().getTotal()));
    }

    /**
     * A bearer token takes precedence. Only without one is Basic auth used, with username:password
     * encoded as UTF-8 and then Base64. A null username or password becomes the text "null" in
     * that string.
     */
    private static String buildAuthHeader(ArtifactoryConfiguration artifactory) {
        if (artifactory.getBearerToken() != null) {
            return "Bearer " + artifactory.getBearerToken();
        }
        return "Basic " +
               Base64.getEncoder().encodeToString((artifactory.getUsername() + ":" + artifactory.getPassword())
                       .getBytes(StandardCharsets.UTF_8));
    }
}
