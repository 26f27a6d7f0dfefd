package com.quavilin.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;

/**
 * Utility for taking pictures with the camera app into a known location on the external storage.
 */
public class ImageCaptureHelper implements Parcelable {

    private static final String TAG = ImageCaptureHelper.class.getSimpleName();
    private Activity activity;

	private Uri imageUri;
	private int lastImageId;

	private ImageCaptureHelper() {
	}

	public ImageCaptureHelper(Activity activity) {
		this.activity = activity;
	}

	public final void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Tries to create a file on a known location on the external storage and pass it to the camera app for taking photos.
	 *
	 * @throws IOException If error occurred while setting up the environment.
     */
	public final void runCamera() throws IOException {
		// Records the newest media-store image id before capture, so the result lookup only
		// considers images added afterwards.
		int lastId = 0;
		String[] projection = new String[]{MediaStore.Images.Media._ID};
		// Sorted by _ID descending, so the first row holds the highest id. With no images, lastId
		// stays 0.
		Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media._ID + " DESC");
		if (cursor.moveToFirst()) {
			lastId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			cursor.close();
		}
		lastImageId = lastId;

		File imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// The folder is the app label with spaces replaced by underscores, under the public DCIM
		// directory.
		String appName = activity.getString(activity.getApplicationInfo().labelRes).replace(' ', '_');
		File destinationDir = new File(imagesDir, appName);
		if ((!destinationDir.exists() && !destinationDir.mkdir())) {
            throw new IOException("Unable to create directory " + destinationDir.getAbsolutePath());
		}
		// Millisecond timestamp names keep successive captures from overwriting each other.
		String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
		imageUri = Uri.fromFile(new File(destinationDir, fileName));
		// 2 is the request code the host activity sees in onActivityResult before handing the
		// result here.
		activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, imageUri), 2);
	}

	/**
	 * Extracts the result image's {@link Uri} from an onActivityResult event.
	 * Will fix orientation if necessary.
	 *
	 * @param result Result code from onActivityResult.
	 * @param data Intent containing result URI.
	 * @return The result image on successful photo capture, or null if the operation was not successful,
	 * or the image file is missing or empty.
	 */
	public final Uri getOutputFromActivityResult(int result, Intent data) {
		Uri uri = null;
        if (result == Activity.RESULT_OK) {
            Crashlytics.log(android.util.Log.DEBUG, TAG, "Camera intent succeeded");
        } else if (result == Activity.RESULT_CANCELED) {
            Crashlytics.log(android.util.Log.INFO, TAG, "Camera intent aborted");
        } else {
            Crashlytics.log(android.util.Log.ERROR, TAG, "Camera intent failed with result code: " + result);
        }
		// When the camera returns no data URI, the file prepared in runCamera is used instead.
		if (data != null) {
			uri = data.getData();
		}

		if (uri == null) {
            Crashlytics.log(android.util.Log.WARN, TAG, "Camera intent returned empty result.");
			uri = imageUri;
		}

        if (uri != null) {
            // Sanity-check the file saved from camera
            File file = new File(uri.getPath());
            // A missing or zero-length file counts as failure and leads to a null result.
            if (file.exists() && file.length() > 0L) {
                Crashlytics.log(android.util.Log.INFO, TAG, "Image saved to: " + uri.toString());
            } else {
                uri = null;
            }

            // Fix image orientation using the orientation stored in the media store for the new image of the same size
            if (uri != null) {
                int orientation = -1;
                long length = file.length();
                // Media-store rows newer than lastImageId are matched to the file by byte size.
                // The first match, which is the newest, supplies the orientation.
                Cursor imageCursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.SIZE}, "_id>?", new String[]{String.valueOf(lastImageId)}, MediaStore.Images.Media._ID + " desc");
                if (imageCursor != null) {
                    if (imageCursor.moveToFirst()) {
                        do {
                            if (imageCursor.getLong(1) == length) {
                                orientation = imageCursor.getInt(0);
                                break;
                            }
                        } while (imageCursor.moveToNext());
                    }
                    imageCursor.close();
                }

                // -1 means no row matched, and the file's EXIF is left untouched.
                if (orientation != -1) {
                    ExifInterface exif;
                    try {
                        exif = new ExifInterface(file.getAbsolutePath());
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
                        exif.saveAttributes();
                    } catch (IOException e) {
                        Log.d(TAG, "Unable to read exif data of file", e);
                    }
                }
            }
        }
		return uri;
	}

    /**
     * Only imageUri and lastImageId survive parcelling; the activity is not written. setActivity
     * must be called after restoring, before either capture method is used.
     */
    public static final Parcelable.Creator<ImageCaptureHelper> CREATOR = new Parcelable.Creator<ImageCaptureHelper>() {
        @Override
        public ImageCaptureHelper createFromParcel(Parcel source) {
            final ImageCaptureHelper out = new ImageCaptureHelper();
            out.imageUri = source.readParcelable(out.getClass().getClassLoader());
            out.lastImageId = source.readInt();
            return out;
        }

        @Override
        public ImageCaptureHelper[] newArray(int size) {
            return new ImageCaptureHelper[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(imageUri, flags);
        dest.writeInt(lastImageId);
    }
}
