/*
 * Validates username, e-mail and password and passes them to doRegister, using the same progress
 * dialog and post-login intents as SignInActivity.
 */
package com.quavilin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.quavilin.R;
import com.quavilin.fragments.dialog.ModalDialog;

import java.util.List;

/**
 * Creates an account from username, e-mail and password, or from a social account.
 */
public class SignUpActivity extends AbsLoginActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_activity);
    }

    public void onRegister(View v) {
        final EditText username = getView(R.id.username);
        final EditText email = getView(R.id.email);
        final EditText password = getView(R.id.password);
        // Errors from an earlier attempt are cleared first, so only the field that fails now shows
        // one.
        username.setError(null);
        email.setError(null);
        password.setError(null);
        // Checks run in field order and stop at the first failure; the e-mail must match
        // EMAIL_ADDRESS_PATTERN as a whole, since matches() is used.
        if (TextUtils.isEmpty(username.getText())) {
            username.setError(getString(R.string.error_field_required));
        } else if (!EMAIL_ADDRESS_PATTERN.matcher(email.getText()).matches()) {
            email.setError(getString(R.string.error_invalid_email));
        } else if (TextUtils.isEmpty(password.getText())) {
            password.setError(getString(R.string.error_field_required));
        } else {
            // doRegister takes username, then password, then e-mail, which differs from the field
            // order above.
            doRegister(username.getText().toString(), password.getText().toString(), email.getText().toString());
        }
    }

    @Override
    protected List<Intent> getLaunchIntents() {
        return SignInActivity.launchIntents(this);
    }

    @Override
    public void showProgress() {
        ModalDialog.loading(getFragmentManager());
    }

    @Override
    public void hideProgress() {
        ModalDialog.dismiss(getFragmentManager());
    }
}
