package com.quavilin.activities;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.quavilin.R;
import com.quavilin.api.ApiTask;
import com.quavilin.api.SignedCall;
import com.quavilin.adapters.ThumbnailsAdapter;
import com.quavilin.entities.Thumbnail;
import com.quavilin.entities.Video;
import com.quavilin.fragments.dialog.AbortUploadDialog;
import com.quavilin.fragments.dialog.DeleteVideoDialog;
import com.quavilin.fragments.dialog.ModalDialog;
import com.quavilin.loaders.AsyncMediaMetadataRetriever;
import com.quavilin.migration.Result;
import com.quavilin.upload.UploadContext;
import com.quavilin.upload.VideoUploadService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Details of a video: a new file to upload (intent data), an upload in progress (UploadContext
 * under STATUS) or a video already on the server (Video extra). Title and description are saved
 * through video/update.json once the server has an id for the video.
 */
public class EditVideoActivity extends QuavilinActivity implements LoaderManager.LoaderCallbacks<Object> {

    private static final String STATUS = "com.quavilin.video_upload.STATUS";

    private Uri uri;
    private Video video;
    private UploadContext upload;
    private ThumbnailsAdapter thumbnailsAdapter;
    private LatLng position;
    /**
     * Set when the upload button is pressed, so the details are saved as soon as the video is
     * created on the server.
     */
    private boolean saveOnCreate;

    private final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final UploadContext status = intent.getParcelableExtra(STATUS);
            if (status == null || uri == null || !uri.equals(status.url)) {
                return;
            }
            // COMPLETED is sent synchronously from the upload thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUploadStatus(intent.getAction(), status);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_video);

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        final Intent intent = getIntent();
        video = intent.getParcelableExtra("com.quavilin.entities.Video");
        upload = intent.getParcelableExtra(STATUS);
        uri = upload != null ? upload.url : intent.getData();

        // Opened from the completed-upload notification: that notification is done with
        if (intent.hasExtra("com.quavilin.upload_activity.REMOTE_NOTIFICATION")) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(intent.getIntExtra("com.quavilin.upload_activity.REMOTE_NOTIFICATION", 0));
        }

        if (video != null) {
            ((TextView) findViewById(R.id.edit_video_title)).setText(video.getTitle());
            ((TextView) findViewById(R.id.edit_video_description)).setText(video.getDescription());
            ((TextView) findViewById(R.id.edit_video_duration)).setText(video.getDuration());
            if (video.hasCoordinates()) {
                setPosition(new LatLng(video.getLat(), video.getLng()));
            }
            ImageLoader.getInstance().displayImage(video.getThumbnail(), (ImageView) findViewById(R.id.edit_video_thumbnail));
            loadThumbnails();
        } else if (upload != null) {
            if (upload.video != null) {
                ((TextView) findViewById(R.id.edit_video_title)).setText(upload.video.getTitle());
                ((TextView) findViewById(R.id.edit_video_description)).setText(upload.video.getDescription());
            }
            showUpload(upload);
        }

        if (uri != null) {
            getLoaderManager().initLoader(0, null, this);
            final IntentFilter filter = new IntentFilter("com.quavilin.BROADCAST_UPLOAD_CREATED");
            filter.addAction("com.quavilin.BROADCAST_UPLOAD_STARTED");
            filter.addAction("com.quavilin.BROADCAST_UPLOAD_PROGRESS");
            filter.addAction("com.quavilin.BROADCAST_UPLOAD_PAUSED");
            filter.addAction("com.quavilin.BROADCAST_UPLOAD_COMPLETED");
            filter.addAction("com.quavilin.BROADCAST_UPLOAD_ERROR");
            filter.addAction("com.quavilin.BROADCAST_UPLOAD_TERMINATED");
            LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_edit_video, menu);
        // A new file is uploaded; a created video is saved; only a video on the server is deleted
        menu.findItem(R.id.action_edit_video_upload).setVisible(video == null && upload == null && !saveOnCreate);
        menu.findItem(R.id.action_edit_video_save).setVisible(getVideoId() != 0);
        menu.findItem(R.id.action_edit_video_delete).setVisible(video != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_edit_video_upload:
                startUpload();
                break;
            case R.id.action_edit_video_save:
                save();
                break;
            case R.id.action_edit_video_delete:
                DeleteVideoDialog.show(getFragmentManager(), video.getId());
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Location row click: opens the map to set the position.
     */
    public void onLocationClick(View v) {
        final Intent intent = new Intent(this, LocationActivity.class)
                .putExtra("com.quavilin.location_activity.UPDATE", true);
        if (position != null) {
            intent.putExtra("com.quavilin.location_activity.POSITION", position);
        }
        startActivityForResult(intent, 1216);
    }

    /**
     * Abort button of an upload in progress.
     */
    public void onAbortUpload(View v) {
        AbortUploadDialog.show(getFragmentManager(), uri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1216) {
            if (resultCode == RESULT_OK) {
                setPosition(data.getParcelableExtra("com.quavilin.location_activity.POSITION"));
            } else if (resultCode == 404) {
                LocationActivity.handleLocationError(data, this);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setPosition(LatLng latLng) {
        position = latLng;
        ((TextView) findViewById(R.id.edit_video_location))
                .setText(getString(R.string.edit_video_position, latLng.latitude, latLng.longitude));
    }

    private int getVideoId() {
        return video != null ? video.getId() : upload != null ? upload.videoId : 0;
    }

    private String textOf(int id) {
        return String.valueOf(((TextView) findViewById(id)).getText());
    }

    private void startUpload() {
        final Video newVideo = new Video();
        newVideo.setTitle(textOf(R.id.edit_video_title));
        newVideo.setDescription(textOf(R.id.edit_video_description));
        if (position != null) {
            newVideo.setCoordinates(position.latitude, position.longitude);
        }
        saveOnCreate = true;
        startService(new Intent(this, VideoUploadService.class)
                .setAction("com.quavilin.resumable.create")
                .setData(uri)
                .putExtra("com.quavilin.video_upload.VIDEO", newVideo));
        findViewById(R.id.edit_video_upload_status).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.edit_video_status)).setText(R.string.edit_video_creating);
        invalidateOptionsMenu();
    }

    private void onUploadStatus(String action, UploadContext status) {
        upload = status;
        switch (action) {
            case "com.quavilin.BROADCAST_UPLOAD_CREATED":
                if (saveOnCreate) {
                    saveOnCreate = false;
                    save();
                }
                break;
            case "com.quavilin.BROADCAST_UPLOAD_COMPLETED":
            case "com.quavilin.BROADCAST_UPLOAD_TERMINATED":
            case "com.quavilin.BROADCAST_UPLOAD_ERROR":
                // The upload tasks tell the user themselves
                finish();
                return;
        }
        showUpload(status);
        invalidateOptionsMenu();
    }

    private void showUpload(UploadContext status) {
        findViewById(R.id.edit_video_upload_status).setVisibility(View.VISIBLE);
        final ProgressBar progress = (ProgressBar) findViewById(R.id.edit_video_progress);
        progress.setMax(status.size);
        progress.setProgress(status.uploaded);
        ((TextView) findViewById(R.id.edit_video_status)).setText(
                status.getStatus() == UploadContext.STATUS.PAUSE ? getString(R.string.title_video_upload_paused)
                        : status.size > 0 ? getString(R.string.edit_video_uploaded, status.uploaded * 100L / status.size)
                        : getString(R.string.edit_video_creating));
    }

    /**
     * Sends title, description, chosen thumbnail and position of the video.
     */
    private void save() {
        final String title = textOf(R.id.edit_video_title);
        final Thumbnail thumbnail = thumbnailsAdapter != null ? thumbnailsAdapter.getSelected() : null;
        final List<Object> params = new ArrayList<Object>();
        params.add("id");
        params.add(getVideoId());
        params.add("title");
        params.add(title);
        params.add("description");
        params.add(textOf(R.id.edit_video_description));
        if (thumbnail != null) {
            params.add("thumb_id");
            params.add(thumbnail.getId());
        }
        if (position != null) {
            params.add("lat");
            params.add(position.latitude);
            params.add("lng");
            params.add(position.longitude);
        }

        new SignedCall("video/update.json", "POST") {
            @Override
            protected final void onPreExecute() {
                ModalDialog.loading(getFragmentManager());
            }

            @Override
            protected final void safeOnPostExecute(Result result) {
                ModalDialog.dismiss(getFragmentManager());
                if (result.isError()) {
                    Toast.makeText(EditVideoActivity.this, result.optString("message", ""), Toast.LENGTH_LONG).show();
                } else if (video != null) {
                    setResult(RESULT_OK, new Intent()
                            .putExtra("com.quavilin.upload_activity.TITLE", title)
                            .putExtra("com.quavilin.upload_activity.THUMBNAIL",
                                    thumbnail != null ? thumbnail.getPath() : video.getThumbnail()));
                    finish();
                } else {
                    Toast.makeText(EditVideoActivity.this, R.string.edit_video_saved, Toast.LENGTH_SHORT).show();
                }
            }
        }.executeInParallel(params.toArray());
    }

    /**
     * Fills the thumbnail chooser of a video on the server.
     */
    private void loadThumbnails() {
        thumbnailsAdapter = new ThumbnailsAdapter(this, video.getThumbId());
        ((GridView) findViewById(R.id.edit_video_thumbnails)).setAdapter(thumbnailsAdapter);
        new ApiTask() {
            @Override
            protected void safeOnPostExecute(Result result) {
                final JSONArray array = result.optJSONArray("thumbnails");
                if (array == null) {
                    return;
                }
                final List<Thumbnail> thumbnails = new ArrayList<Thumbnail>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject item = array.optJSONObject(i);
                    thumbnails.add(new Thumbnail(item.optInt("id"), item.optString("path")));
                }
                thumbnailsAdapter.add(thumbnails);
            }
        }.executeInParallel("video/thumbnails.json", "GET", "id", video.getId());
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        return new AsyncMediaMetadataRetriever(uri, this);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        final Bundle metadata = (Bundle) data;
        final Bitmap frame = metadata.getParcelable("com.quavilin.media_data.FRAME");
        if (frame != null) {
            ((ImageView) findViewById(R.id.edit_video_thumbnail)).setImageBitmap(frame);
        }
        if (metadata.containsKey("com.quavilin.media_data.DURATION")) {
            ((TextView) findViewById(R.id.edit_video_duration)).setText(
                    DateUtils.formatElapsedTime(metadata.getLong("com.quavilin.media_data.DURATION") / 1000));
        }
        // The file's own position (ISO 6709, e.g. "+48.8500+002.3500/") unless one was set here
        final Matcher location = Pattern.compile("^([+-][0-9.]+)([+-][0-9.]+)")
                .matcher(String.valueOf(metadata.getString("com.quavilin.media_data.LOCATION")));
        if (position == null && location.find()) {
            setPosition(new LatLng(Double.parseDouble(location.group(1)), Double.parseDouble(location.group(2))));
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }
}
