/*
 * Starts one connector and exercises its /proxy route as the gateway would call it, checking both
 * what each upstream received and what came back. The connector is configured with HTTP tools, SCM
 * OAuth clients, LLM providers, an npm registry, S3 organization sources and a CodeArtifact
 * repository, all aimed at a recording HTTP server, a local S3 server or a local CodeArtifact
 * server. All tests share the static state built once in start, which must finish with the gateway
 * connected. The Upstream keeps every request in arrival order and tests read the newest one for a
 * raw path through last. Its prefix rules and exact-path redirects decide which requests get 401
 * or 302.
 */
package io.moderne.connector.proxy;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moderne.connector.LocalServers;
import io.moderne.connector.RunningConnector;
import io.moderne.connector.codeartifact.CodeArtifactTokenProvider;
import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.httptools.ProxyRequestMeta;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

import stubs.CodeArtifactStandIn;
import stubs.GatewayStandIn;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * One connector, connected to the gateway stand-in, with one tool of each kind at local upstreams
 * that record what they receive; each test drives {@code /proxy} as the gateway does.
 */
class RsocketProxyControllerTest {
    /**
     * The test expects the first label of this name to yield domain "my-domain" and owner
     * "123456789012" in the single token mint. The tool is built on the upstream's port, so its
     * requests reach the recording server only when this name resolves to loopback.
     */
    static final String CODEARTIFACT_HOST = "my-domain-123456789012.d.codeartifact.us-east-1.amazonaws.com";

    /**
     * Because the field is static, one directory serves the whole class; it holds the S3 data, the
     * gateway's directory and the connector's work directory.
     */
    @TempDir
    static Path work;
    /**
     * Receives the traffic of every configured tool, since all tool URIs are built from its uri or
     * port.
     */
    static Upstream upstream;
    /**
     * A second server on its own port that no tool covers; it serves as a foreign origin for
     * redirects and as an address that has no tool.
     */
    static Upstream other;
    static LocalServers.Server s3;
    static CodeArtifactStandIn codeArtifact;
    static GatewayStandIn gateway;
    static RunningConnector connector;
    /**
     * Its private half is given to bitbucket-datacenter[0] as the OAuth 1.0a consumer key, and its
     * public half verifies the signatures that upstream receives.
     */
    static KeyPair consumerKeys;

    @BeforeAll
    static void start() throws Exception {
        // Upstreams and their rules must exist before the connector starts, because the LLM
        // start-up probes hit them during start-up.
        upstream = new Upstream();
        other = new Upstream();
        // Prefix rule that always fails, so any path under /basic/denied answers 401 and the
        // forwarding test has an error status to relay.
        upstream.on("/basic/denied", request -> false);
        // 401 unless the key arrives where each provider expects it, so the start-up probes pass only with the keys.
        upstream.on("/openai", ex -> "Bearer ok".equals(ex.header("Authorization")));
        upstream.on("/mistral", ex -> "Bearer mk".equals(ex.header("Authorization")));
        upstream.on("/anthropic", ex -> "ak".equals(ex.header("x-api-key")));
        // Accepts the key either as a header or inside the raw query; the LLM test then asserts
        // that the connector uses the query form.
        upstream.on("/gemini", ex -> "gk".equals(ex.header("x-goog-api-key")) || ex.uri().getRawQuery() != null && ex.uri().getRawQuery().contains("key=gk"));
        // Two buckets: proxy-bucket receives repos.csv below, and proxy-empty is left empty for
        // the bad-request case.
        s3 = LocalServers.s3rver(Files.createDirectories(work.resolve("s3")), "proxy-bucket", "proxy-empty");
        // Path-style addressing keeps the bucket in the path of the local URL, and the two
        // settings make the upload a plain single PUT without aws-chunked encoding or optional
        // checksums.
        try (S3Client client = S3Client.builder().endpointOverride(URI.create(s3.url())).forcePathStyle(true).region(Region.US_EAST_1)
                .serviceConfiguration(c -> c.chunkedEncodingEnabled(false))
                .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(LocalServers.S3RVER_KEY, LocalServers.S3RVER_KEY))).build()) {
            // The content "cloneUrl,branch\n" is 8 + 1 + 6 + 1 = 16 bytes, which the S3 test later
            // checks as the content length.
            client.putObject(b -> b.bucket("proxy-bucket").key("repos.csv"), RequestBody.fromString("cloneUrl,branch\n"));
        }
        codeArtifact = CodeArtifactStandIn.start();
        // These JVM-wide properties point the AWS SDK's CodeArtifact endpoint at the local server
        // and give it static credentials; stop clears them again.
        System.setProperty("aws.endpointUrlCodeartifact", codeArtifact.uri().toString());
        System.setProperty("aws.accessKeyId", "dummy");
        System.setProperty("aws.secretAccessKey", "dummy");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        consumerKeys = generator.generateKeyPair();
        // The gateway is given the same "secret" that the connector receives as its token.
        gateway = GatewayStandIn.start(0, "secret", work.resolve("gateway"), null);
        String u = upstream.uri();
        // Tool [4] sits under tool [0]'s path to test longest-prefix matching. Tool [3] uses the
        // CodeArtifact host name, so connectivity validation is skipped. bitbucket-datacenter[0]
        // uses OAuth 1.0a with the Base64 of the PKCS#8-encoded private key, and [1] uses a client
        // id and secret. s3[0] names an object, while s3[1] names only a bucket.
        connector = RunningConnector.start(work,
                "moderne.connector.token=secret",
                "moderne.connector.api-gateway-rsocket-uri=" + gateway.uri(),
                "moderne.connector.http-tool[0].uri=" + u + "/basic",
                "moderne.connector.http-tool[0].username=user",
                "moderne.connector.http-tool[0].password=pass",
                "moderne.connector.http-tool[1].uri=" + u + "/bearer",
                "moderne.connector.http-tool[1].bearer-token=tok",
                "moderne.connector.http-tool[2].uri=" + u + "/plain",
                "moderne.connector.http-tool[3].uri=http://" + CODEARTIFACT_HOST + ":" + upstream.port() + "/maven",
                "moderne.connector.http-tool[3].skip-validate-connectivity=true",
                "moderne.connector.http-tool[4].uri=" + u + "/basic/inner",
                "moderne.connector.http-tool[4].username=inner",
                "moderne.connector.http-tool[4].password=secret",
                "moderne.scm.github[0].uri=" + u + "/github",
                "moderne.scm.github[0].oauth.client-id=ghc",
                "moderne.scm.github[0].oauth.client-secret=ghs",
                "moderne.scm.gitlab[0].uri=" + u + "/gitlab",
                "moderne.scm.gitlab[0].oauth.client-id=glc",
                "moderne.scm.gitlab[0].oauth.client-secret=gls",
                "moderne.scm.bitbucket-cloud.uri=" + u + "/bbc",
                "moderne.scm.bitbucket-cloud.oauth.key=bck",
                "moderne.scm.bitbucket-cloud.oauth.secret=bcs",
                "moderne.scm.bitbucket-datacenter[0].uri=" + u + "/bbdc1",
                "moderne.scm.bitbucket-datacenter[0].oauth.consumer-key=consumer",
                "moderne.scm.bitbucket-datacenter[0].oauth.private-key="
                        + Base64.getEncoder().encodeToString(consumerKeys.getPrivate().getEncoded()),
                "moderne.scm.bitbucket-datacenter[1].uri=" + u + "/bbdc2",
                "moderne.scm.bitbucket-datacenter[1].oauth.client-id=bdc",
                "moderne.scm.bitbucket-datacenter[1].oauth.client-secret=bds",
                "moderne.scm.azure-devops[0].uri=" + u + "/azure",
                "moderne.scm.azure-devops[0].skip-validate-connectivity=true",
                "moderne.scm.azure-devops[0].oauth.tenant-id=tenant-a",
                "moderne.scm.azure-devops[0].oauth.client-id=aza",
                "moderne.scm.azure-devops[0].oauth.client-secret=azs",
                "moderne.recipe.marketplace.repositories.npm[0].uri=" + u + "/npm",
                "moderne.moddy.openai.uri=" + u + "/openai",
                "moderne.moddy.openai.api-key=ok",
                "moderne.moddy.anthropic.uri=" + u + "/anthropic",
                "moderne.moddy.anthropic.api-key=ak",
                "moderne.moddy.gemini.uri=" + u + "/gemini",
                "moderne.moddy.gemini.api-key=gk",
                "moderne.moddy.mistral.uri=" + u + "/mistral",
                "moderne.moddy.mistral.api-key=mk",
                "moderne.organization.sources.s3[0].uri=s3://proxy-bucket/repos.csv",
                "moderne.organization.sources.s3[0].endpoint-url=" + s3.url(),
                "moderne.organization.sources.s3[0].access-key=S3RVER",
                "moderne.organization.sources.s3[0].secret-key=S3RVER",
                "moderne.organization.sources.s3[0].encrypt=false",
                "moderne.organization.sources.s3[1].uri=s3://proxy-empty",
                "moderne.organization.sources.s3[1].endpoint-url=" + s3.url(),
                "moderne.organization.sources.s3[1].access-key=S3RVER",
                "moderne.organization.sources.s3[1].secret-key=S3RVER",
                "moderne.organization.sources.s3[1].encrypt=false");
        // Tests send through the gateway to this connector, so start fails unless the connection
        // is made within 30 seconds.
        assertThat(gateway.awaitConnected(Duration.ofSeconds(30))).isTrue();
    }

    @AfterAll
    static void stop() {
        // The connector closes first and the upstreams last. Null checks cover a start that failed
        // partway, and swallowed exceptions let every later resource still be closed.
        for (AutoCloseable closeable : new AutoCloseable[]{connector, gateway, codeArtifact, s3, upstream, other}) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (Exception ignored) {
                // keep closing the rest
            }
        }
        // Clearing these keeps the AWS settings from leaking into other test classes in the same
        // JVM.
        System.clearProperty("aws.endpointUrlCodeartifact");
        System.clearProperty("aws.accessKeyId");
        System.clearProperty("aws.secretAccessKey");
    }

    /**
     * Headers arrive as alternating name and value, so the array length must be even; with an odd
     * length the loop reads past the end. An empty body string sends zero bytes.
     */
    static GatewayStandIn.Reply proxy(HttpMethod method, String uri, String body, String... headers) {
        HttpHeaders h = new HttpHeaders();
        for (int i = 0; i < headers.length; i += 2) {
            h.add(headers[i], headers[i + 1]);
        }
        return gateway.proxy("/proxy", new ProxyRequestMeta(method, URI.create(uri), h), body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds the expected header, for example basic("user", "pass") gives "Basic dXNlcjpwYXNz".
     */
    static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void forwardsThroughBasicAndBearerToolsAndRelaysTheReply() {
        String u = upstream.uri();
        // Matches tool [0] only, because "/basic/items" does not start with tool [4]'s
        // "/basic/inner".
        GatewayStandIn.Reply get = proxy(HttpMethod.GET, u + "/basic/items?q=1", "");
        assertThat(get.status()).isEqualTo(HttpStatus.OK);
        assertThat(get.headers().getFirst("X-Upstream")).isEqualTo("seen /basic/items");
        Upstream.Received got = upstream.last("/basic/items");
        assertThat(got.method()).isEqualTo("GET");
        // The query string reaches the upstream unchanged.
        assertThat(got.uri().getQuery()).isEqualTo("q=1");
        assertThat(got.header("Authorization")).isEqualTo(basic("user", "pass"));
        // The tool with the longest matching path wins.
        proxy(HttpMethod.GET, u + "/basic/inner/items", "");
        assertThat(upstream.last("/basic/inner/items").header("Authorization")).isEqualTo(basic("inner", "secret"));

        // The caller's own bearer token is replaced by the tool's token "tok", as the assertion on
        // posted shows.
        GatewayStandIn.Reply post = proxy(HttpMethod.POST, u + "/bearer/items", "{\"a\":1}",
                "Content-Type", "application/json", "Authorization", "Bearer caller");
        Upstream.Received posted = upstream.last("/bearer/items");
        assertThat(posted.body()).isEqualTo("{\"a\":1}");
        assertThat(posted.header("Content-Type")).isEqualTo("application/json");
        assertThat(posted.header("Authorization")).isEqualTo("Bearer tok");
        // The upstream echoes the body with an "echo " prefix, which proves the reply body is
        // relayed.
        assertThat(new String(post.body(), StandardCharsets.UTF_8)).isEqualTo("echo {\"a\":1}");

        // An error status of the upstream is relayed with its headers and body, not turned into an error.
        GatewayStandIn.Reply denied = proxy(HttpMethod.POST, u + "/basic/denied", "x");
        assertThat(denied.status()).isEqualTo(HttpStatus.UNAUTHORIZED);
        // The upstream's own response header reaches the gateway reply even on a 401.
        assertThat(denied.headers().getFirst("X-Upstream")).isEqualTo("seen /basic/denied");
        assertThat(new String(denied.body(), StandardCharsets.UTF_8)).isEqualTo("echo x");
    }

    @Test
    void scmTokenRequestsGetTheOauthClientAndOtherRequestsPassThrough() throws Exception {
        String u = upstream.uri();
        // On the GitHub token endpoint the caller's Authorization is replaced with Basic auth
        // built from the client id and secret. The API call on the next line keeps the caller's
        // header.
        proxy(HttpMethod.POST, u + "/github/login/oauth/access_token", "code=1", "Authorization", "token caller");
        assertThat(upstream.last("/github/login/oauth/access_token").header("Authorization")).isEqualTo(basic("ghc", "ghs"));
        proxy(HttpMethod.GET, u + "/github/api/v3/user", "", "Authorization", "token caller");
        assertThat(upstream.last("/github/api/v3/user").header("Authorization")).isEqualTo("token caller");

        // The token request keeps Accept-Encoding, while the API request below arrives without it.
        proxy(HttpMethod.POST, u + "/gitlab/oauth/token", "code=1", "Accept-Encoding", "gzip");
        assertThat(upstream.last("/gitlab/oauth/token").header("Authorization")).isEqualTo(basic("glc", "gls"));
        assertThat(upstream.last("/gitlab/oauth/token").header("Accept-Encoding")).isEqualTo("gzip");
        proxy(HttpMethod.GET, u + "/gitlab/api/v4/user", "", "Accept-Encoding", "gzip", "Authorization", "Bearer caller");
        assertThat(upstream.last("/gitlab/api/v4/user").header("Accept-Encoding")).isNull();
        assertThat(upstream.last("/gitlab/api/v4/user").header("Authorization")).isEqualTo("Bearer caller");

        // Bitbucket Cloud follows the same pattern, using the OAuth key and secret as the Basic
        // credentials.
        proxy(HttpMethod.POST, u + "/bbc/site/oauth2/access_token", "grant_type=x");
        assertThat(upstream.last("/bbc/site/oauth2/access_token").header("Authorization")).isEqualTo(basic("bck", "bcs"));
        proxy(HttpMethod.GET, u + "/bbc/2.0/user", "", "Authorization", "Bearer caller");
        assertThat(upstream.last("/bbc/2.0/user").header("Authorization")).isEqualTo("Bearer caller");

        // bitbucket-datacenter[1] has a client id and secret, so its token endpoint gets Basic
        // auth, unlike [0], which signs requests.
        proxy(HttpMethod.POST, u + "/bbdc2/rest/oauth2/latest/token", "grant_type=x");
        assertThat(upstream.last("/bbdc2/rest/oauth2/latest/token").header("Authorization")).isEqualTo(basic("bdc", "bds"));
        proxy(HttpMethod.GET, u + "/bbdc2/rest/api/1.0/projects", "", "Authorization", "Bearer caller");
        assertThat(upstream.last("/bbdc2/rest/api/1.0/projects").header("Authorization")).isEqualTo("Bearer caller");

        // OAuth 1.0a: signed with the consumer's key over method, URL, query, form and the caller's oauth_token.
        proxy(HttpMethod.POST, u + "/bbdc1/rest/api/1.0/projects?limit=5", "name=a+b&path=%2Fx",
                "Content-Type", "application/x-www-form-urlencoded", "Authorization", "OAuth oauth_token=\"req-token\"");
        // Signing leaves the form body byte for byte as sent.
        Upstream.Received signed = upstream.last("/bbdc1/rest/api/1.0/projects");
        assertThat(signed.body()).isEqualTo("name=a+b&path=%2Fx");
        Map<String, String> oauth = verifiedOauthParameters(signed, consumerKeys.getPublic());
        assertThat(oauth).containsEntry("oauth_token", "req-token").containsEntry("oauth_consumer_key", "consumer")
                .containsEntry("oauth_signature_method", "RSA-SHA1");

        // Azure DevOps: the Microsoft login host cannot be reached from here, so the generated login tool's
        // client is one whose transport records the request; the rest runs as the connector runs it.
        List<ClientRequest> sent = new CopyOnWriteArrayList<>();
        ConnectorConfig config = connector.bean(ConnectorConfig.class);
        URI token = URI.create("https://login.microsoftonline.com/tenant-a/oauth2/v2.0/token");
        // Replaces the client the controller holds for whichever tool findTool returns for the
        // token URI. The new client is configured through ProxyController.configure, so the
        // connector's header handling still applies, but its transport records the request and
        // answers 200 with "{}".
        connector.bean(RsocketProxyController.class).getWebClients().put(config.findTool(token), ProxyController.configure(
                WebClient.builder().exchangeFunction(request -> {
                    sent.add(request);
                    return Mono.just(ClientResponse.create(HttpStatus.OK).body("{}").build());
                }), config, connector.bean(CodeArtifactTokenProvider.class), false, null, null, null, null));
        // A 200 here only shows the recording transport answered; the next two lines check the URL
        // and the injected Basic credentials.
        assertThat(proxy(HttpMethod.POST, token.toString(), "grant_type=x").status()).isEqualTo(HttpStatus.OK);
        assertThat(sent.getLast().url()).isEqualTo(token);
        assertThat(sent.getLast().headers().getFirst("Authorization")).isEqualTo(basic("aza", "azs"));
    }

    @Test
    void llmProvidersGetTheirKeyTheirWay() {
        // The connector started, so each provider's start-up probe passed with its key (the upstream answers 401 otherwise).
        String u = upstream.uri();
        // The caller's "Bearer wrong" is replaced with the configured key.
        assertThat(proxy(HttpMethod.POST, u + "/openai/chat/completions", "{}", "Authorization", "Bearer wrong").status()).isEqualTo(HttpStatus.OK);
        assertThat(upstream.last("/openai/chat/completions").header("Authorization")).isEqualTo("Bearer ok");
        assertThat(proxy(HttpMethod.POST, u + "/mistral/chat/completions", "{}").status()).isEqualTo(HttpStatus.OK);
        assertThat(upstream.last("/mistral/chat/completions").header("Authorization")).isEqualTo("Bearer mk");
        assertThat(proxy(HttpMethod.POST, u + "/anthropic/v1/messages", "{}", "x-api-key", "wrong").status()).isEqualTo(HttpStatus.OK);
        // containsExactly proves that the caller's "wrong" was replaced, not sent alongside a
        // second value.
        assertThat(upstream.last("/anthropic/v1/messages").headers().get("x-api-key")).containsExactly("ak");
        assertThat(proxy(HttpMethod.POST, u + "/gemini/models/m:generateContent?alt=sse", "{}").status()).isEqualTo(HttpStatus.OK);
        // The key is appended after the caller's query, so "alt=sse" becomes "alt=sse&key=gk".
        assertThat(upstream.last("/gemini/models/m:generateContent").uri().getRawQuery()).isEqualTo("alt=sse&key=gk");
    }

    @Test
    void takesTheToolsSchemeAndKeepsGitLabAndNpmEncoding() {
        // The upstream speaks only plain HTTP, so a 200 on an https URI shows the request went out
        // with the matched tool's http scheme.
        String https = "https://127.0.0.1:" + upstream.port();
        assertThat(proxy(HttpMethod.GET, https + "/plain/over-http", "").status()).isEqualTo(HttpStatus.OK);
        assertThat(upstream.last("/plain/over-http").method()).isEqualTo("GET");

        // The lookup uses the raw path, so if the connector decoded any %2F the orElseThrow in
        // last would fail the test.
        proxy(HttpMethod.GET, https + "/gitlab/api/v4/projects/group%2Frepo/files/a%2Fb?ref=x%2Fy", "");
        assertThat(upstream.last("/gitlab/api/v4/projects/group%2Frepo/files/a%2Fb").uri().getRawQuery()).isEqualTo("ref=x%2Fy");
        // An npm scoped package name keeps its encoded slash on the way to the registry.
        proxy(HttpMethod.GET, upstream.uri() + "/npm/@scope%2Fpkg", "");
        assertThat(upstream.last("/npm/@scope%2Fpkg").method()).isEqualTo("GET");
    }

    @Test
    void followsRedirectsWithinLimitsAndKeepsCredentialsToTheSameOrigin() {
        String u = upstream.uri();
        // Builds a chain in which /plain/hop/i redirects to /plain/hop/(i-1) for i from 1 to 17,
        // and /plain/hop/0 answers 200.
        for (int i = 1; i <= 17; i++) {
            upstream.redirects.put("/plain/hop/" + i, "/plain/hop/" + (i - 1));
        }
        GatewayStandIn.Reply sixteen = proxy(HttpMethod.GET, u + "/plain/hop/16", "");
        assertThat(sixteen.status()).isEqualTo(HttpStatus.OK);
        assertThat(upstream.last("/plain/hop/0").method()).isEqualTo("GET");
        assertThat(proxy(HttpMethod.GET, u + "/plain/hop/17", "").status()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);

        // The same-origin target keeps host and port, while the "away" target is on the other
        // server's port and so is a different origin.
        upstream.redirects.put("/plain/same", u + "/plain/landing");
        upstream.redirects.put("/plain/away", other.uri() + "/landing");
        proxy(HttpMethod.GET, u + "/plain/same", "", "Authorization", "Bearer caller", "Cookie", "c=1");
        assertThat(upstream.last("/plain/landing").header("Authorization")).isEqualTo("Bearer caller");
        assertThat(upstream.last("/plain/landing").header("Cookie")).isEqualTo("c=1");
        proxy(HttpMethod.GET, u + "/plain/away", "", "Authorization", "Bearer caller", "Cookie", "c=1", "X-Trace", "t");
        // Crossing origins drops Authorization and Cookie, but X-Trace still arrives.
        assertThat(other.last("/landing").header("Authorization")).isNull();
        assertThat(other.last("/landing").header("Cookie")).isNull();
        assertThat(other.last("/landing").header("X-Trace")).isEqualTo("t");

        // Not followed: a redirect into instance-metadata space, and one after a body went out.
        upstream.redirects.put("/plain/metadata", "http://169.254.169.254/latest/meta-data/");
        GatewayStandIn.Reply metadata = proxy(HttpMethod.GET, u + "/plain/metadata", "");
        // The redirect is not followed; the 302 and its Location are relayed to the caller as they
        // are.
        assertThat(metadata.status()).isEqualTo(HttpStatus.FOUND);
        assertThat(metadata.headers().getLocation()).hasToString("http://169.254.169.254/latest/meta-data/");
        // Because this POST carried a body, the same-origin redirect that GET followed above is
        // returned as a 302 here.
        assertThat(proxy(HttpMethod.POST, u + "/plain/same", "body").status()).isEqualTo(HttpStatus.FOUND);
    }

    @Test
    void uriOfNoToolEndsTheRequest() {
        // The other server's port matches no tool, so the gateway call throws; the message names
        // both the failure and the path.
        assertThatThrownBy(() -> proxy(HttpMethod.GET, "http://127.0.0.1:" + other.port() + "/landing", ""))
                .hasMessageContaining("No tool found").hasMessageContaining("/landing");
    }

    @Test
    void s3SourceObjectComesBackAsOctetStream() {
        GatewayStandIn.Reply object = proxy(HttpMethod.GET, "s3://proxy-bucket/repos.csv", "");
        assertThat(object.status()).isEqualTo(HttpStatus.OK);
        assertThat(object.headers().getContentType()).hasToString("application/octet-stream");
        // Sixteen bytes, matching the object uploaded in start.
        assertThat(object.headers().getContentLength()).isEqualTo(16);
        assertThat(new String(object.body(), StandardCharsets.UTF_8)).isEqualTo("cloneUrl,branch\n");
        // proxy-empty is configured as a bucket without a key, and asking it for a key yields 400.
        assertThat(proxy(HttpMethod.GET, "s3://proxy-empty/anything", "").status()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void codeArtifactToolGetsAMintedTokenReusedOnTheNextRequest() throws Exception {
        // The test runs only where the CodeArtifact host name resolves to loopback; an unknown
        // host counts as not loopback, and the test is skipped.
        boolean loopback;
        try {
            loopback = InetAddress.getByName(CODEARTIFACT_HOST).isLoopbackAddress();
        } catch (UnknownHostException e) {
            loopback = false;
        }
        assumeTrue(loopback, CODEARTIFACT_HOST + " does not resolve to loopback (needs a line in /etc/hosts)");
        String repository = "http://" + CODEARTIFACT_HOST + ":" + upstream.port() + "/maven";
        assertThat(proxy(HttpMethod.GET, repository + "/g/a/1/a-1.pom", "").status()).isEqualTo(HttpStatus.OK);
        // A second artifact fetched from the same repository tests token reuse.
        proxy(HttpMethod.GET, repository + "/g/a/1/a-1.jar", "");
        // Exactly one mint across both requests shows the second request reused the token from the
        // first.
        assertThat(codeArtifact.mints()).singleElement().satisfies(mint -> {
            assertThat(mint.domain()).isEqualTo("my-domain");
            assertThat(mint.domainOwner()).isEqualTo("123456789012");
        });
        String expected = CodeArtifactStandIn.basicHeader(codeArtifact.lastToken());
        assertThat(upstream.last("/maven/g/a/1/a-1.pom").header("Authorization")).isEqualTo(expected);
        assertThat(upstream.last("/maven/g/a/1/a-1.jar").header("Authorization")).isEqualTo(expected);
    }

    /**
     * Rebuilds the RFC 5849 signature base string from what the upstream received and verifies the
     * signature with the consumer's public key.
     */
    static Map<String, String> verifiedOauthParameters(Upstream.Received request, PublicKey key) throws Exception {
        Map<String, String> oauth = new LinkedHashMap<>();
        // Collects each name="value" pair of the Authorization header, including oauth_signature,
        // and percent-decodes the value; note that URLDecoder also turns "+" into a space.
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(request.header("Authorization"));
        while (m.find()) {
            oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        List<String> params = new ArrayList<>();
        // Every OAuth parameter except the signature is re-encoded into the parameter list.
        oauth.forEach((name, value) -> {
            if (!name.equals("oauth_signature")) {
                params.add(encode(name) + "=" + encode(value));
            }
        });
        // Query and form pairs are merged. For example, "limit=5&name=a+b&path=%2Fx" gives
        // limit=5, name=a%20b and path=%2Fx. Both the query and the body must be present and every
        // pair must contain "=", otherwise a "null" pair or an index error results.
        for (String pair : (request.uri().getRawQuery() + "&" + request.body()).split("&")) {
            String[] nv = pair.split("=", 2);
            params.add(encode(URLDecoder.decode(nv[0], StandardCharsets.UTF_8)) + "=" + encode(URLDecoder.decode(nv[1], StandardCharsets.UTF_8)));
        }
        // Sorts the encoded "name=value" strings in natural String order.
        params.sort(null);
        String base = request.method() + "&" + encode("http://127.0.0.1:" + upstream.port() + request.uri().getRawPath())
                + "&" + encode(String.join("&", params));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(key);
        verifier.update(base.getBytes(StandardCharsets.US_ASCII));
        // The base string is attached as the assertion description, so a failure shows exactly
        // what was verified.
        assertThat(verifier.verify(Base64.getDecoder().decode(oauth.get("oauth_signature")))).as(base).isTrue();
        return oauth;
    }

    static String encode(String value) {
        // Turns form encoding into RFC 3986 percent-encoding, so that "a b*~" becomes "a%20b%2A~"
        // instead of "a+b*%7E".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /** An HTTP server on 127.0.0.1 that records each request and answers 200 with the request body, or 401 where a rule fails. */
    static final class Upstream implements AutoCloseable {
        /**
         * Snapshot of one request; header returns the first value, or null when the header is
         * absent.
         */
        record Received(String method, URI uri, Headers headers, String body) {
            String header(String name) {
                return headers.getFirst(name);
            }
        }

        /**
         * The server's handler threads append while test threads read, hence the copy-on-write
         * list.
         */
        final List<Received> received = new CopyOnWriteArrayList<>();
        /**
         * Keyed by path prefix and filled only in start; calling on again with the same prefix
         * replaces its rule.
         */
        final Map<String, Predicate<Received>> rules = new LinkedHashMap<>();
        /**
         * Keyed by exact raw path and changed by tests while handlers read it, hence the
         * concurrent map.
         */
        final Map<String, String> redirects = new ConcurrentHashMap<>();
        final HttpServer server;

        Upstream() throws IOException {
            // Binds to an ephemeral loopback port, which port and uri then report.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // A single root context sends every path to handle.
            server.createContext("/", this::handle);
            server.start();
        }

        void on(String pathPrefix, Predicate<Received> rule) {
            rules.put(pathPrefix, rule);
        }

        int port() {
            return server.getAddress().getPort();
        }

        String uri() {
            return "http://127.0.0.1:" + port();
        }

        Received last(String rawPath) {
            // Searches newest first for an exact raw-path match and throws NoSuchElementException
            // when none was received.
            return received.reversed().stream().filter(r -> r.uri().getRawPath().equals(rawPath)).findFirst().orElseThrow();
        }

        private void handle(HttpExchange ex) throws IOException {
            try (ex) {
                // The request is recorded before any decision, so redirected and denied requests
                // are also visible to last.
                Received request = new Received(ex.getRequestMethod(), ex.getRequestURI(), ex.getRequestHeaders(),
                        new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                received.add(request);
                String path = request.uri().getRawPath();
                // Redirects are checked before rules, so a redirected path always gets a bodiless
                // 302.
                String location = redirects.get(path);
                if (location != null) {
                    ex.getResponseHeaders().add("Location", location);
                    ex.sendResponseHeaders(302, -1);
                    return;
                }
                // Every rule whose prefix starts the path must pass; with no matching rule
                // allMatch is true, so the answer is 200.
                boolean allowed = rules.entrySet().stream().filter(e -> path.startsWith(e.getKey()))
                        .allMatch(e -> e.getValue().test(request));
                byte[] body = ("echo " + request.body()).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("X-Upstream", "seen " + path);
                // HEAD gets length -1 and no body; every other method gets the echo body with its
                // exact length.
                ex.sendResponseHeaders(allowed ? 200 : 401, request.method().equals("HEAD") ? -1 : body.length);
                if (!request.method().equals("HEAD")) {
                    ex.getResponseBody().write(body);
                }
            }
        }

        @Override
        public void close() {
            // Stops at once, without waiting for exchanges still in progress.
            server.stop(0);
        }
    }
}
