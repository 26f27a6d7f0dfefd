/*
 * A TextView that paints its own rounded box behind the text: a filled rounded rectangle over its
 * full size, then a stroked outline inset by 2 pixels, both only while there is text. Every
 * constructor calls initPaints, which sets a transparent background, padding and text style and
 * builds the two paints and one RectF that each draw reuses.
 */
package com.misavo.library.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

public class RoundedTextView extends TextView {
	private Paint fillPaint;

	private Paint strokePaint;

	private RectF bounds;

	public RoundedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public RoundedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public RoundedTextView(Context context) {
		super(context);
		initPaints();
	}

	private void initPaints() {
		// The real background is cleared, so the only box seen is the one drawn in onDraw.
		setBackgroundColor(Color.TRANSPARENT);
		setTextColor(Color.LTGRAY);

		int horizontalMargins = 32;
		int verticalMargins = 18;
		setPadding(horizontalMargins, verticalMargins, horizontalMargins, verticalMargins);
		setTextSize(14);
		
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(0xff666666);
		strokePaint.setStrokeWidth(1f);
		strokePaint.setAntiAlias(true);

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0xcc000000);

		// Reused for both shapes on every draw instead of allocating a new rectangle.
		bounds = new RectF();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With empty text nothing is painted, so the view shows no box at all.
		if (getText().length() > 0) {
			final float outterCornerRadius = 6f;
			final float innerCornerRadius = 6f;

			final int width = getWidth();
			final int height = getHeight();

			//filled
			bounds.set(0, 0, width, height);
			canvas.drawRoundRect(bounds, outterCornerRadius, outterCornerRadius, fillPaint);

			//stroked
			bounds.set(2, 2, width-2, height-2);
			// The 2-pixel inset places the outline just inside the edge of the fill.
			canvas.drawRoundRect(bounds, innerCornerRadius, innerCornerRadius, strokePaint);
		}

		// Called after the shapes so the text is drawn over them.
		super.onDraw(canvas);
	}
}
