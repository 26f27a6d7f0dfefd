/*
 * Hosts a single ChatFragment in R.id.content; the tag lookup means a fragment restored after
 * recreation is reused instead of a second one being added.
 */
package com.quavilin.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.quavilin.R;
import com.quavilin.fragments.ChatFragment;

@Deprecated
public class ChatActivity extends QuavilinActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        FragmentManager manager = getFragmentManager();
        if (manager.findFragmentByTag("chat_fragment") == null) {
            ChatFragment fragment = new ChatFragment();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.content, fragment, "chat_fragment");
            transaction.commit();
        }
    }
}
