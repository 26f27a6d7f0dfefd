// Part of the stand-in API server (see StubServer): one call's path, params and raw text.
package com.quavilin.stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Request {

    public final String method;
    /** The call below /v1/, e.g. "user/join.json". */
    public final String path;
    public final Headers headers;
    public final byte[] body;
    /** Raw, still-encoded query and form body ("" when absent; a multipart or video body is not read as a form). */
    final String rawQuery;
    final String rawForm;
    /** Query params, then form params, each name with its values in the order sent. */
    private final Map<String, List<String>> params = new LinkedHashMap<>();
    /** The caller, set once a signed call's sign has been checked. */
    public Accounts.User user;

    Request(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getPath().substring("/v1/".length());
        headers = exchange.getRequestHeaders();
        body = exchange.getRequestBody().readAllBytes();
        final String query = exchange.getRequestURI().getRawQuery();
        final String type = headers.getFirst("Content-Type");
        rawQuery = query == null ? "" : query;
        rawForm = type != null && (type.startsWith("multipart/") || type.startsWith("video/")) ? "" : new String(body, StandardCharsets.ISO_8859_1);
        parse(rawQuery);
        parse(rawForm);
    }

    private void parse(String form) {
        for (String pair : form.split("&")) {
            if (!pair.isEmpty()) {
                final int eq = pair.indexOf('=');
                add(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    void add(String name, String value) {
        params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    public List<String> all(String name) {
        return params.getOrDefault(name, Collections.emptyList());
    }

    public boolean has(String name) {
        return params.containsKey(name);
    }

    /** The first value, or null. */
    public String first(String name) {
        final List<String> values = all(name);
        return values.isEmpty() ? null : values.get(0);
    }

    /** The last value, or null; a signed call's own uuid comes last. */
    public String last(String name) {
        final List<String> values = all(name);
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    /** The first value, refused with code 101 when absent or empty. */
    public String required(String name) {
        final String value = first(name);
        if (value == null || value.isEmpty()) {
            throw new StubServer.Refusal(101, "Missing " + name);
        }
        return value;
    }

    public int integer(String name) {
        try {
            return Integer.parseInt(required(name).trim());
        } catch (NumberFormatException e) {
            throw new StubServer.Refusal(101, "Not a number: " + name);
        }
    }

    /** The first file of a multipart body (its bytes and Content-Type), or null. */
    Store.StoredFile filePart() {
        final String type = headers.getFirst("Content-Type");
        final int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        final String delimiter = "--" + type.substring(at + "boundary=".length()).replace("\"", "").trim();
        final String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int part = text.indexOf(delimiter); part >= 0; part = text.indexOf(delimiter, part + 1)) {
            final int content = text.indexOf("\r\n\r\n", part);
            final int end = text.indexOf("\r\n" + delimiter, part + 1);
            if (content < 0 || end < content) {
                return null;
            }
            final String partHeaders = text.substring(part, content);
            if (partHeaders.contains("filename=")) {
                final int typeAt = partHeaders.toLowerCase().indexOf("content-type:");
                final String fileType = typeAt < 0 ? "application/octet-stream" : partHeaders.substring(typeAt + 13).split("\r\n")[0].trim();
                return new Store.StoredFile(fileType, Arrays.copyOfRange(body, content + 4, end));
            }
        }
        return null;
    }

    /** The raw text that was signed: the form (or else the query) up to its last sign param; null when unsigned. */
    String signedData() {
        for (String raw : new String[] {rawForm, rawQuery}) {
            final int at = raw.lastIndexOf("&sign=");
            if (at >= 0) {
                return raw.substring(0, at);
            }
            if (raw.startsWith("sign=")) {
                return "";
            }
        }
        return null;
    }

    /** The first language the caller accepts, "en" when none. */
    String language() {
        final String accept = headers.getFirst("Accept-Language");
        final String lang = accept == null ? "" : accept.split(",")[0].split(";")[0].trim();
        return lang.isEmpty() ? "en" : lang;
    }
}
