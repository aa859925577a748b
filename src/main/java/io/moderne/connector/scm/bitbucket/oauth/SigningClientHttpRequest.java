package io.moderne.connector.scm.bitbucket.oauth;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.reactivestreams.Publisher;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ClientHttpRequest;
import org.springframework.http.client.reactive.ClientHttpRequestDecorator;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import reactor.core.publisher.Mono;

/**
 * A request whose OAuth 1.0a signature is computed when its body is written, just before the
 * headers are committed, so that the final URI, headers and body are known. A form body is
 * buffered and its parameters are signed along, as RFC 5849 requires. The request is signed once:
 * when {@link BitbucketOauthFormHttpMessageWriter} writes the body, it signs with the form it
 * holds and the body is not parsed again.
 */
final class SigningClientHttpRequest extends ClientHttpRequestDecorator {
    private final BitbucketOauthRequestSigner signer;
    private boolean signed;

    SigningClientHttpRequest(ClientHttpRequest delegate, BitbucketOauthRequestSigner signer) {
        super(delegate);
        this.signer = signer;
    }

    /**
     * Sets the Authorization header, unless the signer leaves this request alone.
     * @param formParams The decoded form body, or an empty map.
     */
    void sign(MultiValueMap<String, String> formParams) {
        signed = true;
        String authorization = signer.authorizationHeader(getMethod(), getURI(),
                getHeaders().getFirst(HttpHeaders.AUTHORIZATION), formParams);
        if (authorization != null) {
            getHeaders().set(HttpHeaders.AUTHORIZATION, authorization);
        }
    }

    @Override
    public Mono<Void> writeWith(Publisher<? extends DataBuffer> body) {
        return Mono.defer(() -> {
            if (signed) {
                return super.writeWith(body);
            }
            MediaType contentType = getHeaders().getContentType();
            if (contentType == null || !MediaType.APPLICATION_FORM_URLENCODED.equalsTypeAndSubtype(contentType)) {
                sign(new LinkedMultiValueMap<>());
                return super.writeWith(body);
            }
            Charset charset = contentType.getCharset() != null ? contentType.getCharset() : StandardCharsets.UTF_8;
            // An empty body still has to be written, or the request is never sent.
            return DataBufferUtils.join(body)
                    .defaultIfEmpty(bufferFactory().wrap(new byte[0]))
                    .flatMap(buffer -> {
                        try {
                            sign(BitbucketOauthRequestSigner.decodeParameters(buffer.toString(buffer.readPosition(), buffer.readableByteCount(), charset), charset));
                        } catch (RuntimeException e) {
                            DataBufferUtils.release(buffer);
                            return Mono.error(e);
                        }
                        return super.writeWith(Mono.just(buffer));
                    });
        });
    }

    @Override
    public Mono<Void> writeAndFlushWith(Publisher<? extends Publisher<? extends DataBuffer>> body) {
        return Mono.defer(() -> {
            if (!signed) {
                sign(new LinkedMultiValueMap<>());
            }
            return super.writeAndFlushWith(body);
        });
    }

    @Override
    public Mono<Void> setComplete() {
        return Mono.defer(() -> {
            if (!signed) {
                sign(new LinkedMultiValueMap<>());
            }
            return super.setComplete();
        });
    }
}
