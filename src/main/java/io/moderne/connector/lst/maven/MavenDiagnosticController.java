/*
 * Reports, per Maven poll, the lines of the index-updater properties file in that poll's local
 * repository. The constructor maps each poll's URI string to the absolute path of
 * `.index/nexus-maven-repository-index-updater.properties` under its local repository. The message
 * handler reads every mapped file concurrently and splits each one into lines. It returns a single
 * JSON object keyed by repository URI, whose values are arrays of those lines.
 */
package io.moderne.connector.lst.maven;

import io.moderne.connector.ConnectorController;
import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.config.artifact.MavenPollConfiguration;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.springframework.context.annotation.DependsOn;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.stereotype.Controller;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

// mavenRepositories assigns each poll's default local repository before this reads it.
@DependsOn("mavenRepositories")
@Controller
@Slf4j
public class MavenDiagnosticController implements ConnectorController {
    /**
     * Insertion order follows the order of the polls. If two polls share a URI string, the later
     * poll's path replaces the earlier one.
     */
    private final Map<String, Path> localRepositories = new LinkedHashMap<>();

    public MavenDiagnosticController(ConnectorConfig connectorConfig) {
        for (MavenPollConfiguration maven : connectorConfig.getOrganization().getSources().allMavenPolls()) {
            localRepositories.put(maven.getUri().toString(), maven.getLocalRepository().toAbsolutePath()
              .resolve(Path.of(".index", "nexus-maven-repository-index-updater.properties")));
        }
    }

    @MessageMapping("/maven/index/properties")
    public Mono<JSONObject> mavenIndexProperties() {
        JSONObject jsonObject = new JSONObject();
        // The shared jsonObject is filled as a side effect by each inner read. The `then` step
        // hands it back only after every file's read has completed or been dropped.
        return Flux.fromIterable(localRepositories.entrySet())
          .flatMap(entry -> DataBufferUtils.read(entry.getValue(), DefaultDataBufferFactory.sharedInstance, 1024, StandardOpenOption.READ)
            .publishOn(Schedulers.boundedElastic())
            .reduce(DataBuffer::write)
            .map(dataBuffer -> {
                byte[] bytes = new byte[dataBuffer.readableByteCount()];
                dataBuffer.read(bytes);
                DataBufferUtils.release(dataBuffer);
                return new String(bytes, StandardCharsets.UTF_8);
            })
            .doOnNext(content -> {
                JSONArray properties = new JSONArray();
                // A trailing newline leaves no empty last element, because split drops trailing
                // empty strings. For example, "a=1\nb=2\n" becomes ["a=1", "b=2"].
                String[] lines = content.split("\\n");
                properties.addAll(Arrays.asList(lines));
                jsonObject.put(entry.getKey(), properties);
            })
            // a missing or unreadable properties file is left out of the result
            .onErrorResume(throwable -> Mono.empty()))
          .subscribeOn(Schedulers.boundedElastic())
          .then(Mono.fromCallable(() -> jsonObject));
    }
}
