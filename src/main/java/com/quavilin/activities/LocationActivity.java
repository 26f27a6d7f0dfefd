/*
 * Shows a map with a single marker and, in update mode, lets the user pick a position and return
 * it. onCreate reads the title, the update flag and a starting position. Without Play Services it
 * returns result code 404 carrying the availability code, which handleLocationError turns into a
 * dialog in the caller. In update mode with no starting position, onStart connects the location
 * client, and the device location moves the marker. Done returns the marker position with
 * RESULT_OK.
 */
package com.quavilin.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quavilin.R;
import com.quavilin.utils.Log;

public class LocationActivity
        extends QuavilinActivity
        implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
                   LocationListener {
    private final static String TAG = LocationActivity.class.getSimpleName();

    private LocationClient mLocationClient;
    private boolean updateMode;
    private Marker mMarker;
    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_location);

        final Intent intent = getIntent();
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        if (intent.hasExtra("com.quavilin.location_activity.TITLE")) {
            actionBar.setTitle(intent.getStringExtra("com.quavilin.location_activity.TITLE"));
        } else {
            actionBar.setTitle(R.string.change_position_title);
        }

        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // 404 is a custom result code. The Play Services status goes under "code", where
            // handleLocationError reads it.
            setResult(404, new Intent().putExtra("code", resultCode));
            finish();
        } else {
            mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
            if (mMap == null) {
                Crashlytics.log(android.util.Log.WARN, TAG, "GoogleMap is null");
                Toast.makeText(this, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // updateMode is then overwritten from the intent, with false as the default.
                updateMode = false;
                mLocationClient = new LocationClient(this, this, this);

                updateMode = intent.getBooleanExtra("com.quavilin.location_activity.UPDATE", false);
                LatLng actualPosition = intent.getParcelableExtra("com.quavilin.location_activity.POSITION");

                MarkerOptions markerOptions = new MarkerOptions()
                        .draggable(updateMode);

                if (actualPosition != null) {
                    // Zoom 0 is the widest map level.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(actualPosition, 0));
                    markerOptions.position(actualPosition);
                } else {
                    // (0,0) stands for no position given; onStart tests for it to decide whether
                    // to fetch the device location.
                    markerOptions.position(new LatLng(0, 0));
                }

                mMarker = mMap.addMarker(markerOptions);
                // The my-location layer is shown only while editing.
                mMap.setMyLocationEnabled(updateMode);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;
        // Outside update mode the menu stays empty, with no Done item.
        if (updateMode) {
            getMenuInflater().inflate(R.menu.virtual_location_menu, menu);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up returns RESULT_CANCELED with no data.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.action_done:
                setResult(RESULT_OK, new Intent()
                        .putExtra("com.quavilin.location_activity.POSITION", mMarker.getPosition()));
                finish();
                break;
            default:
                // Any item other than Up and Done throws.
                throw new IllegalArgumentException("Unknown item clicked " + item);
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Connects only when no position was passed in. Otherwise the user is told to set the
        // marker by hand.
        if (updateMode && mMarker.getPosition().equals(new LatLng(0, 0))) {
            mLocationClient.connect();
            Toast.makeText(this, R.string.location_waiting_for_pos, Toast.LENGTH_LONG).show();
        } else if (updateMode) {
            Toast.makeText(this, R.string.location_click_to_set, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Checked first because the client connects only in the no-position branch of onStart.
        if (mLocationClient.isConnected()) {
            mLocationClient.disconnect();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // The S key toggles between satellite and normal map types; every other key goes to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_S) {
            mMap.setMapType(mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_SATELLITE);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public final void onConnected(Bundle bundle) {
        // The last known location, when there is one, is applied at once. Updates from a default
        // LocationRequest then follow until onStop disconnects.
        final Location loc = mLocationClient.getLastLocation();
        if (loc != null) {
            onLocationChanged(loc);
        }

        mLocationClient.requestLocationUpdates(LocationRequest.create(), this);
    }

    @Override
    public final void onDisconnected() {

    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                // Starts the Play Services resolution screen with request code 0.
                connectionResult.startResolutionForResult(this, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.w(TAG, "Unable to start intent", e);
            }
        } else {
            Toast.makeText(this, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Each update moves the marker, overwriting any drag the user made since the previous one,
        // and re-centres the camera at zoom 0.
        mMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mMarker.getPosition(), 0));
    }

    /**
     * Call this with the result intent from this activity. It does nothing for a null intent or
     * one without "code". getErrorDialog can return null, in which case nothing is shown.
     */
    public static void handleLocationError(Intent intent, Activity caller) {
        if (intent != null && intent.hasExtra("code")) {
            final Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
                    intent.getIntExtra("code", 0), caller, 0
            );

            if (errorDialog != null) {
                errorDialog.show();
            }
        }
    }
}
