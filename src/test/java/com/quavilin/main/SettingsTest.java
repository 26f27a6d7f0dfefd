/*
 * Checks that settings toggles are sent to the backend, and that a later app start writes the
 * server's values back into the default SharedPreferences. get issues a signed GET and blocks up
 * to ten seconds for its Result, which the test reads as JSON. preferences sets up the settings
 * activity and fetches the PreferenceFragment placed in android.R.id.content. The first test flips
 * two checkboxes and waits until the server reflects both. It then destroys the screen, deletes
 * the two stored keys and reruns the application's onCreate, so any restored values can only have
 * come from the server.
 */
package com.quavilin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.quavilin.Quavilin;
import com.quavilin.TestServer;
import com.quavilin.activities.SettingsActivity;
import com.quavilin.api.SignedCall;
import com.quavilin.migration.Result;
import com.quavilin.utils.UserUtil;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Settings: a toggle is sent to the server (share permissions, push subscription), and the next
 * app start seeds the settings from the server under the keys the settings screen reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final TestServer server = new TestServer();

    /**
     * The same blocking pattern as elsewhere: the empty callback is needed only to subclass, and
     * the Result comes from get.
     */
    private static Result get(String call) throws Exception {
        final SignedCall signed = new SignedCall(call, "GET") {
            @Override
            protected void safeOnPostExecute(Result result) {
            }
        };
        signed.executeInParallel();
        return signed.get(10, TimeUnit.SECONDS);
    }

    private static PreferenceFragment preferences(ActivityController<SettingsActivity> settings) {
        // setup() moves the controller through create, start and resume, so the fragment is
        // attached before it is looked up.
        return (PreferenceFragment) settings.setup().get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void togglesReachTheServerAndSeedTheNextStart() throws Exception {
        final JSONObject ana = TestServer.signIn("ana");
        // Giving the stored user a third-party id is what makes the sharing preferences appear;
        // the second test shows they are absent without it.
        UserUtil.setUser(ana.put("fb_uid", "1001"));
        final ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class);
        final PreferenceFragment preferences = preferences(settings);

        ((CheckBoxPreference) preferences.findPreference("pref_share_view")).setChecked(false);
        ((CheckBoxPreference) preferences.findPreference("pref_enable_notifications")).setChecked(false);
        // The condition queries the server afresh on each check. It passes only once both the
        // share permission and the push subscription list reflect the unchecked boxes.
        TestServer.idleUntil(() -> get("user/sharePermissions.json").getJSONObject("sharePermissions").getInt("tw_view") == 0
                && get("android/subscribed.json").getJSONArray("types").length() == 0);
        // The permission that was not touched must stay enabled on the server.
        assertEquals(1, get("user/sharePermissions.json").getJSONObject("sharePermissions").getInt("fb_upload"));

        // The screen is fully torn down before the keys are wiped, so only the app start below can
        // recreate them.
        settings.pause().stop().destroy();
        final SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the keys are gone before onCreate runs.
        stored.edit().remove("pref_share_view").remove("pref_enable_notifications").commit();
        ((Quavilin) RuntimeEnvironment.getApplication()).onCreate();
        TestServer.idleUntil(() -> stored.contains("pref_share_view") && stored.contains("pref_enable_notifications"));
        assertFalse(stored.getBoolean("pref_share_view", true));
        assertFalse(stored.getBoolean("pref_enable_notifications", true));
        // The upload permission that the server still holds as 1 is seeded as true.
        assertTrue(stored.getBoolean("pref_share_upload", false));
    }

    @Test
    public void sharingIsOfferedOnlyToFacebookAndTwitterUsers() throws Exception {
        TestServer.signIn("ana");
        // Signed in without a third-party id, the settings screen has no "sharing" group at all.
        assertNull(preferences(Robolectric.buildActivity(SettingsActivity.class)).findPreference("sharing"));
    }
}
