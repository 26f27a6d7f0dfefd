/*
 * Lists the device's email contacts for selection and, after the confirmation screen returns,
 * sends the selected ones as invitations. The emails map is shared state: it is filled while
 * reading contacts, passed to the list adapter, emptied or refilled by the select-all box, and in
 * onActivityResult every entry left in it becomes a receiver in the user/invite.json call. onSend
 * starts the confirmation screen, which supplies the sender's name on RESULT_OK.
 */
package com.quavilin.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.quavilin.Quavilin;
import com.quavilin.R;
import com.quavilin.adapters.ContactsPickerAdapter;
import com.quavilin.api.SignedCall;
import com.quavilin.fragments.dialog.ModalDialog;
import com.quavilin.migration.Result;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsPickerActivity extends QuavilinActivity {

    /**
     * Maps email address to display name; keys are unique, so each address is held once.
     */
    Map<String, String> emails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contacts_picker);

        // The query, the list building and the adapter setup run as one task on the UI thread,
        // between showing and dismissing the loading dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ModalDialog.loading(getFragmentManager());
                Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

                String[] projection = new String[]{
                        ContactsContract.CommonDataKinds.Email._ID,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Email.DATA1,
                        "display_name",
                };

                // Sorting by display name means that when one address belongs to several contacts,
                // the name that sorts first is kept.
                Cursor cursor = getContentResolver().query(uri, projection, null, null,
                        "display_name COLLATE LOCALIZED ASC");


                List<Map<String, String>> dataList = new LinkedList<Map<String, String>>();
                emails = new HashMap<String, String>();
                // Perf: requesting only the needed columns instead of all of them

                if (cursor.moveToFirst()) {
                    do {
                        final String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                        final String name = cursor.getString(cursor.getColumnIndex("display_name"));

                        // Missing or empty addresses and addresses already seen are skipped, e.g.
                        // two rows with the same address add only the first to both the map and
                        // the list.
                        if (email != null && email.length() > 0 && emails.get(email) == null) {
                            emails.put(email, name);
                            // Each row exposes "name" for the adapter's single bound column and
                            // keeps "email" beside it.
                            dataList.add(new HashMap<String, String>() {{
                                put("name", name);
                                put("email", email);
                            }});
                        }
                        if (cursor.isLast())
                            break;
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();

                final ListView list = (ListView) findViewById(R.id.list);
                // Snapshot of all addresses, taken before any selection change, that select-all
                // restores from.
                final Map<String, String> contactMap = new HashMap<String, String>();
                contactMap.putAll(emails);
                // The adapter gets the same emails map that select-all edits and that is later
                // sent.
                final ContactsPickerAdapter adapter = new ContactsPickerAdapter(ContactsPickerActivity.this,
                        dataList,
                        new String[]{"name"},
                        new int[]{R.id.firstLine},
                        emails);
                CheckBox selectAllCheckBox = (CheckBox) findViewById(R.id.selectAllCheckBox);
                selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Unchecking empties the selection and checking restores every address
                        // from the snapshot; the list is then redrawn.
                        emails.clear();
                        if (isChecked) {
                            emails.putAll(contactMap);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
                list.setAdapter(adapter);
                ModalDialog.dismiss(getFragmentManager());
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked; this activity starts only the confirmation screen for a
        // result.
        switch (resultCode) {
            case RESULT_OK:
                final String username = data.getStringExtra("extra.username");

                // An empty selection closes the screen without sending anything.
                if (emails != null && emails.size() > 0) {
                    final JSONArray array = new JSONArray();
                    for (Map.Entry<String, String> entry : emails.entrySet()) {
                        JSONObject contact = new JSONObject();
                        try {
                            contact.put("email", entry.getKey());
                            contact.put("name", entry.getValue());
                            array.put(contact);
                        } catch (JSONException e) {
                            // A contact that fails to serialise is logged and left out of the
                            // array.
                            Crashlytics.log(Log.ERROR, "ContactsPickerActivity", e.getMessage());
                        }
                    }
                    // Receivers go as one JSON array string with the sender name from the
                    // confirmation result; the screen closes once the call returns, whatever the
                    // outcome, and the tracked count is the number of contacts in the array.
                    new SignedCall("user/invite.json", "POST") {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            ModalDialog.loading(getFragmentManager());
                        }

                        @Override
                        protected void safeOnPostExecute(Result result) {
                            ModalDialog.dismiss(getFragmentManager());
                            Quavilin.trackEvent(Quavilin.TrackingEventCategory.USER,
                                    Quavilin.TrackingEventAction.INVITE,
                                    Integer.toString(array.length()));
                            finish();
                        }
                    }.executeInParallel("receiver", array.toString(), "sender_name", username);
                } else {
                    finish();
                }
                break;
            // Cancelling, like any other result code, just closes the picker.
            case RESULT_CANCELED:
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    public void onLater(View v) {
        finish();
    }

    public void onSend(View v) {
        // The menu id R.id.action_continue is reused as the request code.
        startActivityForResult(new Intent(this, ContactsPickerConfirmActivity.class), R.id.action_continue);
    }
}
