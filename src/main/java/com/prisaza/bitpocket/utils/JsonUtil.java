/*
 * Holds the single Jackson mapper that the package shares and turns objects into JSON text.
 * Jackson's checked failure is rethrown as an unchecked IllegalArgumentException, so callers need
 * no try block.
 */
package com.prisaza.bitpocket.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {
    /**
     * Shared by NetworkTools: fields that the target class lacks are ignored.
     */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String serialize(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
