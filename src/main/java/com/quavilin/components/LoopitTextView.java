/*
 * Text view used as the callback for a loop request. On success it records a tracking event, marks
 * itself selected and shows the looped label with the like count as a superscript, then forwards
 * the result. On error it shows the message, re-enables itself and resets to the loop label.
 */
package com.quavilin.components;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.Toast;

import com.quavilin.Quavilin;
import com.quavilin.R;
import com.quavilin.api.ResultHandler;
import com.quavilin.migration.Result;
import com.quavilin.utils.UserUtil;

@Deprecated
public class LoopitTextView extends TextView implements ResultHandler {

    public LoopitTextView(Context context) {
        super(context);
    }

    public LoopitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoopitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Field initializers run after the superclass constructor, so getContext() is already set; the
     * cast fails unless the view is built with an Activity context.
     */
    private final Activity activity = (Activity) getContext();
    
    private ResultHandler callback;
    
    @Override
    public final void onResult(Result result) {
        Quavilin.trackEvent(
                Quavilin.TrackingEventCategory.VIDEO, Quavilin.TrackingEventAction.LOOP, UserUtil.getUUID());

        setSelected(true);

        // The count comes from the result's likes field; when it is absent the label is followed
        // by empty parentheses.
        setText(Html.fromHtml(activity.getString(R.string.Looped)
                + "<sup>(" + result.optString("likes", "") + ")</sup>"));

        if (callback != null) {
            callback.onResult(result);
        }
    }

    @Override
    public final void onError(Result result) {
        Toast.makeText(activity, result.optString("message", ""), Toast.LENGTH_SHORT).show();
        setEnabled(true);
        setText(R.string.Loop);
    }

}
