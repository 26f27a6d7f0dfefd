package com.quavilin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.MainActivity;
import com.quavilin.entities.Video;
import com.quavilin.stubserver.Accounts;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Rule
    public final TestServer server = new TestServer();

    static Store.Video video(Accounts.User owner, String title, int views, boolean promoted, int category) {
        final Store.Video v = StubServer.store.addVideo(owner, title);
        v.ready = true;
        v.views = views;
        v.promoted = promoted;
        v.categoryId = category;
        return v;
    }

    @Test
    public void rowsShowTheirLists() throws Exception {
        final JSONObject ana = TestServer.signIn("ana");
        final Accounts.User owner = StubServer.accounts.byUuid(ana.getString("uuid"));
        final Store.Video walk = video(owner, "A walk", 5, true, 8);
        video(owner, "A swim", 50, false, 1);
        StubServer.store.addChannel(owner, "Outdoors").videos.add(walk);

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.idleUntil(() -> main.findViewById(R.id.dashboard_scrollview).getVisibility() == View.VISIBLE);
        System.out.println(TestServer.texts(main));
    }
}
