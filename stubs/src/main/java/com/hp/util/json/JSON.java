// Stand-in for the controller SDK's JSON utility (the SDK is not available here); hands on to Jackson.
package com.hp.util.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.UncheckedIOException;
import java.util.List;

/**
 * JSON encoding through Jackson. Fields are read directly, so DTOs with fluent accessors encode too.
 */
public final class JSON {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private JSON() {
    }

    /**
     * Encodes the list as a JSON array of objects of the given type; pretty-printed when asked.
     */
    public static <T> String toJsonList(List<T> items, Class<T> type, boolean pretty) {
        ObjectWriter w = MAPPER.writerFor(MAPPER.getTypeFactory().constructCollectionType(List.class, type));
        try {
            return (pretty ? w.withDefaultPrettyPrinter() : w).writeValueAsString(items);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
