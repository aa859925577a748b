package io.moderne.connector.maven;

import io.moderne.connector.LocalServers;
import io.moderne.connector.RunningConnector;
import io.moderne.connector.config.artifact.PomCacheConfiguration;
import io.moderne.connector.httptools.ProxyRequestMeta;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import stubs.GatewayStandIn;
import stubs.MavenRepositoryStandIn;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

class MavenProxyTest {
    /**
     * Paths start with a slash so they can be appended to the repository URI; the setup strips it
     * to write the files.
     */
    private static final String POM = "/g/a/1.0/a-1.0.pom";
    private static final String JAR = "/g/a/1.0/a-1.0.jar";
    private static final String METADATA = "/g/a/maven-metadata.xml";

    @TempDir
    Path work;
    /**
     * Set anew before each test, under that test's own temporary directory.
     */
    Path repoDir;

    @BeforeEach
    void repository() throws Exception {
        repoDir = work.resolve("repo");
        Files.createDirectories(repoDir.resolve("g/a/1.0"));
        // substring(1) keeps the path relative; an absolute path would make resolve ignore repoDir
        // entirely.
        Files.writeString(repoDir.resolve(POM.substring(1)), "<project/>");
        Files.writeString(repoDir.resolve(JAR.substring(1)), "jar-bytes");
        Files.writeString(repoDir.resolve(METADATA.substring(1)), "<metadata/>");
    }

    @Test
    void proxiesJarsAndWithoutCacheEveryPomThrough() throws Exception {
        try (MavenRepositoryStandIn repo = MavenRepositoryStandIn.start(repoDir, true);
             GatewayStandIn gateway = GatewayStandIn.start(0, "tok", work.resolve("gateway"), null);
             RunningConnector ignored = start(repo, gateway)) {
            GatewayStandIn.Reply jar = get(gateway, repo, JAR);
            assertThat(jar.status()).isEqualTo(HttpStatus.OK);
            assertThat(jar.headers().getFirst("Content-Type")).isEqualTo("application/java-archive");
            assertThat(jar.body()).asString().isEqualTo("jar-bytes");
            // The next JAR request fails once with 503, and the connector relays that status; a
            // count of 2 shows both fetches went upstream.
            repo.failNext(JAR, 503);
            assertThat(get(gateway, repo, JAR).status()).isEqualTo(HttpStatus.SERVICE_UNAVAILABLE);
            assertThat(repo.requestCount(JAR)).isEqualTo(2);

            assertThat(get(gateway, repo, POM).body()).asString().isEqualTo("<project/>");
            assertThat(get(gateway, repo, POM).body()).asString().isEqualTo("<project/>");
            // Two identical POM requests, two upstream requests: nothing was cached.
            assertThat(repo.requestCount(POM)).isEqualTo(2);
        }
    }

    @ParameterizedTest
    @EnumSource(PomCacheConfiguration.Type.class)
    void cachesPomsMetadataAndNotFoundButNotFailures(PomCacheConfiguration.Type type) throws Exception {
        LocalServers.Server redis = type == PomCacheConfiguration.Type.REDIS ? LocalServers.redis() : null;
        try (MavenRepositoryStandIn repo = MavenRepositoryStandIn.start(repoDir, true);
             GatewayStandIn gateway = GatewayStandIn.start(0, "tok", work.resolve("gateway"), null);
             RunningConnector ignored = start(repo, gateway, "moderne.connector.recipe.pom-cache.type=" + type,
                     "moderne.connector.recipe.pom-cache.metadata-ttl=2s",
                     "moderne.connector.recipe.pom-cache.redis.port=" + (redis == null ? 0 : redis.port()))) {
            for (int i = 0; i < 2; i++) {
                GatewayStandIn.Reply pom = get(gateway, repo, POM);
                assertThat(pom.status()).isEqualTo(HttpStatus.OK);
                assertThat(pom.body()).asString().isEqualTo("<project/>");
            }
            // Two fetches, one upstream request: the second POM came from the cache.
            assertThat(repo.requestCount(POM)).isEqualTo(1);

            get(gateway, repo, METADATA);
            assertThat(get(gateway, repo, METADATA).body()).asString().isEqualTo("<metadata/>");
            // The second metadata fetch is also cached; metadata-ttl=2s then makes the entry
            // expire, so polling re-fetches until a second upstream request shows up.
            assertThat(repo.requestCount(METADATA)).isEqualTo(1);
            await().atMost(Duration.ofSeconds(10)).pollInterval(Duration.ofMillis(200)).until(() -> {
                get(gateway, repo, METADATA);
                return repo.requestCount(METADATA) == 2;
            });

            String missing = "/g/b/1.0/b-1.0.pom";
            String forbidden = "/g/c/1.0/c-1.0.pom";
            String failing = "/g/d/1.0/d-1.0.pom";
            repo.failNext(forbidden, 403);
            repo.failNext(failing, 500);
            List<HttpStatus> statuses = new ArrayList<>();
            for (String path : List.of(missing, missing, forbidden, forbidden, failing, failing)) {
                statuses.add(get(gateway, repo, path).status());
            }
            // missing is absent from repoDir, so it gives 404, and that 404 is cached; the 403 is
            // cached too. The 500 is not cached, so the second request goes upstream, and with the
            // one-shot failure used up it now gets 404.
            assertThat(statuses).containsExactly(HttpStatus.NOT_FOUND, HttpStatus.NOT_FOUND, HttpStatus.FORBIDDEN,
                    HttpStatus.FORBIDDEN, HttpStatus.INTERNAL_SERVER_ERROR, HttpStatus.NOT_FOUND);
            assertThat(List.of(repo.requestCount(missing), repo.requestCount(forbidden), repo.requestCount(failing)))
                    .containsExactly(1, 1, 2);

            // After the flush, both the POM and the cached 403 go upstream again; forbidden now
            // gets 404 because its failure was already used.
            assertThat(gateway.call("/maven/pom/cache/flush", null, Boolean.class)).isTrue();
            get(gateway, repo, POM);
            assertThat(get(gateway, repo, forbidden).status()).isEqualTo(HttpStatus.NOT_FOUND);
            assertThat(List.of(repo.requestCount(POM), repo.requestCount(forbidden))).containsExactly(2, 2);

            if (redis != null) {
                // Redis going away after start-up turns lookups into misses instead of failures
                redis.close();
                // Waiting for the process to exit makes sure Redis is really gone before the next
                // lookup.
                redis.process().waitFor();
                assertThat(get(gateway, repo, POM).body()).asString().isEqualTo("<project/>");
                assertThat(repo.requestCount(POM)).isEqualTo(3);
            }
        } finally {
            // Also closes Redis when the try block fails before it gets there.
            if (redis != null) {
                redis.close();
            }
        }
    }

    @Test
    void unreachableRedisFallsBackToNoCache() throws Exception {
        try (MavenRepositoryStandIn repo = MavenRepositoryStandIn.start(repoDir, true);
             GatewayStandIn gateway = GatewayStandIn.start(0, "tok", work.resolve("gateway"), null);
             RunningConnector ignored = start(repo, gateway, "moderne.connector.recipe.pom-cache.type=REDIS",
                     "moderne.connector.recipe.pom-cache.redis.host=127.0.0.1",
                     "moderne.connector.recipe.pom-cache.redis.port=" + LocalServers.freePort())) {
            assertThat(get(gateway, repo, POM).status()).isEqualTo(HttpStatus.OK);
            assertThat(get(gateway, repo, POM).body()).asString().isEqualTo("<project/>");
            assertThat(repo.requestCount(POM)).isEqualTo(2);
        }
    }

    /**
     * The base properties give the token, the gateway URI and the first repository, and the
     * caller's properties are appended after them. The method asserts the gateway connection
     * within 20 s so that no request is sent before the connector is connected.
     */
    private RunningConnector start(MavenRepositoryStandIn repo, GatewayStandIn gateway, String... properties) {
        List<String> all = new ArrayList<>(List.of("moderne.connector.token=tok",
                "moderne.connector.api-gateway-rsocket-uri=" + gateway.uri(),
                "moderne.recipe.worker.maven.repositories[0].uri=" + repo.uri()));
        all.addAll(List.of(properties));
        RunningConnector connector = RunningConnector.start(work.resolve("connector"), all.toArray(String[]::new));
        assertThat(gateway.awaitConnected(Duration.ofSeconds(20))).isTrue();
        return connector;
    }

    /**
     * Asks the gateway to proxy a GET for the full upstream URL, with no headers and an empty
     * body.
     */
    private static GatewayStandIn.Reply get(GatewayStandIn gateway, MavenRepositoryStandIn repo, String path) {
        return gateway.proxy("/maven", new ProxyRequestMeta(HttpMethod.GET, URI.create(repo.uri() + path),
                new HttpHeaders()), new byte[0]);
    }
}
