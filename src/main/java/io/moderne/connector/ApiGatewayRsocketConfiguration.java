/*
 * Spring configuration that supplies the RSocket codecs, metric common tags and an actuator info
 * entry, and creates the ApiGatewayRsocketClient. The strategies bean is passed into the client,
 * where it drives encoding and decoding for the handlers that serve gateway requests. The client
 * bean exists only when both the token and the gateway URI properties are set. Without them,
 * nothing in this file opens a connection. Both the tags and the info entry take the connector's
 * nickname and fall back to the literal "connector" when no nickname is set.
 */
package io.moderne.connector;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.config.MeterFilter;
import io.moderne.connector.config.ConfigSecretObjectMapper;
import io.moderne.connector.config.ConnectorAuthorizationConfig;
import io.moderne.connector.config.ConnectorChangelogConfig;
import io.moderne.connector.config.ConnectorCustomIntegrationsConfig;
import io.moderne.connector.config.ConnectorModdyConfig;
import io.moderne.connector.config.ConnectorOnlyConfig;
import io.moderne.connector.config.ConnectorOrganizationConfig;
import io.moderne.connector.config.ConnectorRecipeMarketplaceConfig;
import io.moderne.connector.config.ConnectorRecipeWorkerMavenConfig;
import io.moderne.connector.config.ConnectorScmConfig;
import io.moderne.connector.config.OrganizationProperties;
import io.moderne.connector.config.ui.ConnectorUiConfig;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.info.InfoContributor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.codec.cbor.Jackson2CborDecoder;
import org.springframework.http.codec.cbor.Jackson2CborEncoder;
import org.springframework.http.codec.json.Jackson2JsonDecoder;
import org.springframework.http.codec.json.Jackson2JsonEncoder;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.messaging.rsocket.RSocketStrategies;

@Configuration
public class ApiGatewayRsocketConfiguration {

    /**
     * JSON and CBOR codecs for messages exchanged over rsocket.
     */
    @Bean
    RSocketStrategies rSocketStrategies(CBORMapper connectorCborMapper) {
        // Used only for decoding incoming JSON; JavaTimeModule lets it read java.time values.
        ObjectMapper jsonMapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // mutate() exposes the default strategies' codec lists, so the codecs below are added to
        // those already present.
        return RSocketStrategies.create().mutate()
                .encoders(encoders -> {
                    // JSON is encoded with the transmission mapper of ConfigSecretObjectMapper,
                    // CBOR with the connector's CBOR mapper.
                    encoders.add(new Jackson2JsonEncoder(ConfigSecretObjectMapper.forTransmission()));
                    // CBOR uses the injected mapper in both directions, while JSON uses a
                    // different mapper for each direction.
                    encoders.add(new Jackson2CborEncoder(connectorCborMapper));
                })
                .decoders(decoders -> {
                    // Inbound JSON is read with the local jsonMapper, not with the mapper used to
                    // write outbound JSON.
                    decoders.add(new Jackson2JsonDecoder(jsonMapper));
                    decoders.add(new Jackson2CborDecoder(connectorCborMapper));
                })
                .build();
    }

    /**
     * Common tags identifying this connector on all metrics.
     */
    @Bean
    MeterFilter connectorTags(ConnectorOnlyConfig connectorOnly) {
        // Example: nickname east-1 gives instance.display.name=east-1; with no nickname it becomes
        // "connector".
        String nickname = connectorOnly.getNickname() != null ? connectorOnly.getNickname() : "connector";
        // Tags.of takes keys and values alternately, so the arguments must stay in pairs. Seven
        // tags are added to every meter, and all of them except the display name are fixed to
        // "connector".
        return MeterFilter.commonTags(Tags.of(
                "application", "connector",
                "instance.display.name", nickname,
                "account", "connector",
                "cluster", "connector",
                "stack", "connector",
                "detail", "connector",
                "server.group", "connector"));
    }

    @Bean
    InfoContributor connectorInfo(ConnectorOnlyConfig connectorOnly) {
        // Map.of rejects null values, which is why the nickname falls back to "connector" here, as
        // it does in connectorTags.
        return builder -> builder.withDetail("connector", Map.of(
                "nickname", connectorOnly.getNickname() != null ? connectorOnly.getNickname() : "connector"
        ));
    }

    /**
     * Establishes a rsocket connection to the Moderne API gateway, exposing control operations over rsocket.
     */
    @Bean
    @ConditionalOnProperty({"moderne.connector.token", "moderne.connector.api-gateway-rsocket-uri"})
    ApiGatewayRsocketClient apiGatewayRsocketClient(
            ConnectorOnlyConfig connectorOnly,
            ConnectorScmConfig scmConfig,
            ConnectorRecipeMarketplaceConfig recipeMarketplaceConfig,
            ConnectorRecipeWorkerMavenConfig recipeWorkerMavenConfig,
            ConnectorOrganizationConfig connectorOrganizationConfig,
            OrganizationProperties organizationProperties,
            ConnectorCustomIntegrationsConfig customIntegrationsConfig,
            ConnectorAuthorizationConfig authorizationConfig,
            ConnectorUiConfig uiConfig,
            ConnectorModdyConfig moddyConfig,
            ConnectorChangelogConfig changelogConfig,
            @Autowired(required = false) @Nullable BuildProperties buildProperties,
            RSocketRequester.Builder rsocketRequesterBuilder,
            RSocketStrategies strategies,
            List<ConnectorController> connectorControllers
    ) {
        // With no name prefix or havingValue, the condition passes when both properties are
        // present and neither equals false. Otherwise no client bean exists and no connection is
        // attempted. buildProperties arrives as null when no such bean exists. Every
        // ConnectorController bean is collected into connectorControllers.
        return new ApiGatewayRsocketClient(
                connectorOnly,
                scmConfig,
                recipeMarketplaceConfig,
                recipeWorkerMavenConfig,
                connectorOrganizationConfig,
                organizationProperties,
                customIntegrationsConfig,
                authorizationConfig,
                uiConfig,
                moddyConfig,
                changelogConfig,
                buildProperties,
                rsocketRequesterBuilder,
                strategies,
                connectorControllers
        );
    }
}
