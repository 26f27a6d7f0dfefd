// Stand-in for Google+ sharing (com.google.android.gms.plus.PlusShare), which no registry serves.
// The builder makes a plain text SEND intent for the Google+ app carrying the text, the content
// URL, the call-to-action and the recipients; createPerson makes a minimal Person.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a plain-text SEND intent aimed at the Google+ app, carrying the text, content URL,
 * call-to-action and recipient ids and names as extras; getIntent hands out a copy, so later
 * builder calls leave it unchanged.
 */
public final class PlusShare {

    private PlusShare() {
    }

    public static Person createPerson(final String id, final String displayName) {
        return new Person() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }
        };
    }

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);

        public Builder(Activity launchingActivity) {
            intent.setType("text/plain").setPackage("com.google.android.apps.plus")
                    .putExtra("com.google.android.gms.plus.CALLING_PACKAGE", launchingActivity.getPackageName());
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            intent.putExtra("com.google.android.gms.plus.CONTENT_URL", uri);
            return this;
        }

        public Builder addCallToAction(String label, Uri uri) {
            intent.putExtra("com.google.android.gms.plus.CALL_TO_ACTION_LABEL", label)
                    .putExtra("com.google.android.gms.plus.CALL_TO_ACTION_URL", uri);
            return this;
        }

        public Builder setRecipients(List<Person> recipients) {
            final ArrayList<String> ids = new ArrayList<>();
            final ArrayList<String> names = new ArrayList<>();
            for (Person person : recipients) {
                ids.add(person.getId());
                names.add(person.getDisplayName());
            }
            intent.putStringArrayListExtra("com.google.android.gms.plus.RECIPIENT_IDS", ids)
                    .putStringArrayListExtra("com.google.android.gms.plus.RECIPIENT_NAMES", names);
            return this;
        }

        public Intent getIntent() {
            return new Intent(intent);
        }
    }
}
