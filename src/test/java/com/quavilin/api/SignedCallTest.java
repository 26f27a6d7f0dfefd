package com.quavilin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quavilin.migration.Result;
import com.quavilin.TestServer;
import com.quavilin.utils.UserUtil;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A SignedCall sent for a user who joined the stand-in server: the server does the call's work
 * when the sign was made with the user's token, and refuses it when it was not.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedCallTest {

    @Rule
    public final TestServer server = new TestServer();

    /** The user as the server holds it, logged in with the stored password as MainActivity does. */
    private static JSONObject login(JSONObject user) throws Exception {
        return QuavilinApi.call("user/login.json", "POST", QuavilinApi.toNameValueList(0,
                "username", user.getString("username"), "password", user.getString("password")), 0).getJSONObject("user");
    }

    /** user/update.json sent as EditProfileActivity sends it; returns what reaches safeOnPostExecute. */
    private static Result updateProfile(String bio) throws Exception {
        final Result[] delivered = new Result[1];
        final SignedCall call = new SignedCall("user/update.json", "POST") {
            @Override
            protected void safeOnPostExecute(Result result) {
                delivered[0] = result;
            }
        };
        call.executeInParallel("bio", bio, "location", "Lisbon", "sex", 1);
        call.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return delivered[0];
    }

    @Test
    public void signWithTheStoredTokenIsAccepted() throws Exception {
        final JSONObject joined = TestServer.join("ana");
        UserUtil.setUser(joined);

        final Result result = updateProfile("hello there & more");

        assertEquals(result.toString(), 0, result.optInt("code", -1));
        final JSONObject stored = login(joined);
        assertEquals("hello there & more", stored.getString("bio"));
        assertEquals("Lisbon", stored.getString("location"));
        assertEquals(1, stored.getInt("sex"));
    }

    @Test
    public void signWithAnAlteredTokenIsRefused() throws Exception {
        final JSONObject joined = TestServer.join("bea");
        UserUtil.setUser(new JSONObject(joined.toString()).put("token", "0123456789abcdef0123456789abcdef"));

        final Result result = updateProfile("forged");

        assertTrue(result.toString(), result.isError(98));
        final JSONObject stored = login(joined);
        assertTrue(stored.isNull("bio"));
        assertEquals(-1, stored.getInt("sex"));
    }
}
