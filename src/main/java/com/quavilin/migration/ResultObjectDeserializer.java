/*
 * Jackson deserializer for Result. It reads the current value as a tree, checks that it is an
 * object, and rebuilds it from the tree's JSON text through Result's string constructor. One
 * shared instance serves every use.
 */
package com.quavilin.migration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import org.json.JSONException;

/**
 * Reads a JSON object into a Result: nested objects become JSONObject, arrays JSONArray and null
 * JSONObject.NULL.
 */
public final class ResultObjectDeserializer extends StdDeserializer<Result> {

    public static final ResultObjectDeserializer instance = new ResultObjectDeserializer();

    private ResultObjectDeserializer() {
        super(Result.class);
    }

    @Override
    public Result deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        final JsonNode tree = ctxt.readTree(p);
        // Arrays, scalars and a missing tree are rejected before any parsing.
        if (tree == null || !tree.isObject()) {
            throw JsonMappingException.from(p, "Expected a JSON object for Result");
        }
        try {
            return new Result(tree.toString());
        } catch (JSONException e) {
            // Wraps the parse failure so Jackson reports it with the parser's location.
            throw JsonMappingException.from(p, e.getMessage(), e);
        }
    }
}
