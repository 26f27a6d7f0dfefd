/*
 * Full-screen ad player that takes a shared YuMe wrapper from the Application object. It sizes the
 * ad layout to the display, binds itself as the ad listener, and then posts showAd to a Handler so
 * the ad starts after onCreate returns. The activity closes when the ad completes, or if binding
 * or showing fails. Both the completion and bind-failure paths suppress the closing animation.
 */
package com.quavilin.activities;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.widget.FrameLayout;

import com.crashlytics.android.Crashlytics;
import com.quavilin.Quavilin;
import com.quavilin.R;
import com.quavilin.utils.Log;
import com.quavilin.yume.YumeInterfaceImplementation;
import com.yume.android.sdk.YuMeException;

public class AdActivity  extends QuavilinActivity implements YumeInterfaceImplementation.AdListener {
    private static final String TAG = AdActivity.class.getSimpleName();

    private final Handler handler = new Handler();
    private YumeInterfaceImplementation yume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
        yume = ((Quavilin)getApplication()).getYume();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Resizing before bind means the layout already matches the current screen size when the
        // ad is shown.
        yume.resizeAdLayout(size);
        final FrameLayout view = (FrameLayout)findViewById(R.id.myLayout);
        try {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Bind view");
            yume.bind(this, this);
            // Posting to the Handler defers showAd until after onCreate and the current message
            // finish.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Crashlytics.log(android.util.Log.DEBUG, TAG, "Show ad");
                    try {
                        yume.showAd(view);
                    } catch (YuMeException e) {
                        Log.w(TAG, "Unable to show ad", e);
                        finish();
                    }
                }
            });
        } catch (YuMeException e) {
            Log.w(TAG, "Unable to bind yume", e);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // The wrapper is told about Back before the default handling finishes the activity.
        yume.onBackPressed();
        super.onBackPressed();
    }

    @Override
    public final void adCompleted() {
        Crashlytics.log(android.util.Log.DEBUG, TAG, "Ad completed");
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        yume.resizeAdLayout(size);
    }
}
