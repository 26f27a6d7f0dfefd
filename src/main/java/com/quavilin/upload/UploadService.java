/*
 * Uploads one piece of content, named by a content Uri, as a single-part multipart/form-data POST
 * on the IntentService worker thread, with a progress notification while the bytes stream. The
 * intent's extras supply every setting: the endpoint, the form field and file names, the content
 * type, string resource ids for the title and messages, and any extras prefixed "http.", which
 * become URL query parameters. The JSON reply decides which message is toasted, and the raw reply
 * goes to an optional ResultReceiver. Network failures swap the message for a generic network
 * error.
 */
package com.quavilin.upload;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.common.io.CharStreams;
import com.google.common.io.Closer;
import com.quavilin.Quavilin;
import com.quavilin.R;
import com.quavilin.activities.MainActivity;
import com.quavilin.migration.Result;
import com.quavilin.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONException;

public class UploadService extends IntentService {
	private static final String TAG = "UploadService";
	private static final int NOTIFICATION_ID = R.id.upload_notification;
	/**
	 * Created while the service is constructed on the main thread, so posts to it run there;
	 * toastMessage depends on this because onHandleIntent runs on a worker thread.
	 */
	private Handler handler = new Handler();
	private Context context;
	/**
	 * Message toasted on failure; it starts as the caller's resource and is replaced by the
	 * network error before an IOException is rethrown.
	 */
	private String errorMessage;
	private NotificationManager notificationMan;

	/**
	 * A toast needs a thread with a Looper, so the call is posted to the main-thread handler.
	 */
	private void toastMessage(final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	public UploadService() {
		super("UploadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Both checks drop the intent silently; later reads of extras assume the bundle exists.
		if (intent == null || intent.getExtras() == null) {
			return;
		}
		if (!intent.getAction().equals("com.quavilin.intent.upload")) {
			return;
		}

		// The extra holds a string resource id, resolved here so the outer catch can toast it even
		// if setup fails.
		errorMessage = getString(intent.getExtras().getInt("errormessage"));
		context = getApplicationContext();
		notificationMan = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		try {
			Bundle bundle = intent.getExtras();
			Uri uri = Uri.parse(bundle.getString("uri"));
			HttpURLConnection conn = null;
			// Closer closes every registered resource in reverse order at the end, and rethrow
			// keeps a close failure from hiding the original exception.
			Closer closer = Closer.create();
			String message;
			BufferedReader reader = null;
			StringBuilder query = new StringBuilder();
			DataOutputStream output = null;
			String twoHyphens = "--";
			// The boundary holds only digits, so the Content-Type header needs no quoting.
			String boundary = Integer.toString(new Random().nextInt(Integer.MAX_VALUE));
			String lineEnd = "\r\n";

			try {
				AssetFileDescriptor assetDescriptor = closer.register(getContentResolver().openAssetFileDescriptor(uri, "r"));
				// Byte length of the content, used both as the progress maximum and inside the
				// fixed Content-Length.
				int fileSize = Long.valueOf(assetDescriptor.getLength()).intValue();

				Intent notificationIntent = new Intent(context, MainActivity.class);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setSmallIcon(android.R.drawable.stat_sys_upload)
					.setTicker(getString(R.string.uploading))
					.setContentTitle(getString(R.string.uploading))
					.setContentText(getString(bundle.getInt("uploadtitle")))
					.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, 0))
					.setProgress(fileSize, 0, false)
					.setOngoing(true);
				notificationMan.notify(NOTIFICATION_ID, builder.build());

				// Extras prefixed with "http." become query parameters
				for (String key : bundle.keySet()) {
					// The length check skips a bare "http." key. For example, an extra
					// "http.token" with the value "a b" adds "token=a+b"; values are URL-encoded
					// as UTF-8, but keys are used as they are.
					if (key.length() > 5 && key.substring(0, 5).equals("http.")) {
						if (query.length() > 0) {
							query.append("&");
						}
						query.append(key.substring(5))
							.append("=")
							.append(URLEncoder.encode(bundle.getString(key), "UTF-8"));
					}
				}
				String urlString = bundle.getString("api");
				if (query.length() > 0) {
					urlString = bundle.getString("api") + "?" + query;
				}

				URL url = new URL(urlString);
				conn = (HttpURLConnection)url.openConnection();
				conn.setDoOutput(true);

				String contentDisposition = "Content-Disposition: form-data; name=\"" + bundle.getString("fieldname") + "\"; filename=\"" + bundle.getString("filename") + "\"" + lineEnd;
				String contentType = "Content-Type: " + bundle.getString("contenttype") + lineEnd;
				// Counts every byte written below, in order: opening boundary line, two header
				// lines, blank line, file bytes, CRLF, then the closing boundary with its trailing
				// "--" and CRLF. writeBytes emits one byte per char, so string lengths equal bytes
				// sent. With a 5-digit boundary, the framing outside the headers and the file is 9
				// + 2 + 2 + 11 = 24 bytes. HttpURLConnection rejects a body whose size differs
				// from this.
				int contentLength = twoHyphens.length() + boundary.length() + lineEnd.length() + contentDisposition.length() + contentType.length() + lineEnd.length() +  fileSize + lineEnd.length() + twoHyphens.length() + boundary.length() + twoHyphens.length() + lineEnd.length();
				conn.setFixedLengthStreamingMode(contentLength);
				conn.setConnectTimeout(60000);
				conn.setReadTimeout(60000);
				conn.setRequestProperty("User-Agent", Quavilin.getDeviceName());
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				conn.setRequestProperty("Content-Length", String.valueOf(contentLength));
				output = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream()));
				output.writeBytes(twoHyphens + boundary + lineEnd);
				output.writeBytes(contentDisposition);
				output.writeBytes(contentType);
				output.writeBytes(lineEnd);

				streamContent(closer.register(new BufferedInputStream(assetDescriptor.createInputStream())), output, builder, fileSize);

				// Closing the output completes the fixed-length body before the response code is
				// requested.
				output.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);
				output.flush();
				output.close();
				
				message = getString(bundle.getInt("successmessage"));
				// The progress notification is removed before the reply is read; the toast reports
				// the outcome instead.
				notificationMan.cancel(NOTIFICATION_ID);
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					reader = closer.register(new BufferedReader(new InputStreamReader(conn.getInputStream())));
					String response = CharStreams.toString(reader);

					try {
						Result result = new Result(response);
						// A missing or non-zero "code" replaces the success text with the server's
						// "message", or with an empty string if there is none.
						if (result.optInt("code", -1) != 0) {
							message = result.optString("message", "");
						}
						// The raw reply reaches the receiver whatever its code; it is skipped only
						// when parsing throws JSONException.
						ResultReceiver resultReceiver = bundle.getParcelable("resultreceiver");
						if (resultReceiver != null) {
							Bundle responseBundle = new Bundle();
							responseBundle.putString("resultsuccess", response);
							resultReceiver.send(0, responseBundle);
						}
					}
					catch (JSONException ex) {
						message = errorMessage;
					}
				}
				else {
					message = errorMessage;
				}

				toastMessage(message);
			}
			catch (IOException ex) {
				// Setting the network error before rethrowing makes the outer catch toast it
				// instead of the caller's message.
				notificationMan.cancel(NOTIFICATION_ID);
				errorMessage = getString(R.string.error_network);
				throw closer.rethrow(ex);
			}
			finally {
				// Runs on success and on failure; closer.close may itself throw IOException, which
				// the outer catch handles with the current errorMessage.
				if (conn != null) {
					conn.disconnect();
				}
				closer.close();
			}
		}
		catch (IOException ex) {
			toastMessage(errorMessage);
			Log.i(TAG, "Unable to complete upload", ex);
		}
	}

	/**
	 * Copies in 8 KB chunks and rebuilds the notification after every chunk, so progress advances
	 * by up to 8192 bytes per update; the caller closes both streams.
	 */
	private void streamContent(InputStream inputStream, OutputStream outputStream, NotificationCompat.Builder builder, int fileSize) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		int total = 0;
		while ((n = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, n);
			total += n;
			builder.setProgress(fileSize, total, false);
			notificationMan.notify(NOTIFICATION_ID, builder.build());
		}
	}
}
