/*
 * Lets the user edit bio, location, gender and profile picture, with the user read from the
 * launching intent and shown in the form by refreshInfo. A picture chosen from the gallery or
 * camera is kept in imageUri and only displayed until a save. saveInfo then posts the text fields
 * to user/update.json and, when a picture is pending, starts a separate upload service; that
 * service's result receiver stores the new picture URLs and redraws the form. When the user has no
 * location, a Play services client connected in onCreate can fill it once from the last device
 * position, and it is released after its first callback or on destroy. The pending image URI and
 * capture helper survive recreation through the saved state.
 */
package com.quavilin.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.quavilin.Quavilin;
import com.quavilin.R;
import com.quavilin.api.QuavilinApi;
import com.quavilin.api.ResultHandler;
import com.quavilin.api.SignedCall;
import com.quavilin.entities.User;
import com.quavilin.fragments.dialog.ModalDialog;
import com.quavilin.migration.Result;
import com.quavilin.upload.UploadService;
import com.quavilin.utils.AnimationHelper;
import com.quavilin.utils.ImageCaptureHelper;
import com.quavilin.utils.Log;
import com.quavilin.utils.ThumbnailHelper;
import com.quavilin.utils.UserUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * Profile editor, also used as a step of the first-run guide when the "com.quavilin.GUIDE" extra is
 * true. It expects a User parcelable under USER in the launching intent. It may fill an empty
 * location from the device position via Play services.
 */
public class EditProfileActivity extends QuavilinActivity
        implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {
    /**
     * The image loader
     */
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Location-retrieval client
     */
    private LocationClient mLocationClient;

    /**
     * Keys under which onSaveInstanceState stores the picked image and the capture helper, read
     * back in onCreate when the activity is recreated.
     */
    private static final String IMAGE_URI = "com.quavilin.edit_profile.IMAGE_URI";
    private static final String CAPTURE_HELPER = "com.quavilin.edit_profile.CAPTURE_HELPER";
    /**
     * Intent extra key for the User parcelable; callers must supply it, as onCreate and every
     * later step use the value directly.
     */
    public static final String USER = "com.quavilin.edit_profile.USER";

    /**
     * The picked profile image URI
     */
    private Uri imageUri;

    /**
     * Image capture helper
     */
    ImageCaptureHelper captureHelper;

    /**
     * Current user
     */
    User user;

    /**
     * Request code 1 is the gallery picker started from the photo dialog or a thumbnail tap; code
     * 2 is handed to the capture helper to resolve its output. Any other code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // A cancelled pick, or one without a content URI, leaves the previous imageUri and
                // thumbnail unchanged.
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    imageUri = data.getData();
                    // Only the thumbnail changes: the other fields keep their unsaved edits.
                    findViewById(R.id.txtTapToAdd).setVisibility(View.GONE);
                    imageLoader.displayImage(imageUri.toString(), (ImageView) findViewById(R.id.profile_thumb), ThumbnailHelper.USER_DISPLAY);
                }
                break;
            case 2:
                // Unlike the gallery branch, this always assigns imageUri; when the helper returns
                // null the pending picture is cleared and the thumbnail falls back to the user's
                // stored picture URL.
                imageUri = captureHelper.getOutputFromActivityResult(resultCode, data);
                // The "tap to add" hint is hidden once some picture, new or stored, exists;
                // nothing here shows it again.
                if (imageUri != null || user.getProfilePictureUrl() != null) {
                    findViewById(R.id.txtTapToAdd).setVisibility(View.GONE);
                }
                imageLoader.displayImage(imageUri != null ? imageUri.toString() : user.getProfilePictureUrl(),
                        (ImageView) findViewById(R.id.profile_thumb), ThumbnailHelper.USER_DISPLAY);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The guide flow switches to a dialog theme without an action bar; setTheme has to run
        // before setContentView so the layout is inflated with that theme.
        if (getIntent().getBooleanExtra("com.quavilin.GUIDE", false)) {
            setTheme(R.style.QuavilinTheme_Dialog_NoActionBar);
        }

        setContentView(R.layout.activity_edit_profile);

        // getActionBar can return null, for example under the guide's no-action-bar theme, hence
        // the check.
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Built once and reused on every thumbnail tap: item 0 starts the camera through the
        // capture helper, and any other item opens the gallery picker with request code 1.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.title_edit_profile_photo)
                .setItems(R.array.edit_profile_modes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            try {
                                captureHelper.runCamera();
                            } catch (IOException e) {
                                // A failed camera start only logs and shows a generic toast; the
                                // current picture stays as it was.
                                Log.w("EditProfileActivity", "Unable to run camera for avatar", e);
                                Toast.makeText(EditProfileActivity.this, R.string.error_generic, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Show embedded media intent
                            startActivityForResult(new Intent()
                                    .setType("image/*")
                                    .setAction(Intent.ACTION_GET_CONTENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE),
                                    1);
                        }
                    }
                }).create();

        findViewById(R.id.profile_thumb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Devices without a camera skip the choice dialog and go straight to the gallery
                // picker.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    dialog.show();
                } else {
                    // Show embedded media intent
                    startActivityForResult(new Intent()
                            .setType("image/*")
                            .setAction(Intent.ACTION_GET_CONTENT)
                            .addCategory(Intent.CATEGORY_OPENABLE),
                            1);
                }
            }
        });

        // user must be set before refreshInfo, the save handlers and the location check below,
        // since they all read it.
        user = getIntent().getParcelableExtra(USER);

        ((TextView) findViewById(R.id.txtUsername)).setText(user.getUsername());

        // A location lookup starts only when the user has no stored location (null or empty) and
        // Play services report SUCCESS; onConnected then fills the field.
        if ((user.getLocation() == null || "".equals(user.getLocation())) &&
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)==ConnectionResult.SUCCESS) {
            mLocationClient = new LocationClient(this, this, this);
            mLocationClient.connect();
        }

        // On recreation the helper comes back from the bundle and is rebound to this new activity
        // instance with setActivity; on a first start a fresh helper is created.
        if (savedInstanceState != null) {
            imageUri  = savedInstanceState.getParcelable(IMAGE_URI);
            captureHelper = savedInstanceState.getParcelable(CAPTURE_HELPER);
            captureHelper.setActivity(this);
        } else {
            captureHelper = new ImageCaptureHelper(this);
        }

        // Runs after imageUri is restored, so a picture picked before a rotation is shown instead
        // of the stored one.
        refreshInfo();

        // In the guide, the regular action bar layout is hidden and a done control is animated
        // into view instead.
        if (getIntent().getBooleanExtra("com.quavilin.GUIDE", false)) {
            findViewById(R.id.edit_profile_actionbar).setVisibility(View.GONE);
            AnimationHelper.animatedShow(findViewById(R.id.edit_profile_done));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_edit_profile, menu);
        return true;
    }

    /**
     * Guide step: saves the form, then moves on to video capture with the guide flag whether the
     * save succeeds or fails. An error only shows the server message as a toast. This screen is
     * finished, so back does not return to it.
     */
    public void onGuideNext(View v) {
        final Activity activity = this;
        saveInfo(new ResultHandler() {
            @Override
            public void onResult(Result result) {
                // saveInfo has already copied the form fields into user, so this stores the edited
                // values.
                UserUtil.safeUserUpdate(user);
                proceed();
            }

            @Override
            public void onError(Result result) {
                Toast.makeText(EditProfileActivity.this, result.optString("message", ""), Toast.LENGTH_LONG).show();
                proceed();
            }

            private void proceed() {
                finish();
                startActivity(new Intent(activity, VideoCaptureActivity.class)
                        .putExtra("com.quavilin.GUIDE", true));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Up counts as skipping: the edits are dropped without saving and the skip is tracked
            // against the device UUID.
            case android.R.id.home:
                Quavilin.trackEvent(Quavilin.TrackingEventCategory.USER, Quavilin.TrackingEventAction.SKIP_PROFILE, UserUtil.getUUID());
                finish();
                break;
            // Done saves the form. Only on success does it return RESULT_OK with the shown image
            // (the new URI, else the stored URL), bio, location and gender as extras. On error the
            // screen stays open with a toast.
            case R.id.action_edit_profile_done:
                saveInfo(new ResultHandler() {
                    @Override
                    public void onResult(Result result) {
                        UserUtil.safeUserUpdate(user);
                        setResult(RESULT_OK, new Intent()
                                .putExtra("image", imageUri != null ?
                                        imageUri.toString() : user.getProfilePictureUrl())
                                .putExtra("bio", user.getBio())
                                .putExtra("location", user.getLocation())
                                .putExtra("gender", user.getGender()));
                        finish();
                    }

                    @Override
                    public void onError(Result result) {
                        Toast.makeText(EditProfileActivity.this, result.optString("message", ""), Toast.LENGTH_LONG).show();
                    }
                });
                // Tracked as soon as the save starts, before its result is known.
                Quavilin.trackEvent(Quavilin.TrackingEventCategory.USER, Quavilin.TrackingEventAction.SAVE_PROFILE, UserUtil.getUUID());
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Callback for password edit button
     * @param v button view
     */
    public void onEditPassword(View v) {
        startActivity(new Intent(this, EditPasswordActivity.class));
    }

    /**
     * Sends the edited profile fields to the server
     */
    @SuppressLint("WrongViewCast")
    private void saveInfo(final ResultHandler callback) {
        // The form is copied into user first, so user holds the edits even if the request fails,
        // and the request parameters below read them back from user.
        user.setBio(((EditText) findViewById(R.id.bio)).getText().toString());
        user.setLocation(String.valueOf(((TextView) findViewById(R.id.location)).getText()));
        // Gender is coded 1 for male, 0 for female and -1 when no radio button is checked;
        // refreshInfo maps the same codes back.
        int gender;
        switch (((RadioGroup) findViewById(R.id.radio_gender)).getCheckedRadioButtonId()) {
            case R.id.radio_male:
                gender = 1;
                break;
            case R.id.radio_female:
                gender = 0;
                break;
            default:
                gender = -1;
                break;
        }
        user.setGender(gender);

        // onPreExecute shows a blocking loading dialog, which safeOnPostExecute dismisses before
        // passing the result to the callback.
        new SignedCall("user/update.json", "POST") {
            @Override
            protected final void onPreExecute() {
                ModalDialog.loading(getFragmentManager());
                // The picture goes through a separate upload service rather than this request, so
                // the profile call can finish first; the receiver applies the upload's result
                // whenever it arrives.
                if (imageUri != null) {
                    startService(new Intent(getApplicationContext(), UploadService.class)
                            .setAction("com.quavilin.intent.upload")
                            .putExtra("api", QuavilinApi.getUrl("user/uploadPicture.json"))
                            .putExtra("fieldname", "file")
                            .putExtra("uri", imageUri.toString())
                            .putExtra("filename", "file.jpeg")
                            .putExtra("contenttype", "image/jpeg")
                            .putExtra("successmessage", R.string.message_profile_picture_update_success)
                            .putExtra("errormessage", R.string.message_profile_picture_update_failure)
                            .putExtra("uploadtitle", R.string.title_uploading_profile)
                            .putExtra("http.uuid", UserUtil.getUUID())
                            .putExtra("resultreceiver", new ResultReceiver(new Handler()) {
                                @Override
                                protected void onReceiveResult(int resultCode, Bundle resultData) {
                                    // The service's reply text is parsed as a Result; a parse
                                    // failure is only logged and the user is left unchanged.
                                    String resultString = resultData.getString("resultsuccess");

                                    try {
                                        Result result = new Result(resultString);
                                        String picture = result.optString("picture", "");
                                        String chatPicture = result.optString("chatPicture", "");

                                        // Only a reply whose code is 0 is applied; a missing code
                                        // defaults to -1 and the reply is ignored.
                                        if (picture != null && result.optInt("code", -1) == 0) {
                                            // update the user with new values
                                            user.setProfilePictureUrl(picture);
                                            user.setChatPictureUrl(chatPicture);
                                            UserUtil.safeUserUpdate(user);

                                            // update the fields in the edit page
                                            refreshInfo();
                                            // screens waiting for a picture (the chat) go on
                                            sendBroadcast(new Intent("com.quavilin.BROADCAST_REFRESH_PROFILE_PICTURE"));
                                        }
                                    } catch (JSONException e) {
                                        Crashlytics.log(android.util.Log.ERROR, "EditProfileActivity", e.getMessage());
                                    }
                                }
                            }));
                }
            }

            @Override
            protected final void safeOnPostExecute(Result result) {
                ModalDialog.dismiss(getFragmentManager());
                // Errors reported in the result go to onError, the rest to onResult; in both cases
                // the loading dialog is already dismissed.
                if (result.isError()) {
                    callback.onError(result);
                } else {
                    callback.onResult(result);
                }
            }
        }.executeInParallel("bio", user.getBio(), "location", user.getLocation(),
                "sex", user.getGender());
    }

    /**
     * Writes the user's bio, location and gender into the form and shows the picture, preferring
     * the unsaved imageUri over the stored URL. It also runs after a finished upload, overwriting
     * any unsaved text in the fields. Gender -1 calls check(-1), which clears the selection; 1
     * selects male; any other value, such as 0, selects female.
     */
    final void refreshInfo() {
        ((TextView) findViewById(R.id.bio)).setText(user.getBio());
        ((TextView) findViewById(R.id.location)).setText(user.getLocation());
        ((RadioGroup) findViewById(R.id.radio_gender)).check(
                user.getGender() == -1 ? -1 : user.getGender() == 1 ? R.id.radio_male : R.id.radio_female);
        final ImageView profileThumb = (ImageView) findViewById(R.id.profile_thumb);

        if (imageUri != null || user.getProfilePictureUrl() != null) {
            findViewById(R.id.txtTapToAdd).setVisibility(View.GONE);
        }

        imageLoader.displayImage(imageUri != null ? imageUri.toString() : user.getProfilePictureUrl(),
                profileThumb, ThumbnailHelper.USER_DISPLAY);
    }



    // Google Play location service callbacks.
    @Override
    public final void onConnected(Bundle connectionHint) {
        // Uses only the last known position without waiting for a new fix; if that is null,
        // nothing is filled.
        Location location = mLocationClient.getLastLocation();
        if (location != null) {
            Geocoder geocoder = new Geocoder(this);
            try {
                // Asks for at most one address; an IOException from the geocoder is only logged.
                List<Address> result = geocoder.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);

                if (result != null && result.size() > 0) {
                    Address addr = result.get(0);

                    // If the user hasn't entered a location yet...
                    TextView locationView = (TextView) findViewById(R.id.location);
                    // The field is filled only while still empty, so text typed during the lookup
                    // is kept. A locality of "Lyon" in "France" gives "Lyon, France"; with no
                    // locality, only the country name is used.
                    if (locationView.getText() == null || locationView.getText().length() == 0) {
                        // fill in the detected location
                        locationView.setText(addr.getLocality() != null ? addr.getLocality() + ", " + addr.getCountryName() : addr.getCountryName());
                    }
                }
            } catch (IOException e) {
                Log.i("EditProfileActivity", "Unable to get user location", e);
            }
        }
        // The client serves one lookup: it is disconnected and cleared here so onDestroy does not
        // disconnect it again.
        mLocationClient.disconnect();
        mLocationClient = null;
    }

    @Override
    public final void onDisconnected() {
        // Nothing
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        // Nothing
    }

    @Override
    protected void onDestroy() {
        // A lookup still pending when the screen goes releases its client here.
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(IMAGE_URI, imageUri);
        // The capture helper is saved as a parcelable so the restored helper can still handle
        // request code 2 after recreation.
        outState.putParcelable(CAPTURE_HELPER, captureHelper);
    }
}
