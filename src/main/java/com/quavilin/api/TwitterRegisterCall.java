/*
 * Signs in or registers through a POST to user/twauth.json. RegisterCall handles the progress and
 * success flow.
 */
package com.quavilin.api;

import android.content.Intent;
import android.widget.Toast;

import com.quavilin.activities.AbsLoginActivity;
import com.quavilin.migration.Result;

import java.util.List;

public final class TwitterRegisterCall extends RegisterCall {

    public TwitterRegisterCall(AbsLoginActivity activity, List<Intent> postActions) {
        super(activity, postActions, "user/twauth.json", "POST");
    }

    @Override
    protected final boolean handleCustomErrors(Result result) {
        // An error result shows its message as a long toast and returns false, so RegisterCall
        // only hides the progress.
        boolean isOK = true;
        if (result.isError()) {
            // A result with no code reads as -1 and takes the default branch.
            switch (result.optInt("code", -1)) {
                case 107:
                    Toast.makeText(activity, result.optString("message", ""), Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(activity, result.optString("message", ""), Toast.LENGTH_LONG).show();
                    break;
            }
            isOK = false;
        }
        return isOK;
    }
}
