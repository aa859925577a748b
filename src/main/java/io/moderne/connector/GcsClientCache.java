/*
 * Caches one Cloud Storage client per source URI, building each client lazily on the first get.
 */
package io.moderne.connector;

import com.google.api.services.storage.Storage;

import io.moderne.connector.config.OrganizationSources;

import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class GcsClientCache {

    private final ConcurrentHashMap<URI, Storage> clients = new ConcurrentHashMap<>();

    public Storage get(OrganizationSources.GcsSource source) {
        // computeIfAbsent builds at most once per URI, and if building throws, nothing is cached.
        // Sources that share a URI share a client, and put replaces the cached one.
        return clients.computeIfAbsent(source.getUri(), uri -> GcsClients.build(source));
    }

    public void put(OrganizationSources.GcsSource source, Storage client) {
        clients.put(source.getUri(), client);
    }
}
