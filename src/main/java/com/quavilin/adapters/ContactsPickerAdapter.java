/*
 * Lists contacts as checkable rows and keeps the caller's email-to-name map in step with the
 * checkboxes, so the map holds the selection.
 */
package com.quavilin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;

import com.quavilin.R;

import java.util.List;
import java.util.Map;

public final class ContactsPickerAdapter extends SimpleAdapter {

  private final Map<String, String> emails;

  public ContactsPickerAdapter(Context context, List<? extends Map<String, ?>> data,
      String[] from, int[] to, Map<String, String> emails) {
    super(context, data, R.layout.picker_item, from, to);
    this.emails = emails;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    // Passing null makes SimpleAdapter build a fresh row each time, so setChecked runs before any
    // listener is attached and can't change the map.
    final View view = super.getView(position, null, parent);
    final CheckBox checkBox = (CheckBox) view.findViewById(R.id.listPickerCheckBox);
    final String email = (String) ((Map<?, ?>) getItem(position)).get("email");
    final String name = (String) ((Map<?, ?>) getItem(position)).get("name");

    // A row counts as checked when its email maps to a non-null name.
    checkBox.setChecked(emails.get(email) != null);
    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          emails.put(email, name);
        } else {
          emails.remove(email);
        }
      }
    });

    return view;
  }
}
