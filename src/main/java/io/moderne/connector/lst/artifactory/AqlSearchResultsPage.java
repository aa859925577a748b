/*
 * Holds one page of an Artifactory AQL search response as read by Jackson: the matched items and a
 * range block whose limit and total decide whether another page is fetched.
 */
package io.moderne.connector.lst.artifactory;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Value;

import org.jfrog.artifactory.client.model.AqlItem;

@Value
@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
@AllArgsConstructor
public class AqlSearchResultsPage {
    Range range;
    List<AqlItem> results;

    @Value
    @NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
    @AllArgsConstructor
    public static class Range {
        /**
         * The JSON keys use snake_case, so these two fields need explicit names.
         */
        @JsonProperty("start_pos")
        int startPos;
        @JsonProperty("end_pos")
        int endPos;
        int limit;
        int total;
    }
}
