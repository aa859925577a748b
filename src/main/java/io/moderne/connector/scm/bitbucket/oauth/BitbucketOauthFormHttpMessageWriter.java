package io.moderne.connector.scm.bitbucket.oauth;

import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.reactivestreams.Publisher;
import org.springframework.core.ResolvableType;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ReactiveHttpOutputMessage;
import org.springframework.http.client.reactive.ClientHttpRequest;
import org.springframework.http.codec.FormHttpMessageWriter;
import org.springframework.util.MultiValueMap;

import reactor.core.publisher.Mono;

/**
 * Writes form bodies like its parent. For a request to a Bitbucket Data Center tool configured
 * with an OAuth 1.0a consumer, it first signs the request with the form parameters included and
 * sets the Authorization header, while the headers can still be changed.
 */
public class BitbucketOauthFormHttpMessageWriter extends FormHttpMessageWriter {
    private final BitbucketOauthRequestSigner signer;

    public BitbucketOauthFormHttpMessageWriter(BitbucketOauthRequestSigner signer) {
        this.signer = signer;
    }

    @Override
    public Mono<Void> write(Publisher<? extends MultiValueMap<String, String>> inputStream,
                            ResolvableType elementType,
                            @Nullable MediaType mediaType,
                            ReactiveHttpOutputMessage message,
                            Map<String, Object> hints) {
        if (!(message instanceof ClientHttpRequest request) || !signer.signs(request.getURI())) {
            return super.write(inputStream, elementType, mediaType, message, hints);
        }
        return Mono.from(inputStream).flatMap(form -> {
            if (request instanceof SigningClientHttpRequest signing) {
                // Marks the request as signed, so it does not parse the written form again.
                signing.sign(form);
            } else {
                String authorization = signer.authorizationHeader(request.getMethod(), request.getURI(),
                        request.getHeaders().getFirst(HttpHeaders.AUTHORIZATION), form);
                if (authorization != null) {
                    request.getHeaders().set(HttpHeaders.AUTHORIZATION, authorization);
                }
            }
            return super.write(Mono.just(form), elementType, mediaType, message, hints);
        });
    }
}
