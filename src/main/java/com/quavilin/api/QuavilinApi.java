/*
 * Sends requests to the service API and turns the replies into typed objects. Callers build
 * NameValuePair lists with toNameValueList, ParamsBuilder or sign, then go through call or
 * callJSONUrl. POST parameters are sent as a form body by initPost, and other methods put them in
 * the query string. Both paths get Accept-Language and User-Agent headers from enrichRequest. Any
 * exception raised inside the request is caught and turned into an error Result by errorResponse,
 * and I/O errors are first retried up to retryCount times.
 */
package com.quavilin.api;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonParseException;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;
import com.quavilin.Quavilin;
import com.quavilin.entities.User;
import com.quavilin.migration.Result;
import com.quavilin.utils.EntitiesFactory;
import com.quavilin.utils.Log;
import com.quavilin.utils.UserUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public final class QuavilinApi {

    /**
     * For example, "updates/12" becomes the base URL followed by "updates/12". The system property
     * quavilin.api.url replaces the base.
     */
    public static String getUrl(String call) {
        return System.getProperty("quavilin.api.url", "https://api.service.example/v1/") + call;
    }

    /**
     * The body is written and its stream closed here, before the caller asks for the response
     * code.
     */
    private static HttpURLConnection initPost(String url, List<NameValuePair> params) throws IOException {
        final String urlParameters = URLEncodedUtils.format(params, "UTF-8");

        final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

        conn.setDoOutput(true);
        // URL-encoded output is ASCII, so the character count equals the byte count. Headers are
        // set before getOutputStream because request properties cannot change once the connection
        // is open.
        conn.setFixedLengthStreamingMode(urlParameters.length());
        enrichRequest(conn);

        final Closer closer = Closer.create();
        try {
            Writer streamWriter = closer.register(new BufferedWriter(new PrintWriter(conn.getOutputStream())));
            streamWriter.write(urlParameters);
        } finally {
            closer.close();
        }
        return conn;
    }

    /**
     * With a user whose lang is "de" and a default locale of "en", the header is "de,en;q=0.8".
     * With no user it is just "en;q=0.8".
     */
    private static HttpURLConnection enrichRequest(HttpURLConnection conn) {
        final User user = UserUtil.getUser();
        final StringBuilder langBuilder = new StringBuilder();
        if (user != null) {
            langBuilder.append(user.getLang()).append(",");
        }
        langBuilder.append(Locale.getDefault().getLanguage()).append(";q=0.8");
        conn.setRequestProperty("Accept-Language", langBuilder.toString());
        conn.setRequestProperty("User-Agent", Quavilin.getDeviceName());
        return conn;
    }

    /**
     * Passing Result.class means a failure comes back as a Result carrying an error code, not as
     * null.
     */
    public static Result call(String call, String method, List<NameValuePair> params, int retryCount) {
        return callJSONUrl(
                getUrl(call),
                method,
                params,
                Result.class,
                retryCount
        );
    }

    public static <T> T callJSONUrl(String url, String method, List<NameValuePair> params, Class<T> responseClass, int retryCount) {
        return callJSONUrl(url, method, params, responseClass, retryCount, 0);
    }

    /**
     * currentAttempt starts at 0 and increases only on IOException. With retryCount 2, up to three
     * requests are made (attempts 0, 1 and 2) before code 600 is returned.
     */
    private static <T> T callJSONUrl(
            String url,
            String method,
            List<NameValuePair> params,
            Class<T> responseClass,
            int retryCount,
            int currentAttempt
    ) {

        // the signature is masked so that tokens don't end up in the logs
        final StringBuilder paramsBuilder = new StringBuilder();
        for (NameValuePair nvp : params) {
            String value = "sign".equals(nvp.getName()) ? "***" : nvp.getValue();
            paramsBuilder.append(" -F '").append(nvp.getName()).append("=").append(value).append("'");
        }
        Crashlytics.log(android.util.Log.DEBUG, "QuavilinApi", method + " curl " + paramsBuilder.toString() + " " + url);

        HttpURLConnection conn = null;
        final Closer closer = Closer.create();
        try {
            // The method name is compared ignoring case. Any method other than POST, GET included,
            // sends the parameters in the URL.
            if (method.equalsIgnoreCase("POST")) {
                conn = initPost(url, params);
            } else {
                StringBuilder urlBuilder = new StringBuilder(url);
                if (params.size() > 0) {
                    // "updates/5" with uuid=abc becomes "updates/5?uuid=abc". A URL that already
                    // holds '?' gets "&uuid=abc" instead.
                    urlBuilder.append(url.contains("?") ? '&' : '?').append(URLEncodedUtils.format(params, "UTF-8"));
                }
                conn = enrichRequest((HttpURLConnection) new URL(urlBuilder.toString()).openConnection());
            }

            // Any status other than 200 counts as a failure, so 201 or 204 also ends up as an
            // ApiException carrying the body text and status.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // An error status (4xx, 5xx) has its body on the error stream; getInputStream throws.
                final InputStream body = conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream();
                throw new ApiException(CharStreams.toString(closer.register(new InputStreamReader(body))), conn.getResponseCode());
            }
            // A body that fails to parse as JSON is returned as code 100.
            return EntitiesFactory.result(conn.getInputStream(), responseClass);
        } catch (JsonParseException e) {
            Log.w("QuavilinApi", "Unable to parse json for uri " + url + " and parameters" + paramsBuilder, e);
            return errorResponse(responseClass, 100, "Something strange has happened");
        } catch (IOException e) {
            if (currentAttempt < retryCount) {
                int newAttempt = currentAttempt + 1;
                Log.d("QuavilinApi", "Unable to complete request due to connection error. Try " + newAttempt, e);
                return callJSONUrl(url, method, params, responseClass, retryCount, newAttempt);
            } else {
                Log.i("QuavilinApi", "Unable to complete request due to connection error", e);
            }
            // Once retries are used up, the final result carries code 600 and the exception
            // message.
            return errorResponse(responseClass, 600, e.getMessage());

        } catch (Throwable e) {
            Log.w("QuavilinApi", "Unable to complete request due to unknown error", e);
            return errorResponse(responseClass, 699, e.getMessage());
        } finally {
            // Each attempt disconnects its own connection. An attempt that fails and retries keeps
            // its connection until the retry returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Values are read in pairs starting at offset, and pairs with a null value are dropped. For
     * example, (0, "a", 1, "b", null) gives [a=1].
     */
    public static List<NameValuePair> toNameValueList(int offset, Object... objects) {
        List<NameValuePair> list = new ArrayList<NameValuePair>(objects.length / 2 + 1);
        for (int i = offset; i < objects.length; i += 2) {
            if (objects[i + 1] != null) {
                list.add(new BasicNameValuePair(String.valueOf(objects[i]), String.valueOf(objects[i + 1])));
            }
        }
        return list;
    }

    /**
     * Unlike the varargs form, a null value here is kept and sent as the string "null".
     */
    public static <K, V> List<NameValuePair> toNameValueList(Map<K, V> values) {
        List<NameValuePair> list = new ArrayList<NameValuePair>(values.size());
        for (Map.Entry<K, V> e : values.entrySet()) {
            list.add(new BasicNameValuePair(String.valueOf(e.getKey()), String.valueOf(e.getValue())));
        }
        return list;
    }

    /**
     * Adds uuid and sign to the given list itself and returns that same list. It throws
     * IllegalStateException when there is no current user.
     */
    public static List<NameValuePair> sign(List<NameValuePair> original) {
        final User user = UserUtil.getUser();
        if (user == null) {
            throw new IllegalStateException("User not found");
        }
        original.add(new BasicNameValuePair("uuid", user.getUuid()));
        original.add(new BasicNameValuePair("sign", user.getToken()));
        return original;

    }

    /**
     * Only Result can carry the error code and message. For any other response class the caller
     * gets null.
     */
    private static <T> T errorResponse(Class<T> responseClass, int code, String message) {
        if (responseClass.equals(Result.class)) {
            return (T) new Result(code, message);
        } else {
            return null;
        }
    }

    /**
     * list() returns the builder's own list, so add calls made after list() still change what the
     * caller holds.
     */
    public static final class ParamsBuilder {

        private List<NameValuePair> list = new ArrayList<NameValuePair>();

        public final ParamsBuilder add(String key, String value) {
            list.add(new BasicNameValuePair(key, value));
            return this;
        }

        public final ParamsBuilder add(String key, int value) {
            list.add(new BasicNameValuePair(key, String.valueOf(value)));
            return this;
        }

        public final ParamsBuilder addFlag(String key) {
            list.add(new BasicNameValuePair(key, "true"));
            return this;
        }

        public final List<NameValuePair> list() {
            return list;
        }
    }

}
