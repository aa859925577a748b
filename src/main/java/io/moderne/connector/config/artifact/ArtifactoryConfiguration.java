package io.moderne.connector.config.artifact;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.connector.httptools.GenericHttpToolConfiguration;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * An Artifactory instance searched for LSTs with AQL
 * ({@code moderne.organization.sources.*[*].poll.artifactory[*]}).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ArtifactoryConfiguration extends GenericHttpToolConfiguration {
    private static final ObjectMapper AQL_JSON = new ObjectMapper();
    private static final DateTimeFormatter AQL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");


    /**
     * Extra AQL criteria, each one an object AND-ed into the search, e.g. {@code {"repo": "libs-release"}}.
     */
    private List<Map<String, Object>> lstQueryFilters = new ArrayList<>();

    /**
     * The AQL search for LST jars modified in {@code (modifiedAfter, modifiedBefore]}, without
     * offset or limit, e.g.
     * {@code items.find({"$and":[{"$or":[{"name":{"$match":"*-ast.jar"}},{"name":{"$match":"*-lst.jar"}}]},
     * {"modified":{"$gt":"2024-01-01T00:00:00.000Z"}},{"modified":{"$lte":"2024-02-01T00:00:00.000Z"}}]})}
     * followed by one entry per {@link #lstQueryFilters} filter inside the {@code $and} array.
     * Times are UTC with milliseconds.
     */
    public String getAqlQuery(ZonedDateTime modifiedAfter, ZonedDateTime modifiedBefore) {
        List<Object> and = new ArrayList<>();
        and.add(Map.of("$or", List.of(
                Map.of("name", Map.of("$match", "*-ast.jar")),
                Map.of("name", Map.of("$match", "*-lst.jar")))));
        and.add(Map.of("modified", Map.of("$gt", aqlTime(modifiedAfter))));
        and.add(Map.of("modified", Map.of("$lte", aqlTime(modifiedBefore))));
        and.addAll(lstQueryFilters);
        try {
            return "items.find(" + AQL_JSON.writeValueAsString(Map.of("$and", and)) + ")";
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot write the AQL query for " + getUri(), e);
        }
    }

    private static String aqlTime(ZonedDateTime time) {
        return AQL_TIME.format(time.withZoneSameInstant(ZoneOffset.UTC));
    }
}
