package io.moderne.connector.organization;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.connector.RunningConnector;
import io.moderne.connector.lst.LstJars;
import io.moderne.connector.organization.wire.EnrichBatch;
import io.moderne.connector.organization.wire.EnrichRow;
import io.moderne.connector.organization.wire.RepoKey;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.GatewayStandIn;
import stubs.MavenRepositoryStandIn;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * One connector polls two Maven repositories for a file source with {@code encrypt: false}: one
 * serving byte ranges, one without Range support. The checks run after three cycles.
 */
class MavenPollingTest {
    private static final String REPO1 = "/org/repo1/1/repo1-1-ast.jar";
    private static final String REPO2 = "/org/repo2/1/repo2-1-ast.jar";
    private static final String REPO3 = "/org/repo3/1/repo3-1-ast.jar";
    private static final String REPO4 = "/org/repo4/1/repo4-1-ast.jar";
    private static final String JUNK = "/org/junk/1/junk-1-ast.jar";

    @TempDir
    static Path work;
    static Instant recent = Instant.now().minusSeconds(60).truncatedTo(ChronoUnit.MILLIS);
    static MavenRepositoryStandIn ranged;
    static MavenRepositoryStandIn plain;
    static GatewayStandIn gateway;
    static RunningConnector connector;

    @BeforeAll
    static void pollThreeCycles() throws Exception {
        Instant old = Instant.now().minus(Duration.ofDays(3));
        Path r = work.resolve("ranged");
        LstJars.write(r.resolve(REPO1.substring(1)), LstJars.jar("org/repo1", "c1", true, 0), recent);
        // Deflated, and so many entries that the Central Directory starts before the 64 KiB tail.
        LstJars.write(r.resolve(REPO2.substring(1)), LstJars.jar("org/repo2", "c2", false, 1500), recent);
        // Too old to be listed after the first cycle: only the retry queue brings them back.
        LstJars.write(r.resolve(REPO3.substring(1)), LstJars.jar("org/repo3", "c3", true, 0), old);
        LstJars.write(r.resolve(JUNK.substring(1)), "<html>not a jar</html>".getBytes(), old);
        LstJars.write(work.resolve("plain").resolve(REPO4.substring(1)), LstJars.jar("org/repo4", "c4", false, 0), recent);
        LstJars.write(work.resolve("permanent/repos.csv"), """
                origin,path,branch
                github.com,org/repo1,main
                github.com,org/repo2,main
                github.com,org/repo3,main
                github.com,org/repo4,main
                """.getBytes(), Instant.now());
        ranged = MavenRepositoryStandIn.start(r, true);
        plain = MavenRepositoryStandIn.start(work.resolve("plain"), false);
        // The first describe of repo3 fails: its range read and its full download.
        ranged.failNext(REPO3, 500);
        ranged.failNext(REPO3, 500);
        gateway = GatewayStandIn.start(0, "tok", work.resolve("gateway"), null);
        connector = RunningConnector.start(work,
                "moderne.connector.token=tok",
                "moderne.connector.api-gateway-rsocket-uri=" + gateway.uri(),
                "moderne.connector.organization.interval=1s",
                "moderne.organization.sources.file[0].path=repos.csv",
                "moderne.organization.sources.file[0].encrypt=false",
                "moderne.organization.sources.file[0].poll.maven[0].uri=" + ranged.uri(),
                "moderne.organization.sources.file[0].poll.maven[1].uri=" + plain.uri());
        await().atMost(Duration.ofSeconds(90)).until(() -> gateway.pushes().stream()
                .filter(p -> p.kind().equals("cycle-complete")).count() >= 3);
    }

    @AfterAll
    static void stop() throws Exception {
        for (AutoCloseable started : new AutoCloseable[]{connector, gateway, ranged, plain}) {
            if (started != null) {
                started.close();
            }
        }
    }

    @Test
    void publishesTheRepositoryUrlOfEachMatchingJarWithoutUploading() {
        assertThat(latestRow("org/repo1")).isEqualTo(new EnrichRow(key("org/repo1"), "c1",
                ranged.uri() + REPO1, null, recent, null));
        assertThat(latestRow("org/repo2").publishUri()).isEqualTo(ranged.uri() + REPO2);
        assertThat(latestRow("org/repo4").publishUri()).isEqualTo(plain.uri() + REPO4);
        assertThat(latestRow("org/repo4").changeset()).isEqualTo("c4");
        assertThat(gateway.uploads()).isEmpty();
    }

    @Test
    void describesByRangesAndFallsBackToTheWholeJarWithoutRangeSupport() {
        // A stored entry inside the tail: the tail read only.
        assertThat(ranges(ranged, REPO1)).containsOnly("bytes=-65536");
        // A deflated entry before the tail: the tail, the Central Directory, then the entry; never the whole jar.
        List<String> repo2 = ranges(ranged, REPO2);
        assertThat(repo2).doesNotContainNull().contains("bytes=-65536")
                .anyMatch(range -> range.startsWith("bytes=0-"))
                .anyMatch(range -> !range.startsWith("bytes=-") && !range.startsWith("bytes=0-"));
        assertThat(ranges(plain, REPO4)).containsNull();
        // The payload that is no jar is read once, skipped, and not queued for a retry.
        assertThat(ranged.requestCount(JUNK)).isEqualTo(2);
    }

    @Test
    void retriesAFailedDescribeOnTheNextCycleAndKeepsItsPublication() {
        assertThat(rows("org/repo3", 1L)).allMatch(row -> row.publishUri() == null);
        assertThat(rows("org/repo3", 2L)).extracting(EnrichRow::publishUri).contains(ranged.uri() + REPO3);
        assertThat(latestRow("org/repo3").publishUri()).isEqualTo(ranged.uri() + REPO3);
        assertThat(latestRow("org/repo3").changeset()).isEqualTo("c3");
        // Two failed requests in the first cycle, one range read in the second, none after.
        assertThat(ranged.requestCount(REPO3)).isEqualTo(3);
    }

    @Test
    void indexPropertiesShowEachPollsIndexInItsDefaultLocalRepository() throws Exception {
        JsonNode properties = new ObjectMapper().readTree(gateway.call("/maven/index/properties", null, String.class));
        assertThat(properties.size()).isEqualTo(2);
        for (int i = 0; i < 2; i++) {
            String uri = (i == 0 ? ranged : plain).uri().toString();
            Path file = work.resolve("permanent/maven/" + i + "/.index/nexus-maven-repository-index-updater.properties");
            List<String> lines = Files.readAllLines(file);
            assertThat(lines).contains("nexus.index.id=stand-in");
            assertThat(properties.get(uri)).extracting(JsonNode::asText).containsExactlyElementsOf(lines);
        }
    }

    private static List<String> ranges(MavenRepositoryStandIn repository, String path) {
        return repository.requests().stream().filter(r -> r.path().equals(path))
                .map(MavenRepositoryStandIn.Request::range).toList();
    }

    /** The rows pushed for {@code path} in cycle {@code cycleId}, or in every cycle when it is null. */
    private static List<EnrichRow> rows(String path, Long cycleId) {
        return gateway.pushes().stream()
                .filter(p -> p.kind().equals("enrich"))
                .map(p -> p.as(EnrichBatch.class))
                .filter(batch -> cycleId == null || batch.cycleId() == cycleId)
                .flatMap(batch -> batch.rows().stream())
                .filter(r -> Objects.equals(r.key(), key(path)))
                .toList();
    }

    private static EnrichRow latestRow(String path) {
        return rows(path, null).getLast();
    }

    private static RepoKey key(String path) {
        return new RepoKey("github.com", path, "main");
    }
}
