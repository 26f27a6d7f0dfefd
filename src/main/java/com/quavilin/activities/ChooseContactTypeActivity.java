/*
 * Offers the ways out of an invitation prompt: inviting Facebook friends, picking address-book
 * contacts, or dismissing it for now or for good. The Facebook path takes two steps: the button
 * sets facebookButtonClicked and opens a new read session, and the status callback, once the
 * session is open and the flag is set, clears the flag, tells the server, and shows the
 * friend-request dialog. Choices are reported to user/suggestedInvite as "1" for the Facebook
 * invite and "2" for never.
 */
package com.quavilin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.quavilin.Quavilin;
import com.quavilin.R;
import com.quavilin.api.SignedCall;
import com.quavilin.migration.Result;

import java.util.Collections;

public class ChooseContactTypeActivity extends FacebookActivity {

    final static String TAG = ChooseContactTypeActivity.class.getCanonicalName();

    /**
     * Set only by the invite button, so session changes with other causes do not open the dialog.
     */
    private boolean facebookButtonClicked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_contact_type);
    }

    public void onInviteFacebookClick(View v) {
        facebookButtonClicked = true;
        Session.OpenRequest openRequest = new Session.OpenRequest(this);
        Session session = new Session.Builder(this).build();
        Session.setActiveSession(session);
        openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
        openRequest.setPermissions(Collections.<String>emptyList());
        session.openForRead(openRequest);
    }

    @Override
    protected final Session.StatusCallback getCallback() {
        return new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (state.isOpened() && facebookButtonClicked) {
                    // Cleared first so that later callbacks for the same open session do not show
                    // the dialog again.
                    facebookButtonClicked = false;

                    Bundle params = new Bundle();

                    params.putString("message", "I am sharing videos on QuaviLin for Android, join me!");
                    params.putString("link", "https://play.google.com/store/apps/details?id=com.quavilin");

                    new SignedCall("user/suggestedInvite", "POST") {
                        @Override
                        protected void safeOnPostExecute(Result result) {
                            Crashlytics.log(Log.DEBUG, TAG, "Notified server that user choose to share app");
                        }
                    }.executeInParallel("suggested", "1");

                    WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(ChooseContactTypeActivity.this, Session.getActiveSession(), params))
                            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                                @Override
                                public void onComplete(Bundle values,
                                                       FacebookException error) {

                                    if (error == null) {
                                        Quavilin.trackEvent(Quavilin.TrackingEventCategory.USER,
                                                Quavilin.TrackingEventAction.INVITE,
                                                Integer.toString(values.size() - 1));
                                    }
                                    // The screen closes whether the dialog completed or returned
                                    // an error.
                                    finish();
                                }
                            })
                            .build();
                    requestsDialog.show();

                }
            }
        };
    }

    public void onSend(View v) {
        // REORDER_TO_FRONT brings an existing picker forward instead of stacking a second one, and
        // this prompt closes behind it.
        startActivity(new Intent(this, ContactsPickerActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        finish();
    }

    public void onLater(View v) {
        finish();
    }

    public void onLaterNever(View v) {
        new SignedCall("user/suggestedInvite", "POST") {
            @Override
            protected void safeOnPostExecute(Result result) {
                // Only errors returned by the server are logged; network failures are ignored, and
                // the screen closes without waiting for the call.
                if (result.isError() && !result.isLocalError())
                    Crashlytics.log(Log.WARN, TAG, "Wrong result " + result.toString());
            }
        }.executeInParallel("suggested", "2");
        finish();
    }
}
