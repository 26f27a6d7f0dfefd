/*
 * Shows an HTML page stored as a raw resource, with the resource id taken from the fragment
 * arguments, in a text view with clickable links. A read failure is logged and a toast is shown,
 * leaving the text view empty.
 */
package com.quavilin.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.quavilin.R;
import com.quavilin.utils.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class StaticPage extends QuavilinFragment {
  private static final String TAG = StaticPage.class.getSimpleName();

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View root;

    root = inflater.inflate(R.layout.static_page, container, false);
    {
      final int contentId;

      contentId = getArguments().getInt("com.quavilin.static_page.URL", -1);
      // The -1 default marks a missing argument, which is rejected before any view work.
      if (contentId == -1) {
        throw new IllegalArgumentException("EXTRA_URL is required to show page");
      }
      try {
        final TextView contentView;

        contentView = (TextView) root.findViewById(R.id.content);
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        // Every tab and newline is removed before parsing, so only HTML tags shape the text; words
        // split across lines join without a space.
        contentView.setText(Html.fromHtml(readContents(contentId).replaceAll("[\\t\\n]", "")));
      } catch (IOException exception) {
        Log.e(TAG, "Unable to show page", exception);
        Toast.makeText(getActivity(), R.string.something_went_wrong, Toast.LENGTH_LONG).show();
      }
    }
    return root;
  }

  private String readContents(int contentId) throws IOException {
    // Closer closes every registered stream when the method ends, even when the copy throws.
    final Closer closer = Closer.create();
    try {
      final ByteArrayOutputStream baos;

      baos = closer.register(new ByteArrayOutputStream());
      ByteStreams.copy(closer.register(new BufferedInputStream(getResources().openRawResource(contentId))), baos);
      return baos.toString("UTF-8");
    } catch (IOException e) {
      // rethrow passes the IOException on, and close then adds any closing failures to it rather
      // than hiding it.
      throw closer.rethrow(e);
    } finally {
      closer.close();
    }
  }
}
