/*
 * Keeps one S3Client per source URI, built on first request and then shared by later callers. put
 * replaces the client stored for a URI, and at bean shutdown every cached client is closed and the
 * map emptied.
 */
package io.moderne.connector;

import io.moderne.connector.config.OrganizationSources;

import jakarta.annotation.PreDestroy;

import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.utils.SdkAutoCloseable;

@Component
public class S3ClientCache {

    private final ConcurrentHashMap<URI, S3Client> clients = new ConcurrentHashMap<>();

    public S3Client get(OrganizationSources.S3Source source) {
        // computeIfAbsent is atomic here, so concurrent first calls for a URI build only one
        // client.
        return clients.computeIfAbsent(source.getUri(), uri -> S3Clients.build(source));
    }

    public void put(OrganizationSources.S3Source source, S3Client client) {
        clients.put(source.getUri(), client);
    }

    @PreDestroy
    void close() {
        clients.values().forEach(SdkAutoCloseable::close);
        clients.clear();
    }
}
