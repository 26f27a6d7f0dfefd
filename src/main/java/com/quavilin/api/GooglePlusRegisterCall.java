/*
 * Signs a user in through the Google auth endpoint, reusing RegisterCall's flow and supplying only
 * its error handling.
 */
package com.quavilin.api;

import android.content.Intent;
import android.widget.Toast;

import com.quavilin.activities.AbsLoginActivity;
import com.quavilin.migration.Result;

import java.util.List;

public final class GooglePlusRegisterCall extends RegisterCall {
	public GooglePlusRegisterCall(final AbsLoginActivity activity, final List<Intent> postActions) {
		super(activity, postActions, "user/googleauth.json", "POST");
	}
	
	@Override
	protected final boolean handleCustomErrors(final Result result) {
		if (result.isError()) {
			// Code 107, any other code, and a missing code (-1) all show the server message as a
			// long toast, and every error returns false.
			switch (result.optInt("code", -1)) {
				case 107:
					Toast.makeText(activity, result.optString("message", ""), Toast.LENGTH_LONG).show();
					break;
				default:
					Toast.makeText(activity, result.optString("message", ""), Toast.LENGTH_LONG).show();
					break;
			}
			return false;
		} else {
			return true;
		}
	}
}
