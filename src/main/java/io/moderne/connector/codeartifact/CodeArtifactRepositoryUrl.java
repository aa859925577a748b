package io.moderne.connector.codeartifact;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Identifies an AWS CodeArtifact repository by the domain, owner account and region encoded in
 * its host name:
 * <pre>
 * &lt;domain&gt;-&lt;owner-account-id&gt;.d.codeartifact.&lt;region&gt;.amazonaws.com
 * </pre>
 */
public record CodeArtifactRepositoryUrl(String domain, String ownerAccount, String region) {

    /**
     * The domain name may itself contain hyphens, so the domain is everything before the
     * trailing 12-digit account id.
     */
    private static final Pattern HOST = Pattern.compile(
            "(?<domain>.+)-(?<owner>\\d{12})\\.d\\.codeartifact\\.(?<region>[a-z0-9-]+)\\.amazonaws\\.com(\\.cn)?");

    public static @Nullable CodeArtifactRepositoryUrl parse(@Nullable URI uri) {
        // Relative or opaque URIs have no host and are not CodeArtifact repositories.
        if (uri == null || uri.getHost() == null) {
            return null;
        }
        // The pattern only accepts lower case, so the host is lowercased first. matches() requires
        // the whole host to fit. For example,
        // "my-repo-123456789012.d.codeartifact.us-east-1.amazonaws.com" gives domain "my-repo",
        // owner "123456789012" and region "us-east-1".
        Matcher matcher = HOST.matcher(uri.getHost().toLowerCase(Locale.ROOT));
        if (!matcher.matches()) {
            return null;
        }
        return new CodeArtifactRepositoryUrl(matcher.group("domain"), matcher.group("owner"), matcher.group("region"));
    }
}
