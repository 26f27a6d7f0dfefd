/*
 * Lets the user draw on a Samsung S Pen canvas, optionally over an image loaded from a URL, then
 * saves the drawing as a JPEG and hands it to UploadService. onCreate reads the URL and video id
 * from the launching intent, wires the pen/eraser and undo/redo buttons, and registers the canvas
 * listeners. Once the canvas reports it is initialized, the inner listener loads the URL's image
 * as the canvas background. A null URL sends the drawing to the comment-image endpoint, and a
 * non-null URL sends it to the video-thumbnail endpoint. Saving from the menu writes a fixed file
 * in a hidden folder on external storage, starts the upload and closes the activity.
 */
package com.quavilin.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.common.io.Closer;
import com.quavilin.R;
import com.quavilin.api.QuavilinApi;
import com.quavilin.upload.UploadService;
import com.quavilin.utils.Log;
import com.quavilin.utils.UserUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.samsung.spensdk.SCanvasView;
import com.samsung.spensdk.applistener.HistoryUpdateListener;
import com.samsung.spensdk.applistener.SCanvasInitializeListener;
import com.samsung.spensdk.applistener.SettingStrokeChangeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class GalaxyNoteImageCommentActivity extends QuavilinActivity {
    private Button mUndoBtn;
    private Button mRedoBtn;
    private Button mPenBtn;
    private Button mEraserBtn;

    /**
     * Defaults to 0 when the launching intent has no id. It is sent as a decimal string under
     * either "http.video_id" or "http.id", depending on the action.
     */
    private int videoId;
    private SCanvasView mSCanvas;
    /**
     * A null value selects the comment path in isAddCommentAction. Otherwise this is both the
     * background image source and the switch to the thumbnail endpoint.
     */
    private String url;

    /**
     * Shared by both history buttons. After acting, it re-reads the canvas history so a button
     * disables once its stack is empty. For example, undoing the only stroke leaves undo disabled
     * and redo enabled.
     */
    private View.OnClickListener undoNredoBtnClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View v) {
            if (v.equals(mUndoBtn)) {
                mSCanvas.undo();
            } else if (v.equals(mRedoBtn)) {
                mSCanvas.redo();
            }

            mUndoBtn.setEnabled(mSCanvas.isUndoable());
            mRedoBtn.setEnabled(mSCanvas.isRedoable());
        }
    };
    /**
     * Tapping the button of the mode already active only toggles its settings panel. Tapping the
     * other button switches the canvas mode and then highlights the active button in white.
     */
    View.OnClickListener mBtnClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View v) {
            int nBtnID = v.getId();

            // Canvas mode 10 is pen input, 11 is eraser input; setting view 1 is pen, 2 is eraser
            if (nBtnID == mPenBtn.getId()) {
                if (mSCanvas.getCanvasMode() == 10) {
                    mSCanvas.toggleShowSettingView(1);
                } else {
                    mSCanvas.setCanvasMode(10);
                    mSCanvas.showSettingView(1, false);

                    // The mode is read back rather than assumed, so the button colours follow
                    // whatever mode the canvas actually took.
                    int inputMode = mSCanvas.getCanvasMode();
                    if (inputMode == 10) {
                        mPenBtn.setTextColor(Color.WHITE);
                        mEraserBtn.setTextColor(Color.BLACK);
                    } else if (inputMode == 11) {
                        mPenBtn.setTextColor(Color.BLACK);
                        mEraserBtn.setTextColor(Color.WHITE);
                    }
                }

            } else if (nBtnID == mEraserBtn.getId()) {
                if (mSCanvas.getCanvasMode() == 11) {
                    mSCanvas.toggleShowSettingView(2);
                } else {
                    mSCanvas.setCanvasMode(11);
                    mSCanvas.showSettingView(2, false);

                    int inputMode = mSCanvas.getCanvasMode();
                    if (inputMode == 10) {
                        mPenBtn.setTextColor(Color.WHITE);
                        mEraserBtn.setTextColor(Color.BLACK);
                    } else if (inputMode == 11) {
                        mPenBtn.setTextColor(Color.BLACK);
                        mEraserBtn.setTextColor(Color.WHITE);
                    }
                }
            }
        }
    };
    /**
     * Keeps the buttons in step with history changes that don't come from the buttons, such as
     * drawing a new stroke.
     */
    private HistoryUpdateListener mHistoryUpdateListener = new HistoryUpdateListener() {

        @Override
        public final void onHistoryChanged(boolean bUndoable, boolean bRedoable) {
            mUndoBtn.setEnabled(bUndoable);
            mRedoBtn.setEnabled(bRedoable);
        }
    };
    /**
     * This listener also receives the background image load; see CanvasInitializeListener.
     */
    SCanvasInitializeListener mSCanvasInitializeListener = new CanvasInitializeListener();
    /**
     * Every callback is empty; the listener is only registered with the canvas in onCreate.
     */
    SettingStrokeChangeListener mSettingStrokeChangeListener = new SettingStrokeChangeListener() {

        @Override
        public final void onStrokeWidthChanged(int width) {

        }

        @Override
        public final void onStrokeStyleChanged(int style) {

        }

        @Override
        public final void onStrokeColorChanged(int color) {

        }

        @Override
        public final void onClearAll(boolean bClearAllCompleted) {

        }

        @Override
        public final void onStrokeAlphaChanged(int alpha) {

        }

        @Override
        public final void onEraserWidthChanged(int width) {

        }

    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.galaxy_note_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_save_note:
                // Passes null because onSave never reads its View argument.
                onSave(null);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * If the folder can't be created, this only logs and leaves the activity open. Otherwise it
     * exports the canvas bitmap, replaces any earlier thumbnail.jpg, writes the JPEG and starts
     * the upload. An IOException at any step shows an error toast instead of uploading.
     */
    public void onSave(View view) {
        final String TAG = GalaxyNoteImageCommentActivity.class.getSimpleName();

        File folder = new File(Environment.getExternalStorageDirectory(), ".com.quavilin");
        // mkdirs runs only when the folder is missing, so an existing folder goes straight to
        // saving.
        if (!folder.exists() && !folder.mkdirs()) {
            Crashlytics.log(android.util.Log.ERROR, TAG, "Can't make dir " + folder.getAbsolutePath());
        } else {
            String path = folder.getPath() + "/thumbnail.jpg";

            try {
                Bitmap image = mSCanvas.getCanvasBitmap();
                if (image == null) {
                    throw new IllegalArgumentException("bitmap can not be null");
                }

                File file = new File(path);
                // The old file is deleted first so that createNewFile below can succeed. A
                // leftover file that can't be removed aborts the save through the IOException
                // handler.
                if ((file.exists()) && (!file.delete())) {
                    Crashlytics.log(android.util.Log.INFO, TAG, "Can't delete " + path);
                    throw new IOException("Unable to clear temporary file");
                } else {
                    // Closer closes the registered stream in the finally block. rethrow records e
                    // as the primary failure, so an error while closing does not replace it.
                    Closer closer = Closer.create();
                    try {
                        if (!file.createNewFile()) {
                            throw new IOException("Can't create file");
                        }

                        OutputStream out = closer.register(new FileOutputStream(file));
                        // Quality 70 on the 0–100 JPEG scale.
                        image.compress(Bitmap.CompressFormat.JPEG, 70, out);
                        out.flush();
                    } catch (IOException e) {
                        Log.w(TAG, "Can't close filestream", e);
                        throw closer.rethrow(e);
                    } finally {
                        closer.close();
                    }

                    Crashlytics.log(android.util.Log.DEBUG, TAG, "VideoId: " + videoId);
                    // On the comment path with videoId 42, the id goes out as "http.video_id"="42"
                    // to comment/image.json. On the thumbnail path it goes out as "http.id"="42"
                    // to video/thumb.json. The success message differs in the same way.
                    Intent intent = new Intent(GalaxyNoteImageCommentActivity.this, UploadService.class)
                            .setAction("com.quavilin.intent.upload")
                            .putExtra("api", QuavilinApi.getUrl(
                                            isAddCommentAction() ? "comment/image.json" : "video/thumb.json")
                            )
                            .putExtra("fieldname", "file")
                            .putExtra("uri", Uri.fromFile(new File(path)).toString())
                            .putExtra("filename", "file.jpeg")
                            .putExtra("contenttype", "image/jpeg")
                            .putExtra("successmessage", isAddCommentAction() ? R.string.upload_comment_done : R.string.upload_thumb_done)
                            .putExtra("errormessage", R.string.upload_generic_error)
                            .putExtra("uploadtitle", R.string.upload_thumb_title)
                            .putExtra("http.uuid", UserUtil.getUUID())
                            .putExtra("http.sign", UserUtil.getSign())
                            .putExtra(isAddCommentAction() ? "http.video_id" : "http.id", Integer.toString(videoId));

                    startService(intent);
                }
            } catch (IOException e) {
                Log.i(TAG, "Unable to save picture", e);
                Toast.makeText(GalaxyNoteImageCommentActivity.this, R.string.generic_error_message, Toast.LENGTH_LONG).show();
            }
            // Runs after a started upload and after the error toast alike.
            finish();
        }
    }

    /**
     * True when no thumbnail URL was passed. This decides the endpoint, the id field, the success
     * message and whether a background image is loaded.
     */
    private boolean isAddCommentAction() {
        return url == null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_galaxy_note_image_comment);

        Intent intent = getIntent();
        // Without a launching intent, the activity closes without building the canvas.
        if (intent != null) {
            url = intent.getStringExtra("EXTRA_VIDEO_THUMBNAIL_URL");
            Crashlytics.log(android.util.Log.DEBUG, "GalaxyNoteImageCommentActivity", "Url: " + url);
            videoId = intent.getIntExtra("EXTRA_VIDEO_ID", 0);

            mSCanvas = (SCanvasView) findViewById(R.id.scanvas);

            mPenBtn = (Button) findViewById(R.id.pen_mode);
            mPenBtn.setOnClickListener(mBtnClickListener);
            // Only the pen starts highlighted, marking pen as the initial mode.
            mPenBtn.setTextColor(Color.WHITE);

            mEraserBtn = (Button) findViewById(R.id.eraser_mode);
            mEraserBtn.setOnClickListener(mBtnClickListener);

            mUndoBtn = (Button) findViewById(R.id.btn_undo);
            mUndoBtn.setOnClickListener(undoNredoBtnClickListener);

            mRedoBtn = (Button) findViewById(R.id.btn_redo);
            mRedoBtn.setOnClickListener(undoNredoBtnClickListener);

            // Keys are resource names written as strings, mapped to this app's ids. The canvas
            // setting view uses them for its spinner layout and labels.
            HashMap<String, Integer> map = new HashMap<String, Integer>();
            map.put("R.layout.mspinner", R.layout.mspinner);
            map.put("R.string.pen_settings", R.string.pen_settings);
            map.put("R.string.eraser_settings", R.string.eraser_settings);
            map.put("R.string.clear_all", R.string.clear_all);
            map.put("R.string.confirm_clear_all", R.string.confirm_clear_all);

            RelativeLayout settingViewLayout = (RelativeLayout) findViewById(R.id.settingview_layout);
            mSCanvas.createSettingView(settingViewLayout, map);
            // The listeners are attached after createSettingView has built the panels.
            mSCanvas.setSCanvasInitializeListener(mSCanvasInitializeListener);
            mSCanvas.setHistoryUpdateListener(mHistoryUpdateListener);
            mSCanvas.setSettingStrokeChangeListener(mSettingStrokeChangeListener);
        } else {
            finish();
        }
    }

    /**
     * Acts as both the canvas-ready callback and the image loader callback. The image is requested
     * only after the canvas is initialized, so setBackgroundImage always targets a ready canvas. A
     * failed or cancelled load leaves the background blank.
     */
    private final class CanvasInitializeListener implements ImageLoadingListener, SCanvasInitializeListener {

        @Override
        public final void onInitialized() {
            if (!isAddCommentAction()) {
                ImageLoader.getInstance().loadImage(url, this);
            }
        }

        @Override
        public final void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            mSCanvas.setBackgroundImage(loadedImage);
        }

        @Override
        public final void onLoadingCancelled(String imageUri, View view) {
        }

        @Override
        public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

    }

}
