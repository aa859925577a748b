/*
 * Runs organization sync end to end. A connector reads repository CSVs from HTTP, S3, Cloud
 * Storage and local file sources, and fetches each row's LST jar from its publishUri. It encrypts
 * each jar, uploads it through the gateway and pushes "raw", "enrich" and "cycle-complete"
 * messages for each cycle. Tests read pushes and uploads back from GatewayStandIn and pick out one
 * source by the sourceUri in each push's JSON. Origin serves HTTP files from a map that tests may
 * change mid-run and logs each request so fetches can be counted. jar() builds the same bytes for
 * the same path, so decrypted uploads can be compared with a freshly built jar.
 */
package io.moderne.connector.organization;

import com.sun.net.httpserver.HttpServer;

import io.moderne.connector.LocalServers;
import io.moderne.connector.RunningConnector;
import io.moderne.connector.organization.wire.CycleComplete;
import io.moderne.connector.organization.wire.EnrichBatch;
import io.moderne.connector.organization.wire.EnrichRow;
import io.moderne.connector.organization.wire.RawCsvPush;
import io.moderne.connector.organization.wire.RepoKey;
import io.moderne.saas.crypto.LstCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.CloudStorageStandIn;
import stubs.GatewayStandIn;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

/**
 * Organization sync as its users drive it: sources served by a local HTTP server, s3rver, the Cloud
 * Storage stand-in and the permanent directory, pushes and uploads read back from the gateway stand-in.
 */
class OrganizationSyncTest {
    private static final String KEY = "000102030405060708090a0b0c0d0e0f";
    /**
     * The five columns that row() fills in, in the same order.
     */
    private static final String HEADER = "origin,path,branch,publishUri,published\n";
    /**
     * Shared limit for every wait on connection, cycles and uploads.
     */
    private static final Duration WAIT = Duration.ofSeconds(60);

    @TempDir
    Path work;

    @Test
    void httpSourceUploadsEncryptedLstsOnceAndPushesEachCycle() throws Exception {
        try (Origin origin = new Origin();
             GatewayStandIn gateway = GatewayStandIn.start(0, "tok", work.resolve("gateway"), null)) {
            String base = origin.base();
            origin.files.put("/lst/a.jar", jar("org/a"));
            origin.files.put("/lst/b.jar", jar("org/b"));
            String csv = HEADER + row("org/a", base + "/lst/a.jar") + row("org/b", base + "/lst/b.jar")
                         + row("org/c", base + "/lst/missing.jar")
                         + row("org/d", base.replace("127.0.0.1", "localhost") + "/lst/a.jar");
            origin.files.put("/repos.csv", csv.getBytes(StandardCharsets.UTF_8));
            String source = base + "/repos.csv";
            try (RunningConnector ignored = connector(gateway, "moderne.organization.sources.http[0].uri=" + source)) {
                // Waiting for two completed cycles proves that a second cycle ran with the same
                // publications.
                await().atMost(WAIT).until(() -> pushes(gateway, "cycle-complete", source).size() >= 2);
                assertThat(gateway.uploads()).hasSize(2);
                // A single request for a.jar over two cycles, even though row d names the same
                // file: d was rejected without being fetched, and a was not fetched again.
                assertThat(origin.requests).filteredOn(r -> r.endsWith("/lst/a.jar")).hasSize(1);
                // The keys are unique because the two uploads are for different paths.
                Map<String, String> alternates = gateway.uploads().stream().collect(Collectors.toMap(
                        u -> u.header().path(), u -> u.uri().toString()));
                for (GatewayStandIn.Upload upload : gateway.uploads()) {
                    assertThat(decrypt(upload.bytes())).isEqualTo(jar(upload.header().path()));
                }

                // Cycle 1 is picked out by the cycleId text in each push's JSON; the trailing
                // comma keeps ids such as 10 from matching.
                List<GatewayStandIn.Push> first = pushes(gateway, null, source).stream()
                        .filter(p -> p.json().contains("\"cycleId\":1,")).toList();
                assertThat(first.get(0).kind()).isEqualTo("raw");
                String raw = new String(first.get(0).as(RawCsvPush.class).csvBytes(), StandardCharsets.UTF_8);
                // ".jar" occurs only in publishUri values and "2024" only in published values, so
                // the raw push carries the repositories without those two columns' contents.
                assertThat(raw).contains("org/a", "org/d").doesNotContain(".jar", "2024");
                Map<String, EnrichRow> rows = latestRows(first);
                assertThat(rows.get("org/a").alternateUri()).isEqualTo(alternates.get("org/a")).startsWith("encrypted://");
                // The changeset comes from the change= line of scm.properties in the jar.
                assertThat(rows.get("org/a").changeset()).isEqualTo("change-org/a");
                assertThat(rows.get("org/b").alternateUri()).isEqualTo(alternates.get("org/b"));
                assertThat(rows.get("org/c").alternateUri()).isNull();
                assertThat(rows.get("org/c").enrichFailedReason()).contains("404");
                assertThat(rows.get("org/d").enrichFailedReason()).contains("outside source host");
                assertThat(first.getLast().kind()).isEqualTo("cycle-complete");
                assertThat(first.getLast().as(CycleComplete.class).observedRepos()).extracting(RepoKey::path)
                        .containsExactlyInAnyOrder("org/a", "org/b", "org/c", "org/d");

                // A newer publication of one row is fetched and uploaded again; the other is not.
                origin.files.put("/repos.csv", csv.replaceFirst("2024-01-01", "2024-02-01").getBytes(StandardCharsets.UTF_8));
                // replaceFirst changes only org/a's published date, the first in the CSV, so the
                // third upload is org/a and b.jar is still requested once.
                await().atMost(WAIT).until(() -> gateway.uploads().size() == 3);
                assertThat(gateway.uploads().get(2).header().path()).isEqualTo("org/a");
                assertThat(origin.requests).filteredOn(r -> r.endsWith("/lst/b.jar")).hasSize(1);
            }
        }
    }

    @Test
    void s3AndCloudStorageSourcesFetchOnlyUnderTheirOwnFolder() throws Exception {
        String csv = HEADER + row("org/a", "X://bkt/org/a.jar") + row("org/b", "X://bkt/other/b.jar");
        Path gcsFolder = Files.createDirectories(work.resolve("gcs/bkt/org"));
        Files.writeString(gcsFolder.resolve("repos.csv"), csv.replace("X:", "gs:"));
        Files.write(gcsFolder.resolve("a.jar"), jar("org/a"));
        Files.write(Files.createDirectories(work.resolve("gcs/bkt/other")).resolve("b.jar"), jar("org/b"));
        try (LocalServers.Server s3 = LocalServers.s3rver(Files.createDirectories(work.resolve("s3")), "bkt");
             CloudStorageStandIn gcs = CloudStorageStandIn.start(work.resolve("gcs"));
             GatewayStandIn gateway = GatewayStandIn.start(0, "tok", work.resolve("gateway"), null);
             HttpClient http = HttpClient.newHttpClient()) {
            Map<String, byte[]> objects = Map.of("org/repos.csv", csv.replace("X:", "s3:").getBytes(StandardCharsets.UTF_8),
                    "org/a.jar", jar("org/a"), "other/b.jar", jar("org/b"));
            for (Map.Entry<String, byte[]> object : objects.entrySet()) {
                // Each object is put into s3rver directly; a 200 is required before the connector
                // starts.
                HttpResponse<Void> put = http.send(HttpRequest.newBuilder(URI.create(s3.url() + "/bkt/" + object.getKey()))
                        .PUT(HttpRequest.BodyPublishers.ofByteArray(object.getValue())).build(), HttpResponse.BodyHandlers.discarding());
                assertThat(put.statusCode()).isEqualTo(200);
            }
            try (RunningConnector ignored = connector(gateway,
                    "moderne.organization.sources.s3[0].uri=s3://bkt/org/repos.csv",
                    "moderne.organization.sources.s3[0].endpoint-url=" + s3.url(),
                    "moderne.organization.sources.s3[0].access-key=" + LocalServers.S3RVER_KEY,
                    "moderne.organization.sources.s3[0].secret-key=" + LocalServers.S3RVER_KEY,
                    "moderne.organization.sources.gcs[0].uri=gs://bkt/org/repos.csv",
                    "moderne.organization.sources.gcs[0].endpoint-url=" + gcs.uri(),
                    "moderne.organization.sources.gcs[0].credentials-json=" + gcs.credentialsJson())) {
                for (String source : List.of("s3://bkt/org/repos.csv", "gs://bkt/org/repos.csv")) {
                    await().atMost(WAIT).until(() -> !pushes(gateway, "cycle-complete", source).isEmpty());
                    List<GatewayStandIn.Push> pushes = pushes(gateway, null, source);
                    assertThat(pushes.get(0).kind()).isEqualTo("raw");
                    // Every push for a source carries the same sourceId.
                    assertThat(pushes).extracting(GatewayStandIn.Push::sourceId).containsOnly(pushes.get(0).sourceId());
                    Map<String, EnrichRow> rows = latestRows(pushes);
                    assertThat(rows.get("org/a").alternateUri()).startsWith("encrypted://");
                    assertThat(rows.get("org/b").alternateUri()).isNull();
                    assertThat(rows.get("org/b").enrichFailedReason()).contains("outside source base");
                }
            }
            // Only the CSV and a.jar are downloaded from Cloud Storage; other/b.jar is never
            // touched.
            assertThat(gcs.downloads()).containsOnly("bkt/org/repos.csv", "bkt/org/a.jar");
            // One upload per source, both of org/a.
            assertThat(gateway.uploads()).hasSize(2).allSatisfy(upload -> {
                assertThat(upload.header().path()).isEqualTo("org/a");
                assertThat(decrypt(upload.bytes())).isEqualTo(jar("org/a"));
            });
        }
    }

    @Test
    void passThroughSourcesAreNotSyncedButSentInTheSetup() throws Exception {
        Files.createDirectories(work.resolve("permanent"));
        // The file source's CSV, which is also a pass-through source, so no pushes are expected
        // for it.
        Files.writeString(work.resolve("permanent/repos.csv"), HEADER + row("org/a", "https://lst.example/a.jar"));
        try (Origin origin = new Origin();
             GatewayStandIn gateway = GatewayStandIn.start(0, "tok", work.resolve("gateway"), null)) {
            origin.files.put("/repos.csv", (HEADER + "github.com,org/z,main,,\n").getBytes(StandardCharsets.UTF_8));
            String synced = origin.base() + "/repos.csv";
            String passHttp = origin.base() + "/pass.csv";
            try (RunningConnector ignored = connector(gateway,
                    "moderne.organization.sources.http[0].uri=" + synced,
                    "moderne.organization.sources.http[1].uri=" + passHttp,
                    "moderne.organization.sources.http[1].encrypt=false",
                    "moderne.organization.sources.s3[0].uri=s3://bkt/repos.csv",
                    "moderne.organization.sources.s3[0].encrypt=false",
                    "moderne.organization.sources.s3[0].skip-validate-connectivity=true",
                    "moderne.organization.sources.file[0].path=repos.csv",
                    "moderne.organization.sources.file[0].encrypt=false")) {
                await().atMost(WAIT).until(() -> pushes(gateway, "cycle-complete", synced).size() >= 2);
                // Every push names the one synced source.
                assertThat(gateway.pushes()).allSatisfy(p -> assertThat(p.json()).contains(synced));
                assertThat(origin.requests).doesNotContain("GET /pass.csv");
                var sources = gateway.setup().path("organization").path("sources");
                // The setup's http list holds only the pass-through source, not the synced one.
                assertThat(sources.path("http")).hasSize(1);
                assertThat(sources.path("http").get(0).path("uri").asText()).isEqualTo(passHttp);
                assertThat(sources.path("s3").get(0).path("uri").asText()).isEqualTo("s3://bkt/repos.csv");
                assertThat(sources.path("file").get(0).path("path").asText()).isEqualTo("repos.csv");
            }
        }
    }

    @Test
    void misconfiguredSourcesStopTheStart() {
        String http = "moderne.organization.sources.http[0].";
        String codeArtifact = "https://acme-123456789012.d.codeartifact.us-east-1.amazonaws.com";
        // encrypt defaults to true here, which requires a symmetric key. Port 1 with
        // skip-validate-connectivity means no connection is attempted.
        assertThatThrownBy(() -> RunningConnector.start(work, http + "uri=http://127.0.0.1:1/repos.csv",
                http + "skip-validate-connectivity=true"))
                .hasStackTraceContaining("moderne.connector.crypto.symmetric-key is not configured")
                .hasStackTraceContaining("[http://127.0.0.1:1/repos.csv]");
        assertThatThrownBy(() -> RunningConnector.start(work, "moderne.connector.crypto.symmetric-key=" + KEY,
                "moderne.organization.sources.gcs[0].uri=gs://bkt/repos.csv", "moderne.organization.sources.gcs[0].encrypt=false"))
                .hasStackTraceContaining("Cloud Storage sources do not support pass-through")
                .hasStackTraceContaining("[gs://bkt/repos.csv]");
        // An encrypted file source has nothing to fetch without a poll block.
        assertThatThrownBy(() -> RunningConnector.start(work, "moderne.connector.crypto.symmetric-key=" + KEY,
                "moderne.organization.sources.file[0].path=orgs/repos.csv"))
                .hasStackTraceContaining("FileSource with encrypt: true requires a poll: block")
                .hasStackTraceContaining("[file:orgs/repos.csv]");
        // A CodeArtifact host is rejected as an HTTP CSV source even with encrypt=false.
        assertThatThrownBy(() -> RunningConnector.start(work, http + "uri=" + codeArtifact + "/generic/repos.csv",
                http + "encrypt=false", http + "skip-validate-connectivity=true"))
                .hasStackTraceContaining(codeArtifact + "/generic/repos.csv cannot be hosted in CodeArtifact");
        String poll = "moderne.organization.sources.file[0].poll.maven[0].";
        // A CodeArtifact URL is rejected as a Maven poll source.
        assertThatThrownBy(() -> RunningConnector.start(work, "moderne.organization.sources.file[0].path=repos.csv",
                "moderne.organization.sources.file[0].encrypt=false", poll + "uri=" + codeArtifact + "/maven/lst/",
                poll + "skip-validate-connectivity=true"))
                .hasStackTraceContaining(codeArtifact + "/maven/lst/ cannot be used as a Maven LST poll source");
    }

    @Test
    void baselineSeedsOwnedRowsAndIsRepublishedBeforeLiveCyclesWhichWaitForTheGateway() throws Exception {
        try (Origin origin = new Origin()) {
            String publishUri = origin.base() + "/lst/a.jar";
            origin.files.put("/lst/a.jar", jar("org/a"));
            origin.files.put("/repos.csv", (HEADER + row("org/a", publishUri)).getBytes(StandardCharsets.UTF_8));
            String source = origin.base() + "/repos.csv";
            // org/a matches this source's publishUri, while org/x points elsewhere and so belongs
            // to no configured source.
            Path baseline = Files.writeString(work.resolve("baseline.csv"),
                    "origin,path,branch,publishUri,alternateUris,published,changeset,enrichFailedReason,organization\n"
                    + "github.com,org/a,main," + publishUri + ",encrypted://earlier/a.bin,2024-01-01T00:00:00Z,c1,,Team\n"
                    + "github.com,org/x,main,https://elsewhere/x.jar,encrypted://earlier/x.bin,2024-01-01T00:00:00Z,c2,,Team\n");
            int port = LocalServers.freePort();
            try (RunningConnector ignored = RunningConnector.start(work, "moderne.connector.token=tok",
                    "moderne.connector.api-gateway-rsocket-uri=ws://tok@127.0.0.1:" + port + "/connector",
                    "moderne.connector.crypto.symmetric-key=" + KEY,
                    "moderne.connector.organization.interval=1s",
                    "moderne.organization.sources.http[0].uri=" + source)) {
                // The first cycle is due 5 s after the start; the connector retries the gateway after 10 s.
                Thread.sleep(7_000);
                // After 7 s the first cycle is past due, yet the CSV was never fetched: cycles
                // wait for the gateway connection.
                assertThat(origin.requests).doesNotContain("GET /repos.csv");
                try (GatewayStandIn gateway = GatewayStandIn.start(port, "tok", work.resolve("gateway"), baseline)) {
                    assertThat(gateway.awaitConnected(WAIT)).isTrue();
                    await().atMost(WAIT).until(() -> pushes(gateway, "cycle-complete", source).size() >= 2);
                    // The republished cycle (id 1) comes before any live one, with the owned baseline row only.
                    List<GatewayStandIn.Push> pushes = pushes(gateway, null, source);
                    assertThat(pushes.get(0).json()).contains("\"cycleId\":1,");
                    List<GatewayStandIn.Push> republished = pushes.stream().filter(p -> p.json().contains("\"cycleId\":1,")).toList();
                    assertThat(republished).extracting(GatewayStandIn.Push::kind).containsExactly("raw", "enrich", "cycle-complete");
                    // Only org/a is republished; org/x is dropped.
                    assertThat(latestRows(republished)).containsOnlyKeys("org/a");
                    assertThat(latestRows(republished).get("org/a").alternateUri()).isEqualTo("encrypted://earlier/a.bin");
                    assertThat(pushes(gateway, "cycle-complete", source)).allSatisfy(p ->
                            assertThat(p.as(CycleComplete.class).observedRepos()).extracting(RepoKey::path).containsExactly("org/a"));
                    // The live cycles start from the seeded row: same publication, so nothing is uploaded.
                    assertThat(latestRows(pushes).get("org/a").alternateUri()).isEqualTo("encrypted://earlier/a.bin");
                    // The live cycles see the same publishUri and published time as the seeded
                    // row, so no fetch or upload occurs.
                    assertThat(gateway.uploads()).isEmpty();
                }
            }
        }
    }

    /**
     * The base properties include a symmetric key and a 1 s interval, and the caller's properties
     * follow them. The method waits for the gateway connection so tests can count pushes from the
     * start.
     */
    private RunningConnector connector(GatewayStandIn gateway, String... properties) {
        List<String> all = new ArrayList<>(List.of(
                "moderne.connector.token=tok",
                "moderne.connector.api-gateway-rsocket-uri=" + gateway.uri(),
                "moderne.connector.crypto.symmetric-key=" + KEY,
                "moderne.connector.organization.interval=1s"));
        all.addAll(List.of(properties));
        RunningConnector connector = RunningConnector.start(work, all.toArray(String[]::new));
        assertThat(gateway.awaitConnected(WAIT)).isTrue();
        return connector;
    }

    /** The pushes of one source, of one kind or all kinds when {@code kind} is null, in arrival order. */
    private static List<GatewayStandIn.Push> pushes(GatewayStandIn gateway, String kind, String sourceUri) {
        return gateway.pushes().stream()
                .filter(p -> (kind == null || p.kind().equals(kind)) && p.json().contains("\"sourceUri\":\"" + sourceUri + "\""))
                .toList();
    }

    /** The last {@code /enrich} row of each repository path among {@code pushes}. */
    private static Map<String, EnrichRow> latestRows(List<GatewayStandIn.Push> pushes) {
        // On duplicate paths the merge function keeps the later row, so the last row in arrival
        // order wins.
        return pushes.stream().filter(p -> p.kind().equals("enrich"))
                .flatMap(p -> p.as(EnrichBatch.class).rows().stream())
                .collect(Collectors.toMap(r -> r.key().path(), Function.identity(), (x, y) -> y));
    }

    private static String row(String path, String publishUri) {
        // The published time is the same for every row; the first test changes it for one row to
        // force a new fetch.
        return "github.com," + path + ",main," + publishUri + ",2024-01-01T00:00:00Z\n";
    }

    /** A tiny LST jar, the same bytes on every call: its scm.properties, then one more entry. */
    private static byte[] jar(String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            Map<String, String> entries = new LinkedHashMap<>();
            entries.put("scm.properties", "origin=github.com\npath=" + path + "\nbranch=main\nchange=change-" + path + "\n");
            entries.put("lst/source.bin", "the LST of " + path);
            for (Map.Entry<String, String> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    /**
     * Uses the same KEY the connector encrypts with.
     */
    private static byte[] decrypt(byte[] encrypted) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LstCrypto.decrypt(KEY, new ByteArrayInputStream(encrypted), out);
        return out.toByteArray();
    }

    /** A local HTTP server answering GET and HEAD from a map of paths, noting each request. */
    private static final class Origin implements AutoCloseable {
        /**
         * A concurrent map, so tests can replace files while the server thread reads them.
         */
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /**
         * Copy-on-write, so tests can read the log while handler threads add to it.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();
        private final HttpServer server;

        Origin() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // try-with-resources closes each exchange, on error too, so the client always gets
                // its response.
                try (exchange) {
                    // Entries look like "GET /repos.csv", the form the tests search for.
                    requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                    byte[] body = files.get(exchange.getRequestURI().getPath());
                    boolean head = exchange.getRequestMethod().equals("HEAD");
                    // A length of -1 sends no body: a 404 for unknown paths, and headers only for
                    // HEAD.
                    exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || head ? -1 : body.length);
                    if (body != null && !head) {
                        exchange.getResponseBody().write(body);
                    }
                }
            });
            server.start();
        }

        String base() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        @Override
        public void close() {
            // Stops at once, without waiting for exchanges still in progress.
            server.stop(0);
        }
    }
}
