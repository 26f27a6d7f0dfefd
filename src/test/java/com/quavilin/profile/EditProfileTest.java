/*
 * Exercises the profile editor end to end against the stub backend: field edits, a gallery picture
 * upload and a password change. open builds the editor the way another screen reaches it:
 * NavigateTo.editProfile starts it from a plain activity, and the intent is round-tripped through
 * a Parcel. Extras that cannot be written to a Parcel therefore fail here. Results are read back
 * from the server with profile, which fetches the current user's record, and login, which tries a
 * password for the test account. Menu clicks go through Robolectric's shadow, which calls the
 * activity's options handler.
 */
package com.quavilin.profile;

import static com.quavilin.TestServer.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcel;
import android.widget.TextView;

import com.quavilin.NavigateTo;
import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.EditPasswordActivity;
import com.quavilin.activities.EditProfileActivity;
import com.quavilin.api.QuavilinApi;
import com.quavilin.migration.Result;
import com.quavilin.upload.UploadService;
import com.quavilin.utils.UserUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Editing one's profile: bio, location and gender, a picture from the gallery, the password.
 */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void savedFieldsReachTheServerTheStoredUserAndTheCaller() throws Exception {
        TestServer.signIn("alice");
        final EditProfileActivity screen = open();
        ((TextView) screen.findViewById(R.id.bio)).setText("Films harbours");
        ((TextView) screen.findViewById(R.id.location)).setText("Lyon, France");
        // The female radio button is expected to be stored as sex 0 below.
        screen.findViewById(R.id.radio_female).performClick();

        shadowOf(screen).clickMenuItem(R.id.action_edit_profile_done);
        // Saving is asynchronous; the editor finishes only after the server accepted the save.
        idleUntil(screen::isFinishing);

        final JSONObject saved = profile();
        assertEquals("Films harbours", saved.getString("bio"));
        assertEquals("Lyon, France", saved.getString("location"));
        assertEquals(0, saved.getInt("sex"));
        // Besides the server, the locally stored user is updated with the new location.
        assertEquals("Lyon, France", UserUtil.getUser().getLocation());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The caller receives RESULT_OK and the new bio in the result intent.
        assertEquals("Films harbours", shadowOf(screen).getResultIntent().getStringExtra("bio"));
    }

    @Test
    public void aPictureFromTheGalleryIsUploadedAndServedBack() throws Exception {
        TestServer.signIn("alice");
        final Application app = RuntimeEnvironment.getApplication();
        // The receiver counts refresh broadcasts, so the test can require exactly one.
        final AtomicInteger refreshed = new AtomicInteger();
        // Registered on the application, so broadcasts sent from the upload service reach it as
        // well as those from the screen.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshed.incrementAndGet();
            }
        }, new IntentFilter("com.quavilin.BROADCAST_REFRESH_PROFILE_PICTURE"));
        final EditProfileActivity screen = open();
        ((TextView) screen.findViewById(R.id.bio)).setText("Films harbours");

        // Tapping the thumbnail must launch a GET_CONTENT picker, and the returned Uri is fed back
        // below.
        screen.findViewById(R.id.profile_thumb).performClick();
        final Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The content is arbitrary. It is compared byte for byte after the round trip below, so
        // any change on the way fails the test.
        final byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        final File file = File.createTempFile("picked", ".jpg");
        Files.write(file.toPath(), photo);
        // Delivers the picked file as the picker's result, as Android would on return from the
        // gallery.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        shadowOf(screen).clickMenuItem(R.id.action_edit_profile_done);
        // Saving with a new picture starts UploadService instead of finishing at once. The test
        // runs that intent through the service itself, synchronously via handleIntent.
        final Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildIntentService(UploadService.class, upload).create().handleIntent();
        // Exactly one refresh broadcast and the editor closing both have to happen.
        idleUntil(() -> refreshed.get() == 1 && screen.isFinishing());
        // the bio typed before the picture was picked is saved with it
        assertEquals("Films harbours", profile().getString("bio"));

        final String picture = profile().getString("picture");
        // The locally stored picture URL must equal the one the server now reports.
        assertEquals(picture, UserUtil.getUserPicture());
        assertEquals(screen.getString(R.string.message_profile_picture_update_success), ShadowToast.getTextOfLatestToast());
        // Fetches the picture from the URL the server returned and compares it with the bytes that
        // were picked.
        try (InputStream in = new URL(picture).openStream()) {
            assertArrayEquals(photo, in.readAllBytes());
        }
    }

    @Test
    public void thePasswordChangesOnlyWithTheCurrentOneAndAMatchingConfirmation() throws Exception {
        TestServer.signIn("alice");
        final EditProfileActivity profile = open();
        // Calls the click handler directly, passing no view.
        profile.onEditPassword(null);
        final EditPasswordActivity screen = TestServer.next(profile, EditPasswordActivity.class);

        // Mismatched new password and confirmation: the toast is asserted right after the click
        // without idling, so this check runs locally before any server call.
        type(screen, "wrong", "new-secret", "other");
        shadowOf(screen).clickMenuItem(R.id.action_edit_password_done);
        assertEquals(screen.getString(R.string.password_mismatch), ShadowToast.getTextOfLatestToast());

        type(screen, "wrong", "new-secret", "new-secret");
        shadowOf(screen).clickMenuItem(R.id.action_edit_password_done);
        // With a matching confirmation but a wrong current password, the request goes out and the
        // rejection shows as a toast while the screen stays open.
        idleUntil(() -> "The current password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        type(screen, "pass-alice", "new-secret", "new-secret");
        shadowOf(screen).clickMenuItem(R.id.action_edit_password_done);
        idleUntil(screen::isFinishing);
        assertEquals(screen.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        // optInt defaults to -1, so a missing code fails both checks. The new password must log in
        // with code 0, and the old one must be refused with code 99.
        assertEquals(0, login("new-secret").optInt("code", -1));
        assertEquals(99, login("pass-alice").optInt("code", -1));
    }

    /** Opens the editor as the chat does, with the intent parcelled as Android delivers it. */
    private static EditProfileActivity open() {
        // A bare activity is enough to launch from; only the intent it starts is used.
        final Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        NavigateTo.editProfile(chat);
        final Intent sent = shadowOf(chat).getNextStartedActivity();
        final Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Rewinds to the start; without it, createFromParcel would read from the end of the
        // written data.
        parcel.setDataPosition(0);
        final Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The user extra must survive parcelling, since the editor reads it from the delivered
        // intent.
        assertTrue(delivered.hasExtra(EditProfileActivity.USER));
        return Robolectric.buildActivity(EditProfileActivity.class, delivered).setup().get();
    }

    private static void type(EditPasswordActivity screen, String old, String password, String confirmation) {
        ((TextView) screen.findViewById(R.id.old_password)).setText(old);
        ((TextView) screen.findViewById(R.id.new_password)).setText(password);
        ((TextView) screen.findViewById(R.id.confirm_password)).setText(confirmation);
    }

    private static JSONObject profile() throws Exception {
        // Reads the current user's record from the server, so the asserts see what was stored, not
        // what the screen holds.
        return QuavilinApi.call("user/get.json", "GET", QuavilinApi.toNameValueList(0, "uuid", UserUtil.getUUID()), 0)
                .getJSONObject("user");
    }

    private static Result login(String password) {
        return QuavilinApi.call("user/login.json", "POST", QuavilinApi.toNameValueList(0, "username", "alice", "password", password), 0);
    }
}
