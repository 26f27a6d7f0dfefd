package com.quavilin.api;

import com.quavilin.migration.Result;
import com.quavilin.utils.Base64;
import com.quavilin.utils.UserUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * ApiTask that adds uuid and a sign parameter to each request when a sign is stored.
 */
public abstract class SignedCall extends ApiTask {

    private static Comparator<NameValuePair> NAME_VALUE_PAIR_COMPARATOR = new Comparator<NameValuePair>() {
        @Override
        public final int compare(NameValuePair pair1, NameValuePair pair2) {
            // Sorting ignores case; Collections.sort is stable, so equal names keep their order.
            return String.CASE_INSENSITIVE_ORDER.compare(pair1.getName(), pair2.getName());
        }
    };

    protected String url;
    private final int retries;
    private String method;
    private boolean isSigned = true;
    /** The user's sign and uuid when the call is made, so that a sign-out right after it (UserUtil.logout) leaves it signed. */
    private final String sign = UserUtil.getSign();
    private final String uuid = UserUtil.getUUID();

    protected SignedCall() {
        this.retries = 0;
    }

    protected SignedCall(String url, String method) {
        this(url, method, 0);
    }

    protected SignedCall(String url, String method, int retries) {
        this.url = url;
        this.method = method;
        this.retries = retries;
    }

    @Override
    protected final Result doInBackground(Object... args) {
        final List<NameValuePair> params;
        // Built without url and method, the task takes them from the first two execute arguments
        // and reads params from the rest.
        if (url == null && method == null) {
            url = (String) args[0];
            method = (String) args[1];
            params = getQuery(args, 2);
        } else {
            params = getQuery(args, 0);
        }
        if (isSigned) {
            if (sign != null && sign.length() > 0) {
                String signParam = sign;
                // a sign containing ':' is sent as is, otherwise the sorted params are signed with it
                if (!sign.contains(":")) {
                    // Sorting fixes the param order, so both sides hash the same string.
                    Collections.sort(params, NAME_VALUE_PAIR_COMPARATOR);
                    signParam = HmacSHA1(URLEncodedUtils.format(params, "UTF-8"), sign);
                }
                // Sign and uuid are added after hashing, so the HMAC covers neither.
                params.add(new BasicNameValuePair("sign", signParam));
                params.add(new BasicNameValuePair("uuid", uuid));
            }
        }
        return QuavilinApi.call(url, method, params, retries);
    }

    /**
     * Returns the trimmed Base64 HMAC-SHA1 of data under key, or "" when any step fails.
     */
    private static String HmacSHA1(String data, String key) {
        String result;
        try {
            // get an hmac_sha1 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(
                    key.getBytes("UTF-8"),
                    "HmacSHA1"
            );

            // get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            // compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));

            // base64-encode the hmac
            result = new String(Base64.encode(rawHmac)).trim();

        } catch (UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Turns signing off; it only has effect when called before the task runs.
     */
    public final void setUnsigned() {
        this.isSigned = false;
    }
}
