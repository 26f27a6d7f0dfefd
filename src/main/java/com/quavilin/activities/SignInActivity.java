/*
 * Validates the username and password fields and hands them to doLogin, shows a modal loading
 * dialog while work is in progress, and supplies the intents to start after a successful login;
 * SignUpActivity reuses launchIntents for the same purpose.
 */
package com.quavilin.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.quavilin.R;
import com.quavilin.fragments.dialog.ForgotPasswordDialog;
import com.quavilin.fragments.dialog.ModalDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Sign in with username and password, or with a social account.
 */
public class SignInActivity extends AbsLoginActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in_activity);
    }

    public void onLogin(View v) {
        final EditText username = getView(R.id.auth_username);
        final EditText password = getView(R.id.password);
        // Only the first empty field gets an error, username before password, and nothing is sent
        // until both have text.
        if (TextUtils.isEmpty(username.getText())) {
            username.setError(getString(R.string.error_field_required));
        } else if (TextUtils.isEmpty(password.getText())) {
            password.setError(getString(R.string.error_field_required));
        } else {
            doLogin(username.getText().toString(), password.getText().toString());
        }
    }

    public void onForgot(View v) {
        new ForgotPasswordDialog().show(getFragmentManager(), "forgot");
    }

    @Override
    protected List<Intent> getLaunchIntents() {
        return launchIntents(this);
    }

    /**
     * MainActivity as the root of a new task, told that the user has just logged in, then the
     * screen the landing page was asked for, when it is one of this app's.
     */
    static List<Intent> launchIntents(Activity activity) {
        final List<Intent> intents = new ArrayList<Intent>(2);
        // CLEAR_TASK together with NEW_TASK drops every activity of the current task, so
        // MainActivity becomes its root and back does not return to the login screens.
        intents.add(new Intent(activity, MainActivity.class)
                .putExtra("com.quavilin.main_activity.USER", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        final Intent target = activity.getIntent().getParcelableExtra("com.quavilin.landing.ACTIVITY");
        if (target != null) {
            final ComponentName component = target.resolveActivity(activity.getPackageManager());
            // The target is kept only when it resolves to an activity in this package; otherwise
            // just MainActivity is started. Setting the resolved component pins the intent to that
            // activity.
            if (component != null && activity.getPackageName().equals(component.getPackageName())) {
                intents.add(target.setComponent(component));
            }
        }
        return intents;
    }

    @Override
    public void showProgress() {
        // Progress uses ModalDialog's static helpers on this activity's FragmentManager;
        // hideProgress calls its dismiss.
        ModalDialog.loading(getFragmentManager());
    }

    @Override
    public void hideProgress() {
        ModalDialog.dismiss(getFragmentManager());
    }
}
