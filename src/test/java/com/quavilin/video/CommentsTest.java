/*
 * Drives the comment list on the video screen against the stub server. Data is put in place either
 * directly through StubServer.store or through API calls, as with likes, which go through
 * video/like.json. The screen is then opened and its rows are read with VideoScreens.comments,
 * newest first. The tests cover a run of consecutive likes collapsing into one row, a tap on an
 * author plus a picked smiley prefilling the text field, and the dialogs that long-press and tap
 * open for flagging and deleting.
 */
package com.quavilin.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.quavilin.R;
import com.quavilin.TestServer;
import com.quavilin.activities.SmileyPickerActivity;
import com.quavilin.activities.VideoInfoActivity;
import com.quavilin.api.QuavilinApi;
import com.quavilin.stubserver.Accounts;
import com.quavilin.stubserver.Store;
import com.quavilin.stubserver.StubServer;
import com.quavilin.utils.SmileyHelper;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The comments with likes grouped; adding one with a smiley and a mention; deleting one's own; flagging another's. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    @Rule
    public final TestServer server = new TestServer();

    /**
     * Posts a like as the given uuid through the app's API client. A reply code of 0 means
     * accepted. The default of -1 makes a reply without a code fail the assertion.
     */
    private static void like(Store.Video v, String uuid) throws Exception {
        assertEquals(0, QuavilinApi.call("video/like.json", "POST", QuavilinApi.toNameValueList(0, "id", v.id, "uuid", uuid), 0).optInt("code", -1));
    }

    @Test
    public void runsOfLikesShowAsOneRowBetweenTheComments() throws Exception {
        final Accounts.User author = StubServer.accounts.byUuid(TestServer.join("author").getString("uuid"));
        final Store.Video v = VideoScreens.seed(author.uuid, "A walk");
        StubServer.store.addComment(author, v, "comment", "first", null, "en");
        // Five likes land between the two comments and one lands after the second, giving two runs
        // of different lengths.
        for (String liker : new String[] {"ann", "bob", "cid", "dan", "eve"}) {
            like(v, TestServer.join(liker).getString("uuid"));
        }
        StubServer.store.addComment(author, v, "comment", "second", null, "en");
        like(v, TestServer.join("fay").getString("uuid"));

        final VideoInfoActivity screen = VideoScreens.open(v);
        // Rows run newest first. Fay's single like after the second comment stands alone. The five
        // likes between the comments collapse into one row naming the two latest likers, eve then
        // dan, and counting the rest: 5 likers minus 2 named gives "3 others".
        assertEquals(List.of("fay liked", "author: second", "eve, dan and 3 others liked", "author: first"),
                VideoScreens.comments(screen));
    }

    @Test
    public void aCommentGoesOnTopWithTheSmileyAndMentionAdded() throws Exception {
        final Accounts.User author = StubServer.accounts.byUuid(TestServer.join("author").getString("uuid"));
        // The viewer is signed in, so the new comment is posted as viewer rather than as the
        // author.
        TestServer.signIn("viewer");
        final Store.Video v = VideoScreens.seed(author.uuid, "A walk");
        StubServer.store.addComment(author, v, "comment", "Thanks for watching", null, "en");
        final VideoInfoActivity screen = VideoScreens.open(v);
        final EditText field = screen.findViewById(R.id.comment_text_field);

        // Tapping the author's name in a comment row puts a mention into the field. The smiley
        // button then opens the picker, and its first cell is clicked.
        VideoScreens.row(screen, R.id.item_comment_author, "author").performClick();
        screen.findViewById(R.id.smiley).performClick();
        final SmileyPickerActivity picker = TestServer.next(screen, SmileyPickerActivity.class);
        final GridView smileys = picker.findViewById(R.id.smiley_grid);
        smileys.performItemClick(smileys.getAdapter().getView(0, null, smileys), 0, 0);
        // The picker's result is passed back explicitly. The field then holds a leading space, the
        // mention followed by a comma, and the first substitution of the first smiley.
        shadowOf(screen).receiveResult(new Intent(screen, SmileyPickerActivity.class), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        final String smiley = SmileyHelper.Smiley.values()[0].getSubstitutions()[0];
        assertEquals(" @author," + smiley, field.getText().toString());

        field.append(" nice");
        screen.findViewById(R.id.comment_submit_button).performClick();
        // After submitting, the test waits until the list holds both the seeded comment and the
        // new one.
        TestServer.idleUntil(() -> VideoScreens.comments(screen).size() == 2);
        // The new comment is on top. The stored body at index 1, after the seeded comment at 0,
        // has no leading space, unlike the field text.
        assertEquals("viewer: @author," + smiley + " nice", VideoScreens.comments(screen).get(0));
        assertEquals("@author," + smiley + " nice", StubServer.store.comments.get(1).body);
    }

    @Test
    public void oneDeletesOwnCommentsAndFlagsOthers() throws Exception {
        final Accounts.User author = StubServer.accounts.byUuid(TestServer.join("author").getString("uuid"));
        final Accounts.User viewer = StubServer.accounts.byUuid(TestServer.signIn("viewer").getString("uuid"));
        final Store.Video v = VideoScreens.seed(author.uuid, "A walk");
        final Store.Comment theirs = StubServer.store.addComment(author, v, "comment", "theirs", null, "en");
        final Store.Comment mine = StubServer.store.addComment(viewer, v, "comment", "mine", null, "en");
        final VideoInfoActivity screen = VideoScreens.open(v);
        final ListView list = screen.findViewById(R.id.comments);

        // Long-pressing another user's comment opens a dialog of flag reasons, and item 1 is
        // chosen. The flag recorded on that comment must equal entry 1 of video_flag_options, and
        // the thank-you toast must follow.
        final int at = VideoScreens.position(screen, R.id.item_comment_body, "theirs");
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(at, null, list), at, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestServer.idleUntil(() -> !theirs.flags.isEmpty());
        assertEquals(screen.getResources().getStringArray(R.array.video_flag_options)[1], theirs.flags.get(0));
        TestServer.idleUntil(() -> screen.getString(R.string.thank_you_for_flagging).equals(ShadowToast.getTextOfLatestToast()));

        // Tapping one's own comment opens a confirm dialog. Pressing its positive button marks the
        // stored comment deleted, and the list drops to the remaining comment.
        final int own = VideoScreens.position(screen, R.id.item_comment_body, "mine");
        list.performItemClick(list.getAdapter().getView(own, null, list), own, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.idleUntil(() -> mine.deleted && VideoScreens.comments(screen).size() == 1);
        assertEquals("author: theirs", VideoScreens.comments(screen).get(0));
    }
}
