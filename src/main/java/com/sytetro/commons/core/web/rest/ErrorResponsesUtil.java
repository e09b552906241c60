package com.sytetro.commons.core.web.rest;

import java.io.IOException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ErrorResponsesUtil {

    private ErrorResponsesUtil() {
    }

    /**
     * Gives the message of a Studio error body, {"message": "..."}, or the body itself when it has none.
     */
    public static String getErrorMessage(String body) {
        try {
            JsonNode message = new ObjectMapper().readTree(body).path("message");
            return message.isTextual() ? message.asText() : body;
        } catch (IOException e) {
            return body;
        }
    }
}
