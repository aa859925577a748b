package io.moderne.connector.organization;

import io.moderne.connector.GatewayRequesterHolder;
import io.moderne.connector.lst.LstArtifactUpload;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.stereotype.Controller;
import org.springframework.util.MimeType;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Uploads one encrypted LST artifact to the gateway over RSocket: the
 * {@link LstArtifactUpload} header as JSON metadata, then a stream of {@code DataBuffer}s
 * containing the encrypted bytes.
 */
@Controller
@RequiredArgsConstructor
@Slf4j
public class ArtifactUploader {
    private static final MimeType HEADER_MIME = MimeType.valueOf("application/vnd.moderne.lst-artifact-upload+json");

    private final GatewayRequesterHolder gatewayRequester;

    /**
     * @param header          identifies the repository the artifact belongs to
     * @param encryptedBytes  the encrypted LST.
     * @return the URI of the uploaded encrypted artifact.
     */
    public Mono<String> upload(LstArtifactUpload header, Flux<DataBuffer> encryptedBytes) {
        RSocketRequester r = gatewayRequester.get();
        // The missing connection is reported as an error Mono rather than thrown, so callers see
        // it when they subscribe or block.
        if (r == null) {
            return Mono.error(new IllegalStateException(
                    "Gateway RSocket channel not connected - cannot upload artifact"));
        }
        // Only the first reply string is kept. If the gateway sends no element, the Mono completes
        // empty and a caller's block() gets null.
        return r.route("/tenant/artifacts/upload")
                .metadata(header, HEADER_MIME)
                .data(encryptedBytes, DataBuffer.class)
                .retrieveFlux(String.class)
                .next();
    }
}
