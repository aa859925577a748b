/*
 * Builds read-only Cloud Storage API clients for a configured source. build combines a trusted
 * HTTP transport, the Gson JSON factory and the credentials prepared by credentials. It can also
 * point the client at a custom endpoint.
 */
package io.moderne.connector;

import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.storage.Storage;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;

import io.moderne.connector.config.OrganizationSources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

public final class GcsClients {

    private GcsClients() {
    }

    public static Storage build(OrganizationSources.GcsSource source) {
        try {
            Storage.Builder builder = new Storage.Builder(
                    GoogleNetHttpTransport.newTrustedTransport(),
                    GsonFactory.getDefaultInstance(),
                    credentials(source))
                    .setApplicationName("moderne-connector");
            // The endpoint becomes the root URL, with a trailing slash added when missing.
            if (source.getEndpointUrl() != null) {
                String host = source.getEndpointUrl().toString();
                builder.setRootUrl(host.endsWith("/") ? host : host + "/");
            }
            return builder.build();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Failed to build a Cloud Storage client for " + source.getUri(), e);
        }
    }

    private static HttpRequestInitializer credentials(OrganizationSources.GcsSource source) throws IOException {
        GoogleCredentials credentials;
        // Inline credentials JSON takes priority; without it, application default credentials are
        // used.
        if (source.getCredentialsJson() != null) {
            try (ByteArrayInputStream in = new ByteArrayInputStream(source.getCredentialsJson().getBytes(StandardCharsets.UTF_8))) {
                credentials = GoogleCredentials.fromStream(in);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not parse credentialsJson for Cloud Storage source " + source.getUri(), e);
            }
        } else {
            credentials = GoogleCredentials.getApplicationDefault();
        }
        // Credentials that require scopes are limited to the read-only storage scope; other
        // credentials are left unchanged.
        if (credentials.createScopedRequired()) {
            credentials = credentials.createScoped("https://www.googleapis.com/auth/devstorage.read_only");
        }
        // A configured project becomes the quota project used for quota and billing of requests.
        if (source.getProject() != null) {
            credentials = credentials.createWithQuotaProject(source.getProject());
        }
        return new HttpCredentialsAdapter(credentials);
    }

}
