/*
 * Reads a whole object from S3 for a source entry and returns it in the same two-frame shape as
 * the WebClient path, metadata then bytes. A source URI without bucket or key, and any fetch
 * failure, each become a metadata frame with an error status followed by a text message.
 */
package io.moderne.connector.proxy;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.connector.S3ClientCache;
import io.moderne.connector.config.OrganizationSources;
import io.moderne.connector.httptools.ProxyRequestMeta;
import io.moderne.connector.httptools.ProxyResponseMeta;

import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Uri;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;

/**
 * Serves S3 source entries. The object is streamed back over the proxy as a
 * {@link ProxyResponseMeta} envelope followed by the object bytes.
 */
@Slf4j
@Component
public class S3ProxyController {
    private final ObjectMapper objectMapper;
    private final S3ClientCache s3Clients;

    public S3ProxyController(@Qualifier("connectorCborMapper") ObjectMapper objectMapper, S3ClientCache s3Clients) {
        this.objectMapper = objectMapper;
        this.s3Clients = s3Clients;
    }

    /**
     * Fetch the S3 object referenced by {@code source.getUri()} and emit it as a
     * {@link ProxyResponseMeta} envelope followed by the object bytes. Failures are
     * reported as an error response envelope with a plain-text message body.
     */
    public Flux<DataBuffer> handle(OrganizationSources.S3Source source, ProxyRequestMeta request) {
        // Client lookup and URI parsing run when handle is called, not on subscription, so a
        // failure here is thrown from handle instead of becoming an error frame.
        S3Client client = s3Clients.get(source);
        S3Uri parsed = client.utilities().parseUri(source.getUri());
        String bucket = parsed.bucket().orElse(null);
        String key = parsed.key().orElse(null);

        // Example: a URI naming only a bucket has no key, so the answer is 400 without contacting
        // S3.
        if (bucket == null || key == null) {
            return errorResponse(HttpStatus.BAD_REQUEST, "S3 source URI must include a bucket and key: " + source.getUri());
        }

        return Mono.fromCallable(() -> {
            try (InputStream s3Stream = client.getObject(GetObjectRequest.builder().bucket(bucket).key(key).build())) {
                // The object is read fully into memory so its exact length can go into
                // Content-Length.
                byte[] bytes = s3Stream.readAllBytes();
                HttpHeaders headers = new HttpHeaders();
                headers.set("Content-Type", "application/octet-stream");
                headers.setContentLength(bytes.length);
                ProxyResponseMeta responseMeta = new ProxyResponseMeta(HttpStatus.OK, headers);
                byte[] metaBytes = objectMapper.writeValueAsBytes(responseMeta);
                DataBuffer metaBuffer = DefaultDataBufferFactory.sharedInstance.wrap(metaBytes);
                DataBuffer bodyBuffer = DefaultDataBufferFactory.sharedInstance.wrap(bytes);
                // Flux::just on this array emits the two buffers as separate frames, metadata
                // first.
                return new DataBuffer[] {metaBuffer, bodyBuffer};
            } catch (Exception e) {
                log.error("Failed to fetch S3 object s3://{}/{}", bucket, key, e);
                // Rethrown so onErrorResume below turns it into a 502 frame carrying the exception
                // message.
                throw e;
            }
        }).flatMapMany(Flux::just).onErrorResume(e -> errorResponse(HttpStatus.BAD_GATEWAY, e.getMessage()));
    }

    private Flux<DataBuffer> errorResponse(HttpStatus status, String message) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("Content-Type", "text/plain");
            ProxyResponseMeta responseMeta = new ProxyResponseMeta(status, headers);
            byte[] metaBytes = objectMapper.writeValueAsBytes(responseMeta);
            // An exception message can be null, which gives an empty body; otherwise the text is
            // encoded with the platform default charset.
            byte[] bodyBytes = message == null ? new byte[0] : message.getBytes();
            return Flux.just(
                    DefaultDataBufferFactory.sharedInstance.wrap(metaBytes),
                    DefaultDataBufferFactory.sharedInstance.wrap(bodyBytes));
        } catch (Exception e) {
            // A failure here, such as serializing the metadata, is reported as an error signal
            // instead of frames.
            return Flux.error(e);
        }
    }
}
