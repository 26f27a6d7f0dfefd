/*
 * Fills with its ColorDrawable colour, then draws a one-pixel-wide divider down the left edge, as
 * tall as the owning layout's click button.
 */
package com.misavo.library.player;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;

final class ButtonBarDrawable extends ColorDrawable {
	final LinearSkinLayout owner;

	ButtonBarDrawable(LinearSkinLayout skinLayout) {
		owner = skinLayout;
	}

	@Override
	public final void draw(Canvas canvas) {
		super.draw(canvas);

		// thin divider along the button's left edge
		float buttonHeight = owner.clickButton != null ? owner.clickButton.getHeight() : 0;
		// Skips the divider while the button is absent or not yet laid out, when its height is
		// zero.
		if (buttonHeight > 0) {
			Paint dividerPaint = new Paint();
			dividerPaint.setColor(0x99666666);
			dividerPaint.setStyle(Paint.Style.FILL);
			// Drawn after super.draw so the divider sits on top of the fill.
			canvas.drawRect(0, 0, 1f, buttonHeight, dividerPaint);
		}
	}
}
