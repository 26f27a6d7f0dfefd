// Stand-in for the pen SDK's drawing canvas (com.samsung.spensdk.SCanvasView): a View holding a
// bitmap that touch draws on, in pen (mode 10) or eraser (mode 11) mode, over an optional
// background image, with undo/redo and a small pen/eraser settings panel (width, clear all).
package com.samsung.spensdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.spensdk.applistener.HistoryUpdateListener;
import com.samsung.spensdk.applistener.SCanvasInitializeListener;
import com.samsung.spensdk.applistener.SettingStrokeChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SCanvasView extends View {
	private static final int MODE_PEN = 10;
	private static final int MODE_ERASER = 11;
	private static final int SETTING_PEN = 1;
	private static final int SETTING_ERASER = 2;

	/** One pen or eraser stroke; a null path clears everything drawn before it. */
	private static final class Stroke {
		final Path path;
		final Paint paint;

		Stroke(Path path, Paint paint) {
			this.path = path;
			this.paint = paint;
		}
	}

	private final List<Stroke> history = new ArrayList<Stroke>();
	private final List<Stroke> undone = new ArrayList<Stroke>();
	private Stroke current;
	private Bitmap layer;
	private Canvas layerCanvas;
	private Bitmap background;
	private int mode = MODE_PEN;
	private int penWidth = 6;
	private int eraserWidth = 30;
	private boolean initialized;

	private SCanvasInitializeListener initializeListener;
	private HistoryUpdateListener historyListener;
	private SettingStrokeChangeListener strokeListener;

	private HashMap<String, Integer> settingResources;
	private LinearLayout settingView;
	private TextView settingTitle;
	private SeekBar settingWidth;
	private Button settingClearAll;
	private int shownSetting;

	public SCanvasView(Context context) {
		super(context);
	}

	public SCanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSCanvasInitializeListener(SCanvasInitializeListener listener) {
		initializeListener = listener;
		if (initialized && listener != null) {
			listener.onInitialized();
		}
	}

	public void setHistoryUpdateListener(HistoryUpdateListener listener) {
		historyListener = listener;
	}

	public void setSettingStrokeChangeListener(SettingStrokeChangeListener listener) {
		strokeListener = listener;
	}

	public int getCanvasMode() {
		return mode;
	}

	/**
	 * Any mode other than pen (10) or eraser (11) is silently ignored here and the current mode
	 * stays, unlike the pen SDK's canvas, which also offers other input modes such as text.
	 */
	public void setCanvasMode(int mode) {
		if (mode == MODE_PEN || mode == MODE_ERASER) {
			this.mode = mode;
		}
	}

	public void setBackgroundImage(Bitmap bitmap) {
		background = bitmap;
		invalidate();
	}

	public boolean isUndoable() {
		return !history.isEmpty();
	}

	public boolean isRedoable() {
		return !undone.isEmpty();
	}

	public boolean undo() {
		if (history.isEmpty()) {
			return false;
		}
		undone.add(history.remove(history.size() - 1));
		redrawLayer();
		historyChanged();
		return true;
	}

	public boolean redo() {
		if (undone.isEmpty()) {
			return false;
		}
		history.add(undone.remove(undone.size() - 1));
		redrawLayer();
		historyChanged();
		return true;
	}

	/**
	 * The background image with everything drawn over it, at the size of the view.
	 */
	public Bitmap getCanvasBitmap() {
		int width = Math.max(1, getWidth());
		int height = Math.max(1, getHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawContent(new Canvas(bitmap), width, height);
		return bitmap;
	}

	/**
	 * Builds the settings panel inside the given layout, hidden until showSettingView. The map
	 * holds the panel's string ids under the keys "R.string.pen_settings",
	 * "R.string.eraser_settings", "R.string.clear_all" and "R.string.confirm_clear_all".
	 */
	public void createSettingView(RelativeLayout parent, HashMap<String, Integer> resources) {
		settingResources = resources;
		Context context = getContext();
		settingView = new LinearLayout(context);
		settingView.setOrientation(LinearLayout.VERTICAL);
		settingView.setBackgroundColor(Color.LTGRAY);
		settingView.setPadding(16, 16, 16, 16);
		settingView.setVisibility(View.GONE);

		settingTitle = new TextView(context);
		settingTitle.setTextColor(Color.BLACK);
		settingView.addView(settingTitle);

		settingWidth = new SeekBar(context);
		settingWidth.setMax(60);
		settingWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					setStrokeWidth(Math.max(1, progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		settingView.addView(settingWidth);

		settingClearAll = new Button(context);
		settingClearAll.setText(resources.get("R.string.clear_all"));
		settingClearAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmClearAll();
			}
		});
		settingView.addView(settingClearAll);

		parent.addView(settingView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Shows (or hides) the pen (1) or eraser (2) settings panel.
	 */
	public void showSettingView(int which, boolean show) {
		shownSetting = show ? which : 0;
		if (settingView == null) {
			return;
		}
		if (show) {
			boolean eraser = which == SETTING_ERASER;
			settingTitle.setText(settingResources.get(eraser ? "R.string.eraser_settings" : "R.string.pen_settings"));
			settingWidth.setProgress(eraser ? eraserWidth : penWidth);
			settingClearAll.setVisibility(eraser ? View.VISIBLE : View.GONE);
		}
		settingView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void toggleShowSettingView(int which) {
		showSettingView(which, shownSetting != which);
	}

	private void setStrokeWidth(int width) {
		if (shownSetting == SETTING_ERASER) {
			eraserWidth = width;
			if (strokeListener != null) {
				strokeListener.onEraserWidthChanged(width);
			}
		} else {
			penWidth = width;
			if (strokeListener != null) {
				strokeListener.onStrokeWidthChanged(width);
			}
		}
	}

	private void confirmClearAll() {
		new AlertDialog.Builder(getContext())
				.setMessage(settingResources.get("R.string.confirm_clear_all"))
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addStroke(new Stroke(null, null));
						if (strokeListener != null) {
							strokeListener.onClearAll(true);
						}
					}
				})
				.show();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0) {
			return;
		}
		layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		layerCanvas = new Canvas(layer);
		redrawLayer();
		if (!initialized) {
			initialized = true;
			if (initializeListener != null) {
				initializeListener.onInitialized();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				current = new Stroke(new Path(), newPaint());
				current.path.moveTo(x, y);
				current.path.lineTo(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				if (current == null) {
					return false;
				}
				current.path.lineTo(x, y);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (current == null) {
					return false;
				}
				current.path.lineTo(x, y);
				addStroke(current);
				current = null;
				return true;
			default:
				return true;
		}
		if (layerCanvas != null) {
			layerCanvas.drawPath(current.path, current.paint);
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawContent(canvas, getWidth(), getHeight());
	}

	private Paint newPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		if (mode == MODE_ERASER) {
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			paint.setStrokeWidth(eraserWidth);
		} else {
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(penWidth);
		}
		return paint;
	}

	private void addStroke(Stroke stroke) {
		history.add(stroke);
		undone.clear();
		redrawLayer();
		historyChanged();
	}

	private void historyChanged() {
		if (historyListener != null) {
			historyListener.onHistoryChanged(isUndoable(), isRedoable());
		}
	}

	/** Draws the strokes in the history again onto an empty layer. */
	private void redrawLayer() {
		if (layer != null) {
			layer.eraseColor(Color.TRANSPARENT);
			for (Stroke stroke : history) {
				if (stroke.path == null) {
					layer.eraseColor(Color.TRANSPARENT);
				} else {
					layerCanvas.drawPath(stroke.path, stroke.paint);
				}
			}
		}
		invalidate();
	}

	/** White, then the background image fitted and centred, then the drawn layer. */
	private void drawContent(Canvas canvas, int width, int height) {
		canvas.drawColor(Color.WHITE);
		if (background != null && background.getWidth() > 0 && background.getHeight() > 0) {
			float scale = Math.min((float) width / background.getWidth(), (float) height / background.getHeight());
			int w = Math.round(background.getWidth() * scale);
			int h = Math.round(background.getHeight() * scale);
			int left = (width - w) / 2;
			int top = (height - h) / 2;
			canvas.drawBitmap(background, null, new Rect(left, top, left + w, top + h), null);
		}
		if (layer != null) {
			canvas.drawBitmap(layer, 0, 0, null);
		}
	}
}
