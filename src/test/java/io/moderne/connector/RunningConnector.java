/*
 * Boots the connector's Application through SpringApplication with command-line arguments, just as
 * its main class would, and wraps the resulting context. server.port=0 lets the web server bind
 * any free port, which port() reads back from the running server. get() sends a plain GET to that
 * loopback port, and close() shuts the whole context down.
 */
package io.moderne.connector;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.server.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The connector started in this JVM as its main class starts it, on a free port, with its files
 * under a work directory.
 */
public final class RunningConnector implements AutoCloseable {
    private final ConfigurableApplicationContext context;

    private RunningConnector(ConfigurableApplicationContext context) {
        this.context = context;
    }

    /**
     * @param properties {@code key=value} pairs, passed as command-line arguments
     */
    public static RunningConnector start(Path workDir, String... properties) {
        // The defaults come first and keep the connector's permanent storage and moderne.yml
        // inside the work directory.
        List<String> args = new ArrayList<>(List.of(
                "--server.port=0",
                "--moderne.storage.permanent-dir=" + workDir.resolve("permanent"),
                "--moderne.connector.migrated-config-path=" + workDir.resolve("moderne.yml")));
        for (String property : properties) {
            // Each "key=value" gets a "--" prefix, which makes it a Spring command-line property.
            args.add("--" + property);
        }
        return new RunningConnector(new SpringApplication(Application.class).run(args.toArray(String[]::new)));
    }

    public ConfigurableApplicationContext context() {
        return context;
    }

    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    public int port() {
        // Returns the port actually bound, not the 0 passed at start. The cast holds because the
        // application runs a web server.
        return ((WebServerApplicationContext) context).getWebServer().getPort();
    }

    public HttpResponse<String> get(String path) throws IOException, InterruptedException {
        // A new client is made for each call and closed after the response has been read.
        try (HttpClient client = HttpClient.newHttpClient()) {
            return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port() + path)).build(),
                    HttpResponse.BodyHandlers.ofString());
        }
    }

    @Override
    public void close() {
        context.close();
    }
}
