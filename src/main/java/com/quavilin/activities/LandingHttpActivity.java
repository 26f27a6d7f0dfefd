/*
 * Opens incoming web links inside the app. It always starts the main screen in a fresh task, in
 * preview mode when no user is loaded. For paths like /video/<id>-… or /user/<id>-…, it stacks the
 * matching detail screen on top.
 */
package com.quavilin.activities;

import android.content.Intent;
import android.os.Bundle;

import com.quavilin.utils.Log;
import com.quavilin.utils.UserUtil;

import java.util.ArrayList;
import java.util.List;

public class LandingHttpActivity extends QuavilinActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<Intent> intents = new ArrayList<Intent>(2);

        final Intent mainActivityIntent = new Intent(this, MainActivity.class)
                                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        if (!UserUtil.isUserLoaded()) {
            mainActivityIntent.putExtra("com.quavilin.main_activity.PREVIEW", true);
        }
        intents.add(mainActivityIntent);

        // A path such as "/video/123-some-title" splits into "", "video" and "123-some-title". The
        // section is therefore at index 1 and the id piece at index 2, hence the length check.
        if (getIntent().getData().getPath() != null) {
            final String[] path = getIntent().getData().getPath().split("/");

            if (path.length > 2) {
                try {
                    // Any other section, or a path with no id piece, opens the main screen alone.
                    switch (path[1]) {
                        case "video":
                            // Limit 2 keeps everything after the first hyphen as one piece; only the
                            // prefix before it is parsed.
                            final String[] videoData = path[2].split("-", 2);
                            intents.add(new Intent(this, VideoInfoActivity.class)
                                            .putExtra("com.quavilin.video_activity.VIDEO_ID", Integer.valueOf(videoData[0]))
                            );
                            break;
                        case "user":
                            final String[] userData = path[2].split("-", 2);

                            intents.add(new Intent(this, UserActivity.class)
                                            .putExtra("com.quavilin.user_id", Integer.valueOf(userData[0]).intValue())
                            );
                            break;
                        default:
                            break;
                    }
                } catch (NumberFormatException e) {
                    // An empty or non-numeric id opens the main screen alone.
                    Log.w("LandingHttpActivity", "Unable to read the id of " + getIntent().getData(), e);
                }
            }
        }

        // Suppresses the transition animation for this pass-through screen.
        overridePendingTransition(0, 0);
        // Detail screens are pushed after the main screen, so going back from one returns to the
        // main screen.
        startActivities(intents.toArray(new Intent[intents.size()]));
        finish();
    }
}
