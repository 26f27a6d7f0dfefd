/*
 * Drives two invitation flows end to end under Robolectric against StubServer, both signed in as
 * "alice" so her name can be checked as the sender. The e-mail test seeds the contacts provider
 * with three rows and checks boxes in ContactsPickerActivity. It then reads the confirmation
 * page's template, hands the confirm screen's result back to the picker by hand, and checks the
 * stored invitations. The Facebook test plants a cached SDK token so no login is needed, opens the
 * request dialog, and completes it by giving the dialog's WebViewClient a redirect address.
 */
package com.quavilin.profile;

import static com.quavilin.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.facebook.AccessTokenSource;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.ChooseContactTypeActivity;
import com.quavilin.activities.ContactsPickerActivity;
import com.quavilin.activities.ContactsPickerConfirmActivity;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Inviting friends: by e-mail from the device's contacts, after the invitation is shown; and
 * through Facebook's request dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    /**
     * JUnit creates a new test instance, and so a new TestServer rule, for each test method.
     */
    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void theCheckedContactsAreInvitedByEmailUnderTheirNames() throws Exception {
        // The columns follow the contacts data table: _id, contact_id, the address in data1 and
        // display_name. Each address is the display name lowercased plus "@example.com", which the
        // last loop of this test relies on.
        FixedRowsProvider.register(ContactsContract.AUTHORITY,
                new String[] {"_id", "contact_id", "data1", "display_name"},
                new Object[] {1, 1, "dana@example.com", "Dana"},
                new Object[] {2, 2, "eli@example.com", "Eli"},
                new Object[] {3, 3, "finn@example.com", "Finn"});
        TestServer.signIn("alice");
        final ChooseContactTypeActivity choose = Robolectric.buildActivity(ChooseContactTypeActivity.class).setup().get();
        choose.findViewById(R.id.invite_email_button).performClick();
        final ContactsPickerActivity picker = TestServer.next(choose, ContactsPickerActivity.class);

        final ListView contacts = (ListView) picker.findViewById(R.id.list);
        // The clicks address rows by child index, so all three rows must exist as child views;
        // that condition is handed to idleUntil before any click.
        idleUntil(() -> contacts.getChildCount() == 3);
        // A CheckBox flips its checked state on each performClick, so two clicks on the same row
        // leave it as it started.
        box(contacts, 1).performClick();
        box(contacts, 1).performClick();
        box(contacts, 2).performClick();
        // onSend is called directly, with no view, instead of clicking a button.
        picker.onSend(null);

        final ContactsPickerConfirmActivity confirm = TestServer.next(picker, ContactsPickerConfirmActivity.class);
        // The WebView's last loaded URL is the invitation template. Fetching it and reading the
        // body as UTF-8 checks that the served text names the sender.
        final String template = shadowOf((WebView) confirm.findViewById(R.id.emailView)).getLastLoadedUrl();
        try (InputStream in = new URL(template).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("alice invites you"));
        }
        confirm.onSend(null);
        // The confirm screen's result code and intent are replayed into the picker as if its
        // startActivityForResult call had returned.
        shadowOf(picker).receiveResult(new Intent(picker, ContactsPickerConfirmActivity.class),
                shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        // The picker finishing shows that it handled the confirmation result.
        idleUntil(picker::isFinishing);

        assertEquals(2, StubServer.store.invitations.size());
        for (Store.Invitation invitation : StubServer.store.invitations) {
            assertEquals("alice", invitation.senderName);
            assertEquals(invitation.email, invitation.name.toLowerCase() + "@example.com");
        }
    }

    @Test
    public void facebookFriendsAreAskedThroughTheRequestDialog() throws Exception {
        TestServer.signIn("alice");
        // A token kept from an earlier Facebook login, as the SDK caches it.
        final Bundle token = new Bundle();
        // These calls fill the Bundle the SDK's caching strategy reads back: the token string, and
        // an expiry 3600000 ms (one hour) ahead so it still counts as valid. They also set a
        // refresh time of now, the token's source and an empty permission list.
        TokenCachingStrategy.putToken(token, "fb-token");
        TokenCachingStrategy.putExpirationMilliseconds(token, System.currentTimeMillis() + 3600000);
        TokenCachingStrategy.putLastRefreshMilliseconds(token, System.currentTimeMillis());
        TokenCachingStrategy.putSource(token, AccessTokenSource.WEB_VIEW);
        TokenCachingStrategy.putPermissions(token, Collections.<String>emptyList());
        // Saving into the application's shared preferences lets the Facebook session open from
        // cache rather than through a login screen.
        new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);
        final ChooseContactTypeActivity choose = Robolectric.buildActivity(ChooseContactTypeActivity.class).setup().get();

        choose.findViewById(R.id.invite_facebook_button).performClick();
        // The request dialog may appear only after the click returns, so the test waits for it
        // before reading ShadowDialog's latest dialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        final Dialog requests = ShadowDialog.getLatestDialog();
        // find searches the dialog's decor view depth first and returns the first WebView.
        final WebView page = UserProfileTest.find(requests.getWindow().getDecorView(), WebView.class);
        // The loaded URL is also the assertion message, so a failure shows what was opened
        // instead.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("apprequests"));
        // Facebook answers a sent request by sending the page to the redirect address.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success?request=42&to%5B0%5D=7&to%5B1%5D=8");
        // Once the redirect has been handed over, the only outcome checked is that
        // ChooseContactTypeActivity finishes.
        idleUntil(choose::isFinishing);
    }

    /**
     * Returns the check box of a row that is currently a child of the list. findViewById gives
     * null if that row has no R.id.listPickerCheckBox.
     */
    private static CheckBox box(ListView contacts, int row) {
        return (CheckBox) contacts.getChildAt(row).findViewById(R.id.listPickerCheckBox);
    }
}
