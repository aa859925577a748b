/*
 * Builds a single Spring bean: a CBOR mapper with java.time support and a module that maps three
 * Spring HTTP types to and from simple values. Each type gets a serializer and a deserializer,
 * both built from a converter, so a value this mapper writes can be read back as the same type.
 * Incoming objects may carry properties the target class lacks, because unknown properties are
 * ignored instead of failing the read.
 */
package io.moderne.connector.cbor;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.deser.std.StdDelegatingDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdDelegatingSerializer;
import com.fasterxml.jackson.databind.util.StdConverter;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    /**
     * The bean is registered under the method name, connectorCborMapper.
     */
    @Bean
    public CBORMapper connectorCborMapper() {
        // StdDelegatingSerializer and StdDelegatingDeserializer run the converter first and then
        // let Jackson handle the simple value, such as a map, string or integer.
        SimpleModule http = new SimpleModule("connector-http")
                .addSerializer(HttpHeaders.class, new StdDelegatingSerializer(
                        new StdConverter<HttpHeaders, Map<String, List<String>>>() {
                            @Override
                            public Map<String, List<String>> convert(HttpHeaders headers) {
                                // The header multimap is copied into a LinkedHashMap so Jackson
                                // writes an ordinary map and keeps the headers' iteration order.
                                return new LinkedHashMap<>(headers.asMultiValueMap());
                            }
                        }))
                .addDeserializer(HttpHeaders.class, new StdDelegatingDeserializer<>(
                        new StdConverter<Map<String, List<String>>, HttpHeaders>() {
                            @Override
                            public HttpHeaders convert(Map<String, List<String>> values) {
                                HttpHeaders headers = new HttpHeaders();
                                // addAll appends each list under its header name. HttpHeaders
                                // matches names case-insensitively, so two keys that differ only
                                // in case become one header holding both lists.
                                values.forEach(headers::addAll);
                                return headers;
                            }
                        }))
                .addSerializer(HttpMethod.class, new StdDelegatingSerializer(
                        new StdConverter<HttpMethod, String>() {
                            @Override
                            public String convert(HttpMethod method) {
                                // The method token, such as GET, is what goes on the wire.
                                return method.name();
                            }
                        }))
                .addDeserializer(HttpMethod.class, new StdDelegatingDeserializer<>(
                        new StdConverter<String, HttpMethod>() {
                            @Override
                            public HttpMethod convert(String name) {
                                // This turns the token back into the method, so GET reads back as
                                // the GET method.
                                return HttpMethod.valueOf(name);
                            }
                        }))
                .addSerializer(HttpStatus.class, new StdDelegatingSerializer(
                        new StdConverter<HttpStatus, Integer>() {
                            @Override
                            public Integer convert(HttpStatus status) {
                                // A status is written as its number, for example NOT_FOUND as 404.
                                return status.value();
                            }
                        }))
                .addDeserializer(HttpStatus.class, new StdDelegatingDeserializer<>(
                        new StdConverter<Integer, HttpStatus>() {
                            @Override
                            public HttpStatus convert(Integer code) {
                                // HttpStatus.valueOf(404) gives NOT_FOUND, but a code with no
                                // HttpStatus constant, such as 599, throws
                                // IllegalArgumentException and fails the read.
                                return HttpStatus.valueOf(code);
                            }
                        }));
        // JavaTimeModule lets java.time values be written and read.
        return CBORMapper.builder()
                .addModule(new JavaTimeModule())
                .addModule(http)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .build();
    }
}
