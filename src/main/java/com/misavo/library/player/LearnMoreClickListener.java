/*
 * Forwards a tap on the learn-more button to the owning layout's callback, passing the click URL
 * as it stands at tap time.
 */
package com.misavo.library.player;

import android.view.View;

import com.misavo.library.dev.Debug;

final class LearnMoreClickListener implements View.OnClickListener {
	final LinearSkinLayout owner;

	LearnMoreClickListener(LinearSkinLayout skinLayout) {
		owner = skinLayout;
	}

	@Override
	public final void onClick(View v) {
		Debug.v("User has clicked on the learn more button");
		// Does nothing when no callback is set, as after reset.
		if (owner.callback != null) {
			owner.callback.onClickThrough(owner.clickUrl);
		}
	}
}
