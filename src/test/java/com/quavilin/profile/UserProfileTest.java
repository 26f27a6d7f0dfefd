package com.quavilin.profile;

import static com.quavilin.TestServer.idleUntil;
import static com.quavilin.TestServer.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.UserActivity;
import com.quavilin.fragments.VideoGridFragment;
import com.quavilin.stubserver.Accounts;
import com.quavilin.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A user's profile: UserActivity loads it and shows it on the first tab, and each tab lists what
 * the stand-in server holds for that user.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void aProfileOpenedByUuidShowsTheUserAndTheirVideos() throws Exception {
        final JSONObject bob = TestServer.join("bob");
        final Accounts.User owner = StubServer.accounts.byUuid(bob.getString("uuid"));
        StubServer.store.addVideo(owner, "Harbour at dawn").ready = true;
        TestServer.signIn("alice");

        final UserActivity screen = Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra("com.quavilin.uuid", owner.uuid)).setup().get();
        idleUntil(() -> texts(screen).contains("bob"));

        assertTrue(texts(screen).toString(), screen.findViewById(R.id.user_follow).getVisibility() == View.VISIBLE);
        final ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        assertEquals("1 video", pager.getAdapter().getPageTitle(1).toString());
        final VideoGridFragment videos = fragment(screen, VideoGridFragment.class);
        idleUntil(() -> videos.getAdapter().getData().size() == 1);
        assertEquals("Harbour at dawn", videos.getAdapter().getItem(0).getTitle());
    }

    static <T extends Fragment> T fragment(UserActivity screen, Class<T> type) {
        for (Fragment f : screen.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("No " + type.getSimpleName());
    }
}
