/*
 * Runs the connector against GatewayStandIn over RSocket. The first test checks the setup the
 * connector sends on connect, then calls the gateway routes: ping, Maven index properties and HTTP
 * tool reachability, and it also sends a request through the Atlas tunnel. The second test closes
 * the gateway, checks that Atlas requests are dropped while disconnected, and starts a gateway on
 * the same port to check the reconnect. MavenRepositoryStandIn serves the Maven index and also
 * acts as the HTTP tool, so its status and its shutdown decide the can-connect answers.
 */
package io.moderne.connector;

import io.moderne.connector.tunnel.TunneledHttpRequest;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.GatewayStandIn;
import stubs.MavenRepositoryStandIn;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

class GatewayRoutesTest {
    /**
     * Passed as the symmetric key and expected back unchanged in the setup payload.
     */
    private static final String KEY = "000102030405060708090a0b0c0d0e0f";

    @TempDir
    Path work;

    @Test
    void connectsWithRedactedSetupAndAnswersTheGatewayRoutes() throws Exception {
        // A CSV with only its header row is a file source that lists no repositories. It exists
        // only so the Maven poll has a source to belong to.
        Path csv = Files.writeString(work.resolve("repos.csv"), "cloneUrl,branch,origin,path\n");
        MavenRepositoryStandIn repo = MavenRepositoryStandIn.start(Files.createDirectories(work.resolve("repo")), true);
        String tool = repo.uri() + "/tool";
        // Try-with-resources closes these in reverse order: the connector first, then the gateway.
        try (GatewayStandIn gateway = GatewayStandIn.start(0, "tok", work.resolve("gateway"), null);
             RunningConnector connector = RunningConnector.start(work.resolve("connector"),
                     "moderne.connector.token=tok",
                     "moderne.connector.api-gateway-rsocket-uri=" + gateway.uri(),
                     "moderne.connector.crypto.symmetric-key=" + KEY,
                     "moderne.connector.http-tool[0].uri=" + tool,
                     "moderne.scm.github[0].uri=http://github.example",
                     "moderne.scm.github[0].oauth.client-id=client",
                     "moderne.scm.github[0].oauth.client-secret=gh-secret",
                     "moderne.scm.github[0].skip-validate-connectivity=true",
                     "moderne.organization.sources.file[0].path=" + csv,
                     "moderne.organization.sources.file[0].poll.maven[0].uri=" + repo.uri(),
                     "moderne.organization.sources.file[0].poll.maven[0].local-repository=" + work.resolve("index"))) {
            assertThat(gateway.awaitConnected(Duration.ofSeconds(20))).isTrue();
            // The symmetric key and the OAuth client id are sent as configured, but the token is
            // sent in some form other than the configured value, and the client secret does not
            // appear.
            assertThat(gateway.setup().at("/connector/crypto/symmetricKey").asText()).isEqualTo(KEY);
            assertThat(gateway.setup().at("/scm/github/0/oauth/clientId").asText()).isEqualTo("client");
            assertThat(gateway.setup().at("/connector/token").asText()).isNotEqualTo("tok");
            assertThat(gateway.setup().toString()).doesNotContain("gh-secret", "tok@");

            // Only after the first connection is up can the gateway call routes on the connector.
            assertThat(gateway.call("/ping", null, Boolean.class)).isTrue();

            // the poll writes its index updater properties once it has fetched the index
            await().atMost(Duration.ofSeconds(30)).untilAsserted(() ->
                    assertThat(gateway.call("/maven/index/properties", null, String.class))
                            .startsWith("{\"" + repo.uri() + "\":[")
                            .contains("\"nexus.index.id=stand-in\""));

            // The tunnel is called directly on the bean. block() waits until the send completes,
            // and the gateway then records the request asynchronously, hence the await.
            ConnectorAtlasTunnel atlas = connector.bean(ConnectorAtlasTunnel.class);
            atlas.tunnel(new TunneledHttpRequest("POST", URI.create("http://atlas.example/api/v1/publish"),
                    Map.of("Content-Type", List.of("application/json")), "{\"m\":1}".getBytes())).block();
            await().atMost(Duration.ofSeconds(10)).until(() -> !gateway.atlas().isEmpty());
            assertThat(gateway.atlas().getFirst()).contains("\"method\":\"POST\"",
                    "\"uri\":\"http://atlas.example/api/v1/publish\"", "\"Content-Type\":[\"application/json\"]",
                    "\"body\":\"eyJtIjoxfQ==\"");

            // a HEAD answered 404 still counts as reachable; 401 and a closed port do not
            assertThat(gateway.call("/http-tool/can-connect", tool + "/x", Boolean.class)).isTrue();
            assertThat(gateway.call("/http-tool/can-connect", "http://nowhere.example/x", Boolean.class)).isTrue();
            repo.forceStatus("/tool", 401);
            assertThat(gateway.call("/http-tool/can-connect", tool, Boolean.class)).isFalse();
            // Closing the repository inside the try leaves a closed port behind the tool URI, so
            // the last check is also false.
            repo.close();
            assertThat(gateway.call("/http-tool/can-connect", tool, Boolean.class)).isFalse();
        }
    }

    @Test
    void reconnectsAfterTheGatewayRestartsAndDropsAtlasWhileDisconnected() throws Exception {
        // Started outside try-with-resources because it is closed partway through the test. Its
        // port is kept so the replacement gateway can listen where the connector is already
        // pointed.
        GatewayStandIn first = GatewayStandIn.start(0, "tok", work.resolve("gateway"), null);
        int port = first.port();
        try (RunningConnector connector = RunningConnector.start(work.resolve("connector"),
                "moderne.connector.token=tok", "moderne.connector.api-gateway-rsocket-uri=" + first.uri())) {
            assertThat(first.awaitConnected(Duration.ofSeconds(20))).isTrue();
            // No Maven pollers are configured, so the properties route answers with an empty JSON
            // object.
            assertThat(first.call("/maven/index/properties", null, String.class)).isEqualTo("{}");
            first.close();

            GatewayRequesterHolder holder = connector.bean(GatewayRequesterHolder.class);
            // The holder holds no requester once the connector has seen the connection drop.
            // Waiting for that makes the next tunnel call run while disconnected.
            await().atMost(Duration.ofSeconds(10)).until(() -> holder.get() == null);
            // While disconnected, the tunnel completes empty within 5 seconds, so block returns
            // null and the call does not wait for a gateway.
            assertThat(connector.bean(ConnectorAtlasTunnel.class).tunnel(new TunneledHttpRequest("POST",
                    URI.create("http://atlas.example/api"), Map.of(), new byte[]{1})).block(Duration.ofSeconds(5))).isNull();

            // Same port and same gateway directory, so the connector's configured URI reaches this
            // new instance.
            try (GatewayStandIn second = GatewayStandIn.start(port, "tok", work.resolve("gateway"), null)) {
                assertThat(second.awaitConnected(Duration.ofSeconds(30))).isTrue();
                // A setup payload arrives again on reconnect, and the empty Atlas list shows the
                // request made while disconnected was not replayed.
                assertThat(second.setup()).isNotNull();
                assertThat(second.call("/ping", null, Boolean.class)).isTrue();
                assertThat(second.atlas()).isEmpty();
            }
        }
    }
}
