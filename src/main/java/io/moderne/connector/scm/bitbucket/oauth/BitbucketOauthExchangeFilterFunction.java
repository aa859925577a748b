package io.moderne.connector.scm.bitbucket.oauth;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

/**
 * Signs requests to a Bitbucket Data Center tool configured with an OAuth 1.0a consumer. Every
 * other request passes through unchanged.
 * <p>
 * The signature is not computed here but when the body is written: only then are the final
 * headers known, and a form body's parameters belong in the signature. A form written by
 * {@link BitbucketOauthFormHttpMessageWriter} is signed by that writer with the form it holds; any
 * other body, including a form forwarded as raw bytes, is signed by the request itself, reading
 * the form from the bytes. Each request is therefore signed exactly once.
 */
@RequiredArgsConstructor
public class BitbucketOauthExchangeFilterFunction implements ExchangeFilterFunction {
    private final BitbucketOauthRequestSigner signer;

    @Override
    public @NonNull Mono<ClientResponse> filter(@NonNull ClientRequest request, @NonNull ExchangeFunction next) {
        if (!signer.signs(request.url())) {
            return next.exchange(request);
        }
        ClientRequest signing = ClientRequest.from(request)
                .body((outputMessage, context) ->
                        request.body().insert(new SigningClientHttpRequest(outputMessage, signer), context))
                .build();
        return next.exchange(signing);
    }
}
