/*
 * Receives proxy requests as a stream of frames, the first holding serialized request metadata and
 * the rest the body, and answers with a metadata frame followed by body frames. S3 tools take a
 * separate path; all others go through the inherited WebClient call with its redirect handling.
 */
package io.moderne.connector.proxy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.connector.codeartifact.CodeArtifactTokenProvider;
import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.config.OrganizationSources;
import io.moderne.connector.httptools.HttpToolConfiguration;
import io.moderne.connector.httptools.ProxyRequestMeta;
import io.moderne.connector.httptools.ProxyResponseMeta;

import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.stereotype.Controller;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Serves the {@code /proxy} channel. Requests whose tool is an S3 source are
 * routed to {@link S3ProxyController}; every other request is forwarded by the
 * underlying {@link WebClient} via {@link #makeWebClientCall}.
 */
@Controller
public class RsocketProxyController extends ProxyController {
    private final S3ProxyController s3ProxyController;

    public RsocketProxyController(ConnectorConfig connectorConfig,
                                  WebClient.Builder webClientBuilder,
                                  @Qualifier("connectorCborMapper") ObjectMapper objectMapper,
                                  CodeArtifactTokenProvider codeArtifactTokenProvider,
                                  S3ProxyController s3ProxyController) {
        super(connectorConfig, webClientBuilder, objectMapper, codeArtifactTokenProvider);
        this.s3ProxyController = s3ProxyController;
    }

    @MessageMapping("/proxy")
    public Flux<DataBuffer> proxy(Flux<DataBuffer> requestFlux) {
        AtomicReference<ProxyRequestMeta> requestMeta = new AtomicReference<>();
        // cache() lets this body be subscribed twice, once below to drive parsing and again when
        // it is sent upstream, without resubscribing to the incoming stream; the whole body is
        // held in memory.
        Flux<DataBuffer> body = parseRequest(requestFlux, requestMeta).cache();
        // then() waits for the entire request stream to complete, so requestMeta is filled before
        // defer reads it; for an empty request stream it stays null and Mono.just fails.
        return body.then(Mono.defer(() -> Mono.just(requestMeta.get())))
                .flatMapMany(request -> {
                    // S3 sources are served by the dedicated controller.
                    HttpToolConfiguration tool = getConnectorConfig().findTool(request.uri());
                    // A null tool fails this test and reaches makeWebClientCall, which throws
                    // IllegalStateException for it.
                    if (tool instanceof OrganizationSources.S3Source) {
                        return s3ProxyController.handle((OrganizationSources.S3Source) tool, request);
                    }
                    return makeWebClientCall(request, requestMeta, body).flatMapMany(proxyResponse -> {
                        try {
                            ProxyResponseMeta responseMeta = proxyResponse.proxyResponseMeta();
                            byte[] bytes = getObjectMapper().writeValueAsBytes(responseMeta);
                            DataBuffer db = DefaultDataBufferFactory.sharedInstance.wrap(bytes);
                            // The metadata frame must come first, since the receiver takes the
                            // first frame as status and headers and the rest as body.
                            return Flux.concat(Flux.just(db), proxyResponse.responseBody());
                        } catch (JsonProcessingException e) {
                            // Drain the upstream body before erroring, since nothing
                            // else will consume it.
                            proxyResponse.responseBody().subscribe();
                            return Flux.error(e);
                        }
                    });
                });
    }
}
