/*
 * Previews the invitation email and returns the user's choice to the contacts picker. The template
 * is loaded from the server into a transparent WebView, keyed by the current user's uuid. onSend
 * returns RESULT_OK with the username under "extra.username"; onLater returns RESULT_CANCELED.
 */
package com.quavilin.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.quavilin.R;
import com.quavilin.api.QuavilinApi;
import com.quavilin.utils.UserUtil;

public class ContactsPickerConfirmActivity extends QuavilinActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_confirm);
        final WebView emailView = (WebView) findViewById(R.id.emailView);
        emailView.setBackgroundColor(Color.TRANSPARENT);
        emailView.loadUrl(QuavilinApi.getUrl("user/getInvitationTemplate"
                + ".html?uuid=" + UserUtil.getUUID()));
    }

    public void onLater(View v) {
        Intent data = new Intent();
        setResult(RESULT_CANCELED, data);
        finish();
    }

    public void onSend(View v) {
        Intent data = new Intent();
        data.putExtra("extra.username", UserUtil.getUsername());
        setResult(RESULT_OK, data);
        finish();
    }
}
