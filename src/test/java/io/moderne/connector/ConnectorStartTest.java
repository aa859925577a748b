/*
 * Starts the real connector application inside the test JVM with command-line properties and a
 * fresh work directory, then checks what it serves over HTTP, what it writes to moderne.yml, and
 * which settings stop the start. Each running connector sits in try-with-resources, so its context
 * closes before the next check and before JUnit deletes the directory. Failed starts are checked
 * through the stack trace text, because the connector's own message can be wrapped in several
 * Spring exceptions.
 */
package io.moderne.connector;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class ConnectorStartTest {
    /**
     * JUnit gives each test its own directory, and RunningConnector puts the permanent storage and
     * moderne.yml under it, so tests never see each other's files.
     */
    @TempDir
    Path work;

    @Test
    void startsServingHttpWithoutGatewayConnectionAndWritesModerneYml() throws Exception {
        // No token and no gateway URI are set, so the test expects no ApiGatewayRsocketClient bean
        // while the HTTP endpoints still answer.
        try (RunningConnector connector = RunningConnector.start(work, "moderne.connector.nickname=alpha")) {
            assertThat(connector.get("/actuator/info").body()).contains("\"nickname\":\"alpha\"");
            assertThat(connector.context().getBeanNamesForType(ApiGatewayRsocketClient.class)).isEmpty();
            // RunningConnector points the migrated-config path at work/moderne.yml, so the file
            // written at startup is read here.
            assertThat(Files.readString(work.resolve("moderne.yml"))).contains("nickname: alpha");
        }
    }

    @Test
    void infoFallsBackToConnectorAndNoMigratedConfigWhenDisabled() throws Exception {
        try (RunningConnector connector = RunningConnector.start(work,
                "moderne.connector.token=t", "moderne.connector.write-migrated-config=false")) {
            // No nickname is set, so the info endpoint shows the fallback value "connector".
            assertThat(connector.get("/actuator/info").body()).contains("\"nickname\":\"connector\"");
        }
        // Checked after close, so a file written at any point in the connector's life would fail
        // the test.
        assertThat(work.resolve("moderne.yml")).doesNotExist();
    }

    @Test
    void legacyAgentKeysBindUnderTheirNewNames() throws Exception {
        try (RunningConnector connector = RunningConnector.start(work,
                "moderne.agent.nickname=legacy", "moderne.agent.github[0].url=http://github.example",
                "moderne.agent.github[0].skip-validate-connectivity=true")) {
            // The legacy "url" key shows up as "uri" in /configuration, which confirms the legacy
            // key was bound to the new property.
            String configuration = connector.get("/configuration").body();
            assertThat(configuration).contains("\"nickname\":\"legacy\"").contains("\"uri\":\"http://github.example\"");
        }
    }

    @Test
    void removedGlobalPollerStopsTheStart() {
        // A Maven poller under the top-level agent keys fails the start, and the error names the
        // key that caused it.
        assertThatThrownBy(() -> RunningConnector.start(work, "moderne.agent.maven[0].url=http://maven.example"))
                .hasStackTraceContaining("Pollers must be configured per source")
                .hasStackTraceContaining("moderne.agent.maven[0].url");
    }

    @Test
    void configurationRedactsEverySecret() throws Exception {
        try (RunningConnector connector = RunningConnector.start(work,
                "moderne.connector.token=tok-secret",
                "moderne.connector.crypto.symmetric-key=009e604a6e419cd6a010ed980eea3d8a",
                "moderne.connector.http-tool[0].uri=http://tool.example",
                "moderne.connector.http-tool[0].username=user",
                "moderne.connector.http-tool[0].password=pass-secret",
                "moderne.connector.http-tool[0].skip-validate-connectivity=true",
                "moderne.scm.github[0].uri=http://github.example",
                "moderne.scm.github[0].oauth.client-id=client",
                "moderne.scm.github[0].oauth.client-secret=gh-secret",
                "moderne.scm.github[0].skip-validate-connectivity=true")) {
            String configuration = connector.get("/configuration").body();
            // Non-secret fields such as the username and the client id are still shown, while the
            // token, the password, the client secret and the symmetric key all stay out of the
            // response.
            assertThat(configuration).contains("\"username\":\"user\"", "\"clientId\":\"client\"")
                    .doesNotContain("tok-secret", "pass-secret", "gh-secret", "009e604a6e419cd6a010ed980eea3d8a");
        }
    }

    @Test
    void startupChecksStopTheStart() {
        // An unresolved placeholder, an invalid symmetric key and an unreachable HTTP tool each
        // fail the start. The key check uses the default message of ValidSymmetricKey.
        assertThatThrownBy(() -> RunningConnector.start(work, "moderne.connector.nickname=${missing.key}"))
                .hasStackTraceContaining("moderne.connector.nickname");
        assertThatThrownBy(() -> RunningConnector.start(work, "moderne.connector.crypto.symmetric-key=abc"))
                .hasStackTraceContaining("Symmetric key is invalid");
        // freePort closes its probe socket before it returns, so nothing listens on this port and
        // the connection is refused.
        String unreachable = "http://127.0.0.1:" + LocalServers.freePort() + "/tool";
        assertThatThrownBy(() -> RunningConnector.start(work, "moderne.connector.http-tool[0].uri=" + unreachable))
                .hasStackTraceContaining("Connectivity verification failed").hasStackTraceContaining(unreachable);
        // The same unreachable tool starts when the connectivity check is skipped. The connector
        // is closed at once, because only the successful start is being tested.
        RunningConnector.start(work, "moderne.connector.http-tool[0].uri=" + unreachable,
                "moderne.connector.http-tool[0].skip-validate-connectivity=true").close();
    }
}
