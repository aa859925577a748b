package io.moderne.connector.scm.bitbucket.oauth;

import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.config.scm.BitbucketConfiguration;
import io.moderne.connector.httptools.HttpToolConfiguration;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriUtils;

/**
 * Signs requests to a Bitbucket Data Center tool whose OAuth block names an OAuth 1.0a consumer
 * ({@code consumer-key} and {@code private-key}), per RFC 5849 with RSA-SHA1.
 * <p>
 * The caller's own OAuth parameters, such as {@code oauth_token} or {@code oauth_verifier}, are
 * taken from an {@code Authorization: OAuth ...} header already on the request and signed along.
 * The consumer key, nonce, timestamp, signature method and version are always set here, so a
 * request that was signed before is simply signed again. A request that carries another kind of
 * credential (Basic, Bearer, ...) is not signed.
 */
public class BitbucketOauthRequestSigner {
    private static final String OAUTH_SCHEME = "OAuth";
    private static final String REALM = "realm";
    private static final String SIGNATURE = "oauth_signature";

    /**
     * The protocol parameters this signer sets itself. The same names in the caller's header are
     * dropped.
     */
    private static final List<String> GENERATED_PARAMETERS = List.of(
            "oauth_consumer_key", "oauth_nonce", "oauth_signature_method", "oauth_timestamp", "oauth_version", SIGNATURE);

    private final ConnectorConfig connectorConfig;
    private final SecureRandom random = new SecureRandom();

    /**
     * Parsed private keys, keyed by the configured key text, so each tool's key is parsed once.
     */
    private final Map<String, PrivateKey> privateKeys = new ConcurrentHashMap<>();

    public BitbucketOauthRequestSigner(ConnectorConfig connectorConfig) {
        this.connectorConfig = connectorConfig;
    }

    /**
     * @return true when the URI belongs to a Bitbucket Data Center tool with an OAuth 1.0a consumer.
     */
    public boolean signs(URI uri) {
        return consumer(uri) != null;
    }

    /**
     * Computes the {@code Authorization} header of a signed request.
     *
     * @param method                The request method.
     * @param uri                   The request URI, with its query.
     * @param existingAuthorization The request's current Authorization header, if any.
     * @param formParams            The decoded parameters of an {@code application/x-www-form-urlencoded}
     *                              body, or an empty map.
     * @return The header value, or null when the URI is not such a tool or the request carries a
     * credential that is not OAuth.
     */
    public @Nullable String authorizationHeader(HttpMethod method,
                                                URI uri,
                                                @Nullable String existingAuthorization,
                                                MultiValueMap<String, String> formParams) {
        BitbucketConfiguration bitbucket = consumer(uri);
        if (bitbucket == null) {
            return null;
        }
        Map<String, String> callerParams = new LinkedHashMap<>();
        if (existingAuthorization != null && !existingAuthorization.isBlank()) {
            if (!isOauthScheme(existingAuthorization)) {
                return null;
            }
            callerParams.putAll(parseOauthHeader(existingAuthorization));
        }
        String realm = callerParams.remove(REALM);

        // consumer(uri) has checked that the consumer key and the private key are set.
        BitbucketConfiguration.Oauth oauth = Objects.requireNonNull(bitbucket.getOauth());
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);

        Map<String, String> oauthParams = new TreeMap<>();
        callerParams.forEach((name, value) -> {
            if (name.startsWith("oauth_") && !GENERATED_PARAMETERS.contains(name)) {
                oauthParams.put(name, value);
            }
        });
        oauthParams.put("oauth_consumer_key", oauth.getConsumerKey());
        oauthParams.put("oauth_nonce", HexFormat.of().formatHex(nonce));
        oauthParams.put("oauth_signature_method", "RSA-SHA1");
        oauthParams.put("oauth_timestamp", Long.toString(Instant.now().getEpochSecond()));
        oauthParams.put("oauth_version", "1.0");

        List<String[]> signedParams = new ArrayList<>();
        oauthParams.forEach((name, value) -> signedParams.add(new String[]{name, value}));
        MultiValueMap<String, String> queryParams = decodeParameters(uri.getRawQuery(), StandardCharsets.UTF_8);
        for (MultiValueMap<String, String> params : List.of(queryParams, formParams)) {
            params.forEach((name, values) -> {
                for (String value : values) {
                    signedParams.add(new String[]{name, value == null ? "" : value});
                }
            });
        }

        String baseString = signatureBaseString(method, uri, signedParams);
        String signature = sign(baseString, privateKey(bitbucket, oauth.getPrivateKey()));

        StringBuilder header = new StringBuilder(OAUTH_SCHEME).append(' ');
        if (realm != null) {
            header.append(REALM).append("=\"").append(percentEncode(realm)).append("\", ");
        }
        oauthParams.forEach((name, value) -> header
                .append(percentEncode(name)).append("=\"").append(percentEncode(value)).append("\", "));
        header.append(SIGNATURE).append("=\"").append(percentEncode(signature)).append('"');
        return header.toString();
    }

    private @Nullable BitbucketConfiguration consumer(URI uri) {
        HttpToolConfiguration tool = connectorConfig.findTool(uri);
        if (tool instanceof BitbucketConfiguration bitbucket &&
            bitbucket.getOauth() != null && bitbucket.getOauth().hasOauth1Consumer()) {
            return bitbucket;
        }
        return null;
    }

    private static boolean isOauthScheme(String authorization) {
        String trimmed = authorization.trim();
        return trimmed.regionMatches(true, 0, OAUTH_SCHEME, 0, OAUTH_SCHEME.length()) &&
               (trimmed.length() == OAUTH_SCHEME.length() || Character.isWhitespace(trimmed.charAt(OAUTH_SCHEME.length())));
    }

    /**
     * Parses the parameters of an {@code OAuth} Authorization header (RFC 5849, section 3.5.1):
     * comma separated {@code name="value"} pairs with percent-encoded names and values.
     */
    static Map<String, String> parseOauthHeader(String authorization) {
        Map<String, String> params = new LinkedHashMap<>();
        String rest = authorization.trim().substring(OAUTH_SCHEME.length());
        int i = 0;
        while (i < rest.length()) {
            // Skip separators between parameters.
            while (i < rest.length() && (rest.charAt(i) == ',' || Character.isWhitespace(rest.charAt(i)))) {
                i++;
            }
            int eq = rest.indexOf('=', i);
            if (i >= rest.length() || eq < 0) {
                break;
            }
            String name = rest.substring(i, eq).trim();
            i = eq + 1;
            while (i < rest.length() && Character.isWhitespace(rest.charAt(i))) {
                i++;
            }
            String value;
            if (i < rest.length() && rest.charAt(i) == '"') {
                int close = rest.indexOf('"', i + 1);
                if (close < 0) {
                    close = rest.length();
                }
                value = rest.substring(i + 1, close);
                i = close + 1;
            } else {
                int comma = rest.indexOf(',', i);
                if (comma < 0) {
                    comma = rest.length();
                }
                value = rest.substring(i, comma).trim();
                i = comma;
            }
            params.put(UriUtils.decode(name, StandardCharsets.UTF_8), UriUtils.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /**
     * Decodes {@code application/x-www-form-urlencoded} text: a form body, or a query (RFC 5849,
     * section 3.4.1.3.1).
     */
    static MultiValueMap<String, String> decodeParameters(@Nullable String encoded, Charset charset) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        if (encoded == null) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.add(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
        }
        return params;
    }

    /**
     * RFC 5849, section 3.4.1: the method, the base string URI and the normalized parameters, each
     * percent-encoded and joined with {@code &}.
     */
    static String signatureBaseString(HttpMethod method, URI uri, List<String[]> params) {
        List<String[]> encoded = new ArrayList<>(params.size());
        for (String[] param : params) {
            encoded.add(new String[]{percentEncode(param[0]), percentEncode(param[1])});
        }
        // Sorted by encoded name, then by encoded value; both are ASCII, so String order is byte order.
        encoded.sort((a, b) -> {
            int byName = a[0].compareTo(b[0]);
            return byName != 0 ? byName : a[1].compareTo(b[1]);
        });
        StringBuilder normalized = new StringBuilder();
        for (String[] param : encoded) {
            if (!normalized.isEmpty()) {
                normalized.append('&');
            }
            normalized.append(param[0]).append('=').append(param[1]);
        }
        return method.name().toUpperCase() + '&' + percentEncode(baseStringUri(uri)) + '&' + percentEncode(normalized.toString());
    }

    /**
     * RFC 5849, section 3.4.1.2: lower-case scheme and host, the port only when it is not the
     * scheme's default, and the path; no query or fragment.
     */
    private static String baseStringUri(URI uri) {
        String scheme = uri.getScheme().toLowerCase();
        StringBuilder base = new StringBuilder(scheme).append("://").append(uri.getHost().toLowerCase());
        int port = uri.getPort();
        if (port != -1 && !(port == 80 && "http".equals(scheme)) && !(port == 443 && "https".equals(scheme))) {
            base.append(':').append(port);
        }
        String path = uri.getRawPath();
        base.append(path == null || path.isEmpty() ? "/" : path);
        return base.toString();
    }

    /**
     * RFC 3986 percent-encoding of the UTF-8 bytes, leaving only the unreserved characters as they
     * are (RFC 5849, section 3.6).
     */
    static String percentEncode(String value) {
        StringBuilder encoded = new StringBuilder(value.length());
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ||
                c == '-' || c == '.' || c == '_' || c == '~') {
                encoded.append(c);
            } else {
                encoded.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
        return encoded.toString();
    }

    private static String sign(String baseString, PrivateKey privateKey) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(privateKey);
            signature.update(baseString.getBytes(StandardCharsets.US_ASCII));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to sign the Bitbucket OAuth request", e);
        }
    }

    private PrivateKey privateKey(BitbucketConfiguration bitbucket, String privateKey) {
        return privateKeys.computeIfAbsent(privateKey, key -> {
            try {
                return parsePrivateKey(key);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                // The key itself is never part of the message.
                throw new IllegalStateException("The OAuth private key of the Bitbucket tool " + bitbucket.getUri() +
                                                " is not an RSA private key in PKCS#8 PEM or base64", e);
            }
        });
    }

    /**
     * Reads an RSA private key in PKCS#8 PEM ({@code BEGIN PRIVATE KEY}) or its base64 body alone.
     */
    private static PrivateKey parsePrivateKey(String text) throws GeneralSecurityException {
        String base64 = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }
}
