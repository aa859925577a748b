/*
 * Builds an AWS SDK HTTP client that applies an optional proxy and optional trust-all TLS. It
 * returns null when neither applies, so the caller can keep the SDK's default client.
 */
package io.moderne.connector;

import io.moderne.connector.httptools.ProxyConfig;

import java.net.URI;

import org.jspecify.annotations.Nullable;

import software.amazon.awssdk.core.internal.http.loader.DefaultSdkHttpClientBuilder;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.SdkHttpConfigurationOption;
import software.amazon.awssdk.http.apache5.Apache5HttpClient;
import software.amazon.awssdk.http.apache5.ProxyConfiguration;
import software.amazon.awssdk.utils.AttributeMap;

public final class AwsSdkHttpClients {

    private AwsSdkHttpClients() {
    }

    public static @Nullable SdkHttpClient forProxy(@Nullable ProxyConfig proxy, boolean skipSsl) {
        // The trust-all-certificates flag is the only attribute ever set; without it the attribute
        // map is empty.
        AttributeMap attributes = skipSsl
                ? AttributeMap.builder().put(SdkHttpConfigurationOption.TRUST_ALL_CERTIFICATES, true).build()
                : AttributeMap.empty();

        if (proxy != null && proxy.getHost() != null && proxy.getPort() != null) {
            return Apache5HttpClient.builder()
                    .proxyConfiguration(ProxyConfiguration.builder()
                            .endpoint(URI.create("http://" + proxy.getHost() + ":" + proxy.getPort()))
                            .build())
                    .buildWithDefaults(attributes);
        }

        // Without a proxy, skipping certificate checks still requires an explicit client that
        // carries the trust-all attribute.
        return skipSsl ? new DefaultSdkHttpClientBuilder().buildWithDefaults(attributes) : null;
    }
}
