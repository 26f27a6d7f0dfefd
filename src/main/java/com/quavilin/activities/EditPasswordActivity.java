package com.quavilin.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.quavilin.R;
import com.quavilin.api.SignedCall;
import com.quavilin.fragments.dialog.ModalDialog;
import com.quavilin.migration.Result;

/**
 * Changes the password of the signed-in user through user/password.json.
 */
public class EditPasswordActivity extends QuavilinActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_password);

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_edit_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_edit_password_done:
                save();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private String textOf(int id) {
        return String.valueOf(((TextView) findViewById(id)).getText());
    }

    private void save() {
        final String password = textOf(R.id.new_password);
        if (password.length() == 0) {
            Toast.makeText(this, R.string.password_empty, Toast.LENGTH_LONG).show();
            return;
        }
        if (!password.equals(textOf(R.id.confirm_password))) {
            Toast.makeText(this, R.string.password_mismatch, Toast.LENGTH_LONG).show();
            return;
        }

        new SignedCall("user/password.json", "POST") {
            @Override
            protected final void onPreExecute() {
                ModalDialog.loading(getFragmentManager());
            }

            @Override
            protected final void safeOnPostExecute(Result result) {
                ModalDialog.dismiss(getFragmentManager());
                if (result.isError()) {
                    Toast.makeText(EditPasswordActivity.this, result.optString("message", ""), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(EditPasswordActivity.this, R.string.password_changed, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }.executeInParallel("old_password", textOf(R.id.old_password), "password", password);
    }
}
