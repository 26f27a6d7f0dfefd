/*
 * Callbacks through which canvas code asks its host to draw an object, a background bitmap or one
 * stroke point, to toggle historical-event use for strokes, and to supply the canvas bitmap.
 */
package com.samsung.spen.core.callback;

import android.graphics.Bitmap;

import com.samsung.samm.common.SObject;

public interface CanvasCallback {
  public abstract boolean onDrawObject(SObject object);

  public abstract boolean onDrawCanvasBackground(Bitmap bitmap);

  public abstract boolean onDrawStrokePoint(int action, float x, float y, float pressure,
      int penMode, long downTime, long eventTime);

  public abstract void onSetUsingHistoricalEventForStroke(boolean enable);

  public abstract Bitmap onGetCanvasBitmap();

}
