package io.moderne.connector;

import io.moderne.connector.config.OrganizationSources;
import io.moderne.connector.config.artifact.S3Configuration;
import io.moderne.connector.httptools.ProxyConfig;

import java.net.URI;

import org.jspecify.annotations.Nullable;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;

/**
 * Builds S3 clients from the S3 settings of an organization source or of the legacy S3 artifact
 * repository. The caller owns the client and closes it.
 */
public final class S3Clients {

    private S3Clients() {
    }

    public static S3Client build(OrganizationSources.S3Source source) {
        return build(source.getRegion(), source.getEndpointUrl(), source.getAccessKey(), source.getSecretKey(),
                source.getProfile(), source.getProxy(), source.isSkipSsl());
    }

    public static S3Client build(S3Configuration config) {
        return build(config.getRegion(), config.getEndpointUrl(), config.getAccessKey(), config.getSecretKey(),
                config.getProfile(), config.getProxy(), config.isSkipSsl());
    }

    /**
     * Region defaults to us-east-1. An endpoint override (an S3-compatible store such as MinIO or
     * a local test server) switches to path-style addressing and computes checksums only where
     * the operation requires them. Credentials are the static keys when both are set, else the
     * named profile, else the SDK's default provider chain.
     */
    private static S3Client build(@Nullable String region,
                                  @Nullable URI endpointUrl,
                                  @Nullable String accessKey,
                                  @Nullable String secretKey,
                                  @Nullable String profile,
                                  @Nullable ProxyConfig proxy,
                                  boolean skipSsl) {
        boolean regionConfigured = region != null && !region.isBlank();
        S3ClientBuilder builder = S3Client.builder()
                .region(regionConfigured ? Region.of(region.trim()) : Region.US_EAST_1);

        if (endpointUrl != null) {
            builder.endpointOverride(endpointUrl)
                    .forcePathStyle(true)
                    .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                    .responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED);
        } else if (!regionConfigured) {
            // Without a configured region, a bucket elsewhere is still reachable: the client
            // follows S3's region redirect.
            builder.crossRegionAccessEnabled(true);
        }

        if (hasText(accessKey) && hasText(secretKey)) {
            builder.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey)));
        } else if (hasText(profile)) {
            builder.credentialsProvider(ProfileCredentialsProvider.create(profile));
        }

        // Handed over as a builder so the S3 client owns the HTTP client and closes it with
        // itself. With neither a proxy nor skip-ssl, the SDK's default HTTP client is used.
        SdkHttpClient httpClient = AwsSdkHttpClients.forProxy(proxy, skipSsl);
        if (httpClient != null) {
            builder.httpClientBuilder(serviceDefaults -> httpClient);
        }
        return builder.build();
    }

    private static boolean hasText(@Nullable String s) {
        return s != null && !s.isBlank();
    }
}
