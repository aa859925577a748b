package io.moderne.connector.cbor;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * The CBOR mapper used on the RSocket channel and for the proxy envelopes
 * ({@code ProxyRequestMeta}, {@code ProxyResponseMeta}).
 *
 * <p>Spring types are written in a plain shape: {@link HttpHeaders} as a map of header name to a
 * list of values, {@link HttpMethod} as its name and {@link HttpStatus} as its numeric code.
 */
@Configuration
public class CBORMapperConfiguration {

    @Bean
    public CBORMapper connectorCborMapper() {
        return CBORMapper.builder()
                .addModule(new JavaTimeModule())
                .addModule(httpModule())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .build();
    }

    static SimpleModule httpModule() {
        SimpleModule module = new SimpleModule("connector-http");
        module.addSerializer(HttpHeaders.class, new HttpHeadersSerializer());
        module.addDeserializer(HttpHeaders.class, new HttpHeadersDeserializer());
        module.addSerializer(HttpMethod.class, new HttpMethodSerializer());
        module.addDeserializer(HttpMethod.class, new HttpMethodDeserializer());
        module.addSerializer(HttpStatus.class, new HttpStatusSerializer());
        module.addDeserializer(HttpStatus.class, new HttpStatusDeserializer());
        return module;
    }

    static class HttpHeadersSerializer extends JsonSerializer<HttpHeaders> {
        @Override
        public void serialize(HttpHeaders headers, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeStartObject();
            for (String name : headers.headerNames()) {
                gen.writeArrayFieldStart(name);
                for (String value : headers.getOrEmpty(name)) {
                    gen.writeString(value);
                }
                gen.writeEndArray();
            }
            gen.writeEndObject();
        }

        @Override
        public Class<HttpHeaders> handledType() {
            return HttpHeaders.class;
        }
    }

    /**
     * Reads a map of header name to a list of values. A single string value is accepted as a
     * one-element list, and null values are skipped.
     */
    static class HttpHeadersDeserializer extends JsonDeserializer<HttpHeaders> {
        @Override
        public HttpHeaders deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonToken token = p.currentToken();
            if (token == JsonToken.START_OBJECT) {
                token = p.nextToken();
            }
            HttpHeaders headers = new HttpHeaders();
            for (; token == JsonToken.FIELD_NAME; token = p.nextToken()) {
                String name = p.currentName();
                JsonToken valueToken = p.nextToken();
                if (valueToken == JsonToken.START_ARRAY) {
                    List<String> values = new ArrayList<>();
                    for (JsonToken t = p.nextToken(); t != JsonToken.END_ARRAY; t = p.nextToken()) {
                        if (t != JsonToken.VALUE_NULL) {
                            values.add(p.getValueAsString());
                        }
                    }
                    headers.addAll(name, values);
                } else if (valueToken != JsonToken.VALUE_NULL) {
                    if (valueToken.isStructStart()) {
                        return (HttpHeaders) ctxt.handleUnexpectedToken(HttpHeaders.class, p);
                    }
                    headers.add(name, p.getValueAsString());
                }
            }
            if (token != JsonToken.END_OBJECT) {
                return (HttpHeaders) ctxt.handleUnexpectedToken(HttpHeaders.class, p);
            }
            return headers;
        }

        @Override
        public Class<?> handledType() {
            return HttpHeaders.class;
        }
    }

    static class HttpMethodSerializer extends JsonSerializer<HttpMethod> {
        @Override
        public void serialize(HttpMethod method, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeString(method.name());
        }

        @Override
        public Class<HttpMethod> handledType() {
            return HttpMethod.class;
        }
    }

    static class HttpMethodDeserializer extends JsonDeserializer<HttpMethod> {
        @Override
        public HttpMethod deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            if (p.currentToken() != JsonToken.VALUE_STRING) {
                return (HttpMethod) ctxt.handleUnexpectedToken(HttpMethod.class, p);
            }
            String name = p.getText().trim();
            if (name.isEmpty()) {
                return (HttpMethod) ctxt.handleWeirdStringValue(HttpMethod.class, name, "empty HTTP method");
            }
            return HttpMethod.valueOf(name);
        }

        @Override
        public Class<?> handledType() {
            return HttpMethod.class;
        }
    }

    static class HttpStatusSerializer extends JsonSerializer<HttpStatus> {
        @Override
        public void serialize(HttpStatus status, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeNumber(status.value());
        }

        @Override
        public Class<HttpStatus> handledType() {
            return HttpStatus.class;
        }
    }

    /**
     * Reads the numeric code; a string holding a code or a constant name is accepted as well.
     */
    static class HttpStatusDeserializer extends JsonDeserializer<HttpStatus> {
        @Override
        public HttpStatus deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonToken token = p.currentToken();
            if (token == JsonToken.VALUE_NUMBER_INT) {
                int code = p.getIntValue();
                HttpStatus status = HttpStatus.resolve(code);
                return status != null ? status :
                        (HttpStatus) ctxt.handleWeirdNumberValue(HttpStatus.class, code, "unknown HTTP status code");
            }
            if (token == JsonToken.VALUE_STRING) {
                String text = p.getText().trim();
                try {
                    HttpStatus status = HttpStatus.resolve(Integer.parseInt(text));
                    if (status != null) {
                        return status;
                    }
                } catch (NumberFormatException e) {
                    for (HttpStatus status : HttpStatus.values()) {
                        if (status.name().equalsIgnoreCase(text)) {
                            return status;
                        }
                    }
                }
                return (HttpStatus) ctxt.handleWeirdStringValue(HttpStatus.class, text, "unknown HTTP status");
            }
            return (HttpStatus) ctxt.handleUnexpectedToken(HttpStatus.class, p);
        }

        @Override
        public Class<?> handledType() {
            return HttpStatus.class;
        }
    }
}
