package io.moderne.connector.config;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * JSON mappers that write every {@link ConfigSecret} property as {@value #REDACTED} (a collection
 * as an array of that marker, one per element); null stays null. Dates and durations are written
 * as ISO-8601 strings.
 */
public final class ConfigSecretObjectMapper {
    public static final String REDACTED = "******";

    private ConfigSecretObjectMapper() {
    }

    /**
     * Redacts every secret: for showing the configuration to people.
     */
    public static ObjectMapper forLogging() {
        return create(false);
    }

    /**
     * Redacts every secret except those marked {@code retainForServices}: for what is sent to
     * the gateway.
     */
    public static ObjectMapper forTransmission() {
        return create(true);
    }

    private static ObjectMapper create(boolean retainForServices) {
        SimpleModule redaction = new SimpleModule("ConfigSecretRedaction");
        redaction.setSerializerModifier(new BeanSerializerModifier() {
            @Override
            public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc,
                                                             List<BeanPropertyWriter> beanProperties) {
                for (BeanPropertyWriter property : beanProperties) {
                    // Field and getter annotations of one property are merged, so a Lombok
                    // field's annotation is found here.
                    ConfigSecret secret = property.getAnnotation(ConfigSecret.class);
                    if (secret != null && !(retainForServices && secret.retainForServices())) {
                        property.assignSerializer(Redacted.INSTANCE);
                    }
                }
                return beanProperties;
            }
        });
        return new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .registerModule(redaction)
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(SerializationFeature.WRITE_DURATIONS_AS_TIMESTAMPS)
                // Configuration classes without any property yet are written as {}.
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    }

    private static final class Redacted extends StdSerializer<Object> {
        static final Redacted INSTANCE = new Redacted();

        private Redacted() {
            super(Object.class);
        }

        @Override
        public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            if (value instanceof Collection<?> values) {
                gen.writeStartArray();
                for (int i = 0; i < values.size(); i++) {
                    gen.writeString(REDACTED);
                }
                gen.writeEndArray();
            } else {
                gen.writeString(REDACTED);
            }
        }
    }
}
