/*
 * Boots the Spring application and builds its shared infrastructure beans. main creates the temp
 * directory and installs a global Reactor hook for dropped errors, then starts Spring with one
 * default property. The bean methods combine the bound configuration-property classes into a
 * single ConnectorConfig, adding one HTTP tool for each distinct Azure DevOps OAuth tenant. They
 * also build the Maven cache, the schedulers, disk metrics, and one indexed Maven repository for
 * each configured Maven poll. connectorConfig and mavenRepositories both write back into the
 * configuration objects they receive, so later readers of those objects see the added tools and
 * the assigned local repository paths.
 */
package io.moderne.connector;

import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.awspring.cloud.autoconfigure.config.secretsmanager.SecretsManagerAutoConfiguration;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.system.DiskSpaceMetrics;
import io.moderne.connector.cbor.CBORMapperConfiguration;
import io.moderne.connector.codeartifact.CodeArtifactTokenProvider;
import io.moderne.connector.config.ConnectorAuthorizationConfig;
import io.moderne.connector.config.ConnectorChangelogConfig;
import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.config.ConnectorCustomIntegrationsConfig;
import io.moderne.connector.config.ConnectorModdyConfig;
import io.moderne.connector.config.ConnectorOnlyConfig;
import io.moderne.connector.config.ConnectorOrganizationConfig;
import io.moderne.connector.config.ConnectorProperties;
import io.moderne.connector.config.ConnectorPropertySourceAutoConfiguration;
import io.moderne.connector.config.ConnectorRecipeMarketplaceConfig;
import io.moderne.connector.config.ConnectorRecipeWorkerMavenConfig;
import io.moderne.connector.config.ConnectorScmConfig;
import io.moderne.connector.config.OrganizationProperties;
import io.moderne.connector.config.StorageProperties;
import io.moderne.connector.config.artifact.MavenPollConfiguration;
import io.moderne.connector.config.artifact.PomCacheConfiguration;
import io.moderne.connector.config.scm.AzureDevOpsConfiguration;
import io.moderne.connector.config.ui.ConnectorUiConfig;
import io.moderne.connector.httptools.GenericHttpToolConfiguration;
import io.moderne.connector.lst.maven.IndexedMavenRepository;
import io.moderne.connector.lst.streaming.StreamingArtifactPipeline;
import io.moderne.connector.maven.InMemoryMavenCache;
import io.moderne.connector.maven.MavenCache;
import io.moderne.connector.maven.NoOpMavenCache;
import io.moderne.connector.maven.RedisMavenCache;
import io.moderne.connector.recipe.RecipeConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.data.redis.autoconfigure.DataRedisAutoConfiguration;
import org.springframework.boot.info.BuildProperties;
import org.springframework.boot.webclient.WebClientCustomizer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.observability.micrometer.Micrometer;
import reactor.core.publisher.Hooks;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;
import reactor.util.retry.Retry;

/**
 * Redis auto-configuration is excluded, and the Redis-backed cache in mavenCache is built directly
 * from pom-cache settings rather than from an auto-configured connection. The other two excluded
 * auto-configurations are not applied at startup either.
 */
@Slf4j
@SpringBootApplication(scanBasePackages = "io.moderne.connector",
        exclude = {
                DataRedisAutoConfiguration.class,
                ConnectorPropertySourceAutoConfiguration.class,
                SecretsManagerAutoConfiguration.class})
@EnableConfigurationProperties({
        // Each listed class is bound from properties and registered as a bean, which is how
        // connectorConfig below receives them as parameters.
        ConnectorProperties.class,
        ConnectorOnlyConfig.class,
        ConnectorScmConfig.class,
        ConnectorRecipeMarketplaceConfig.class,
        ConnectorRecipeWorkerMavenConfig.class,
        OrganizationProperties.class,
        ConnectorOrganizationConfig.class,
        ConnectorAuthorizationConfig.class,
        ConnectorUiConfig.class,
        ConnectorChangelogConfig.class,
        ConnectorModdyConfig.class,
        ConnectorCustomIntegrationsConfig.class,
        StorageProperties.class
})
@Import({CBORMapperConfiguration.class})
@EnableScheduling
public class Application {
    // Optional because a BuildProperties bean exists only when build information is available;
    // when it is null, logVersion stays silent.
    @Autowired(required = false)
    BuildProperties buildProperties;

    // ContextRefreshedEvent can be published more than once, so the version line can appear once
    // per refresh.
    @EventListener
    public void logVersion(ContextRefreshedEvent event) {
        if (buildProperties != null && buildProperties.getVersion() != null) {
            log.info("Moderne connector version: {}", buildProperties.getVersion());
        }
    }

    public static void main(String[] args) {
        // The temp directory is created before Spring starts so that anything writing temporary
        // files finds it in place. createDirectories does nothing if the directory already exists,
        // and a failure aborts startup with an UncheckedIOException.
        String tmpDir = System.getProperty("java.io.tmpdir");
        if (tmpDir != null) {
            try {
                Files.createDirectories(Path.of(tmpDir));
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to create java.io.tmpdir=" + tmpDir, e);
            }
        }

        // Reactor sends errors here that it can no longer deliver downstream. A
        // CancellationException whose message contains "Disposed" is ignored, whether it is thrown
        // directly or is the immediate cause. Everything else, including cancellations with no
        // message, is logged at error level on a dedicated monitoring logger. Only one level of
        // cause is checked, so a matching cancellation wrapped twice is still logged.
        Hooks.onErrorDropped(t -> {
            CancellationException ce = null;
            if (t instanceof CancellationException) {
                ce = (CancellationException) t;
            } else {
                Throwable cause = t.getCause();
                if (cause instanceof CancellationException) {
                    ce = (CancellationException) cause;
                }
            }

            if (ce == null || ce.getMessage() == null || !ce.getMessage().contains("Disposed")) {
                LoggerFactory.getLogger("moderne-monitoring")
                        .error(t.getMessage(), t);
            }
        });

        SpringApplication application = new SpringApplication(Application.class);
        // Default properties have the lowest precedence, so this GraphQL schema-inspection setting
        // is only a fallback that any other property source can override.
        Map<String, Object> defaultProperties = new HashMap<>();
        defaultProperties.put("spring.graphql.schema.inspection.enabled", "false");
        
        application.setDefaultProperties(defaultProperties);
        application.run(args);
    }

    @Bean
    public WebClientCustomizer webClientCustomizer() {
        // Raises the in-memory codec buffer limit for every auto-configured WebClient builder to
        // 16 * 1024 * 1024 = 16,777,216 bytes, so response bodies up to 16 MiB can be decoded.
        return webClientBuilder ->
                webClientBuilder.codecs(configurer ->
                        configurer.defaultCodecs()
                                .maxInMemorySize(16 * 1024 * 1024));
    }

    @Bean
    Retry retry() {
        // Retries effectively without limit using exponential backoff. Delays start at 10 seconds
        // and double (10 s, 20 s, 40 s, 80 s), and every later delay is capped at 2 minutes.
        return Retry.backoff(Long.MAX_VALUE, Duration.ofSeconds(10))
                .maxBackoff(Duration.ofMinutes(2));
    }

    // Keeps the JVM alive while this context is open. The non-daemon thread blocks on the latch,
    // and the returned DisposableBean counts the latch down when the context destroys its beans,
    // which lets the thread finish. The thread name includes the context id and startup time so
    // that threads from different contexts get distinct names.
    @Bean
    public DisposableBean contextShutdownGate(ApplicationContext context) {
        CountDownLatch latch = new CountDownLatch(1);
        Thread await = new Thread(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                log.error("contextAwait interrupted", e);
            }
        }, "contextAwait-" + context.getId() + "-" + context.getStartupDate());
        // The thread must be non-daemon, because a daemon thread would not hold the JVM open.
        await.setDaemon(false);
        await.start();
        return latch::countDown;
    }

    @Bean
    JavaTimeModule javaTimeModule() {
        return new JavaTimeModule();
    }

    @Bean
    DiskSpaceMetrics rootDiskSpaceMetrics() {
        // Reports free and total space for the process working directory; Spring Boot binds
        // MeterBinder beans like this one to the meter registry.
        return new DiskSpaceMetrics(new File("."));
    }

    @Bean
    DiskSpaceMetrics permanentDiskSpaceMetrics(StorageProperties storage) {
        // A second disk gauge, for the permanent storage directory, which also holds the per-poll
        // Maven repositories assigned in mavenRepositories.
        return new DiskSpaceMetrics(storage.getPermanentDir().toFile());
    }

    // close is called when the context shuts down.
    @Bean(destroyMethod = "close")
    CodeArtifactTokenProvider codeArtifactTokenProvider() {
        return new CodeArtifactTokenProvider();
    }

    @Bean
    ConnectorConfig connectorConfig(ConnectorOnlyConfig connectorOnly,
                                    ConnectorScmConfig scm,
                                    ConnectorRecipeMarketplaceConfig recipeMarketplace,
                                    ConnectorRecipeWorkerMavenConfig recipeWorkerMaven,
                                    OrganizationProperties organization,
                                    ConnectorOrganizationConfig connectorOrganization,
                                    ConnectorAuthorizationConfig authorization,
                                    ConnectorUiConfig ui,
                                    ConnectorChangelogConfig changelog,
                                    ConnectorModdyConfig moddy,
                                    ConnectorCustomIntegrationsConfig customIntegrations) {
        // Starts from the tools configured under the connector settings, and appends login tools
        // after them so the configured tools keep their positions.
        List<GenericHttpToolConfiguration> httpTools = new ArrayList<>(connectorOnly.getHttpTool());
        Set<String> seenTenantIds = new HashSet<>();
        // Azure DevOps entries without OAuth or without a tenant ID add nothing. For the rest,
        // Set.add returns false for a tenant already seen, so each tenant yields exactly one login
        // tool, built from the first entry that names it. For example, entries with tenants A, B,
        // A produce tools for A (from the first entry) and for B.
        for (AzureDevOpsConfiguration az : scm.getAzureDevops()) {
            if (az.getOauth() == null || az.getOauth().getTenantId() == null) {
                continue;
            }
            if (seenTenantIds.add(az.getOauth().getTenantId())) {
                GenericHttpToolConfiguration loginTool = new GenericHttpToolConfiguration();
                // The tool's URI is the identity provider's login host with the tenant ID as its
                // path. It authenticates with the entry's OAuth client ID and secret, and reuses
                // the entry's proxy and connectivity-check flag.
                loginTool.setUri(URI.create("https://login.microsoftonline.com/" + az.getOauth().getTenantId()));
                loginTool.setUsername(az.getOauth().getClientId());
                loginTool.setPassword(az.getOauth().getClientSecret());
                loginTool.setProxy(az.getProxy());
                loginTool.setSkipValidateConnectivity(az.isSkipValidateConnectivity());
                httpTools.add(loginTool);
            }
        }
        // The combined list is written back into the ConnectorOnlyConfig bean itself, so every
        // other holder of that bean sees the login tools too, not only ConnectorConfig.
        connectorOnly.setHttpTool(httpTools);

        // The aggregate is built purely by reference: each section is the same bound bean injected
        // above.
        ConnectorConfig config = new ConnectorConfig();
        config.setConnector(connectorOnly);
        config.setScm(scm);
        config.setRecipeMarketplace(recipeMarketplace);
        config.setRecipeWorkerMaven(recipeWorkerMaven);
        config.setOrganization(organization);
        config.setConnectorOrganization(connectorOrganization);
        config.setAuthorization(authorization);
        config.setUi(ui);
        config.setChangelog(changelog);
        config.setModdy(moddy);
        config.setCustomIntegrations(customIntegrations);
        return config;
    }

    @Bean
    StreamingArtifactPipeline streamingArtifactPipeline() {
        return new StreamingArtifactPipeline();
    }

    @Bean
    TaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // Uses at least four threads, otherwise one per available processor: 2 processors give 4
        // threads, and 16 give 16.
        scheduler.setPoolSize(Math.max(4, Runtime.getRuntime().availableProcessors()));
        scheduler.setThreadNamePrefix("organization-sync-");
        // Shutdown does not wait for running organization-sync tasks to finish.
        scheduler.setWaitForTasksToCompleteOnShutdown(false);
        scheduler.initialize();
        return scheduler;
    }

    @Bean
    MavenCache mavenCache(ConnectorOnlyConfig connectorOnly) {
        RecipeConfiguration recipeConfig = connectorOnly.getRecipe();
        // If the recipe settings, the pom-cache settings or the cache type is missing, caching is
        // disabled with a no-op cache instead of failing startup.
        if (recipeConfig == null || recipeConfig.getPomCache() == null || recipeConfig.getPomCache().getType() == null) {
            return new NoOpMavenCache();
        }

        PomCacheConfiguration pomCacheConfig = recipeConfig.getPomCache();

        // Unset TTLs default to 60 minutes for POMs and 10 minutes for metadata.
        Duration pomTtl = pomCacheConfig.getPomTtl() != null ? pomCacheConfig.getPomTtl() : Duration.ofMinutes(60);
        Duration metadataTtl = pomCacheConfig.getMetadataTtl() != null ? pomCacheConfig.getMetadataTtl() : Duration.ofMinutes(10);

        return switch (pomCacheConfig.getType()) {
            case IN_MEMORY -> new InMemoryMavenCache(pomTtl, metadataTtl);
            // Any Throwable while constructing the Redis cache is logged and replaced by the no-op
            // cache, so startup continues without caching.
            case REDIS -> {
                try {
                    yield new RedisMavenCache(pomCacheConfig.getRedis(), pomTtl, metadataTtl);
                } catch (Throwable t) {
                    log.error("Failed to initialize RedisMavenCache. Falling back to no cache", t);
                    yield new NoOpMavenCache();
                }
            }
        };
    }

    // dispose is called when the context closes.
    @Bean(destroyMethod = "dispose")
    public Scheduler lstOperationScheduler(ConnectorOrganizationConfig organizationConfig,
                                           MeterRegistry meterRegistry) {
        // Download parallelism caps the thread count, and the queued-task cap is 100,000, beyond
        // which submissions are rejected. The Micrometer wrapper records task timings under the
        // metric prefix given here.
        int parallelism = organizationConfig.getDownloadParallelism();
        Scheduler lstOps = Schedulers.newBoundedElastic(parallelism, 100_000, "lst-ops");
        return Micrometer.timedScheduler(lstOps, meterRegistry, "moderne.connector.lst.ops");
    }

    @Bean
    public List<IndexedMavenRepository> mavenRepositories(ConnectorConfig connectorConfig,
                                                          StorageProperties storage,
                                                          WebClient.Builder  webClientBuilder) {
        // The directory index counts every poll, including polls with an explicit local
        // repository, so the zero-based Nth poll maps to maven/N under permanent storage. For
        // example, polls [explicit, default, default] give the two defaults maven/1 and maven/2.
        // Reordering the polls therefore changes which directory each one uses.
        List<IndexedMavenRepository> mavenRepos = new ArrayList<>();
        int idx = 0;
        for (MavenPollConfiguration maven : connectorConfig.getOrganization().getSources().allMavenPolls()) {
            if (!maven.hasExplicitLocalRepository()) {
                // The generated path is stored on the poll configuration itself before the
                // repository is built from it.
                maven.setLocalRepository(
                        storage.getPermanentDir().resolve("maven").resolve(Integer.toString(idx)).toString());
            }
            mavenRepos.add(new IndexedMavenRepository(maven, webClientBuilder));
            idx++;
        }
        return mavenRepos;
    }
}
