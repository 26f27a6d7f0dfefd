/*
 * Lets the user write feedback and send it by email. The send action builds a mailto URI whose
 * body holds the typed text plus app version, device model, user UUID and SDK level, then hands it
 * to an email app.
 */
package com.quavilin.activities;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.quavilin.Quavilin;
import com.quavilin.R;
import com.quavilin.utils.UserUtil;

public class FeedbackActivity extends QuavilinActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar is used without a null check, so this screen relies on its theme
        // providing one.
        ActionBar ab = getActionBar();
        ab.setTitle(R.string.title_settings_questions_or_feedback);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_feedback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_feedback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_send_feedback_send:
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // Uri.encode escapes the whole body, including the CRLF separators, so the typed
                // text cannot break the query string.
                intent.setData(Uri.parse("mailto:feedback@company.example?subject=Feedback" +
                        "&body=" + Uri.encode(((TextView)findViewById(R.id.feedback)).getText() +
                        "\r\n\r\n\r\nQuaviLin Version: " + Quavilin.versionName +
                        "\r\n\r\n\r\nDevice: " + Build.MODEL +
                        "\r\n\r\n\r\nUUID: " + UserUtil.getUUID() +
                        "\r\n\r\n\r\nVersion SDK: " + Integer.toString(Build.VERSION.SDK_INT))));
                try {
                    startActivity(intent);

                    // The screen closes only once an email app has accepted the intent.
                    finish();
                } catch (ActivityNotFoundException e) {
                    // Without an email app the screen stays open with the text.
                    Toast.makeText(this, R.string.error_generic, Toast.LENGTH_LONG).show();
                }

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
