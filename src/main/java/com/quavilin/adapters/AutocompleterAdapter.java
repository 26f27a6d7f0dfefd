/*
 * Feeds a username autocomplete list with entries shown as "@name". A set of bare names tracks
 * what was already added, so a name entered twice appears only once.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.quavilin.R;

import java.util.HashSet;
import java.util.Set;

public final class AutocompleterAdapter extends ArrayAdapter<String> {

    private Set<String> autocompletionData = new HashSet<>();

    public AutocompleterAdapter(Context context) {
        super(context, R.layout.autocomplete_item);
    }

    public final void addUsernames(Set<String> usernames) {

        for (String username : usernames) {
            addUsername(username);
        }
    }

    public final void addUsername(String username) {
        // The set holds names without the "@" prefix, so the membership check compares bare names.
        if (!autocompletionData.contains(username)) {
            super.add("@" + username);
            autocompletionData.add(username);
        }
    }
}
