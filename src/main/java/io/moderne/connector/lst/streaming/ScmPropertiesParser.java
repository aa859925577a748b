/*
 * Builds a describe response from an scm.properties stream with no empty-string or zero fallbacks.
 * Absent string keys stay null, and weight, maxFragmentWeight and lineCount are parsed only when
 * present, so a non-numeric value throws NumberFormatException to the caller. A missing buildId is
 * counted in a metric and replaced by change.
 */
package io.moderne.connector.lst.streaming;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.moderne.connector.lst.DescribeLstArtifactResponse;
import io.moderne.connector.lst.RepositoryInput;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.openrewrite.internal.StringUtils;

/**
 * Parses scm.properties InputStream into a DescribeLstArtifactResponse
 */
public final class ScmPropertiesParser {

    /**
     * Incremented once for each parse whose buildId is null or empty.
     */
    private static final Counter astsWithoutBuildId = Metrics.counter("moderne.connector.ast.no.build.id");

    private ScmPropertiesParser() {
    }

    /**
     * Properties.load reads the stream to its end and leaves it open; closing it is the caller's
     * job.
     */
    public static DescribeLstArtifactResponse parse(InputStream scmPropertiesInputStream) throws IOException {

        Properties scmProperties = new Properties();
        scmProperties.load(scmPropertiesInputStream);

        String buildId = scmProperties.getProperty("buildId");
        if (StringUtils.isNullOrEmpty(buildId)) {
            astsWithoutBuildId.increment();
            buildId = scmProperties.getProperty("change");
        }

        Set<String> committers = new LinkedHashSet<>();
        if (scmProperties.containsKey("committers")) {
            String prop = scmProperties.getProperty("committers");
            if (!StringUtils.isNullOrEmpty(prop)) {
                // Committers are split on commas without trimming, so "a, b" keeps " b" with its
                // leading space.
                committers.addAll(Set.of(prop.split(",")));
            }
        }

        return new DescribeLstArtifactResponse(
            new RepositoryInput(
                scmProperties.getProperty("origin"),
                scmProperties.getProperty("path"),
                scmProperties.getProperty("branch")),
            scmProperties.getProperty("cloneUrl"),
            scmProperties.getProperty("change"),
            buildId,
            scmProperties.containsKey("weight") ? Long.parseLong(scmProperties.getProperty("weight")) : null,
            scmProperties.containsKey("maxFragmentWeight") ? Long.parseLong(scmProperties.getProperty("maxFragmentWeight")) : null,
            scmProperties.getProperty("buildPluginName"),
            scmProperties.getProperty("buildPluginVersion"),
            scmProperties.containsKey("lineCount") ? Long.parseLong(scmProperties.getProperty("lineCount")) : null,
            committers
        );
    }
}
