/*
 * Runs the two OAuth steps of twitter4j around a WebView: a background task gets a request token
 * and loads its authorization page, the WebViewClient catches the redirect to the callback URL,
 * and a second task trades the verifier for an access token. requestToken is set by the first task
 * and read by the second, which cannot start before the authorization page has loaded. Every
 * outcome ends the activity with a result.
 */
package com.quavilin.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavilin.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter OAuth in a web view. Returns RESULT_OK with the AccessToken in
 * com.quavilin.twitter_login.TOKEN, result 4 with com.quavilin.twitter_login.ERROR when Twitter
 * fails, and RESULT_CANCELED when the user leaves.
 */
public class TwitterLoginActivity extends QuavilinActivity {

    /**
     * Result code used by fail; callers tell it apart from RESULT_OK and RESULT_CANCELED.
     */
    public static final int RESULT_ERROR = 4;

    private Twitter twitter;
    private RequestToken requestToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_login_activity);

        twitter = new TwitterFactory().getInstance();
        // The consumer key and secret come from string resources.
        twitter.setOAuthConsumer(getString(R.string.tw_consumer_key), getString(R.string.tw_consumer_secret));

        final WebView webView = getView(R.id.twitter_web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the callback redirect is intercepted; returning false lets every other page
                // load in the WebView.
                if (url.startsWith(getString(R.string.tw_callback_url))) {
                    final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                    // A redirect with no oauth_verifier ends with RESULT_CANCELED rather than an
                    // error.
                    if (verifier == null) {
                        setResult(RESULT_CANCELED);
                        finish();
                    } else {
                        new AccessTokenTask().execute(verifier);
                    }
                    return true;
                }
                return false;
            }
        });
        new RequestTokenTask().execute();
    }

    private void fail(Exception e) {
        // String.valueOf turns a null message into the text "null", so the extra is never null.
        setResult(RESULT_ERROR, new Intent().putExtra("com.quavilin.twitter_login.ERROR", String.valueOf(e.getMessage())));
        finish();
    }

    private final class RequestTokenTask extends AsyncTask<Void, Void, Object> {
        @Override
        protected Object doInBackground(Void... params) {
            // doInBackground returns either the token or the caught exception as Object, and
            // onPostExecute, on the main thread, tells them apart with instanceof.
            try {
                return twitter.getOAuthRequestToken(getString(R.string.tw_callback_url));
            } catch (TwitterException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof RequestToken) {
                requestToken = (RequestToken) result;
                ((WebView) getView(R.id.twitter_web_view)).loadUrl(requestToken.getAuthorizationURL());
            } else {
                fail((Exception) result);
            }
        }
    }

    private final class AccessTokenTask extends AsyncTask<String, Void, Object> {
        @Override
        protected Object doInBackground(String... verifier) {
            try {
                return twitter.getOAuthAccessToken(requestToken, verifier[0]);
            } catch (TwitterException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof AccessToken) {
                setResult(RESULT_OK, new Intent().putExtra("com.quavilin.twitter_login.TOKEN", (AccessToken) result));
                finish();
            } else {
                fail((Exception) result);
            }
        }
    }
}
