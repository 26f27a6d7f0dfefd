/*
 * Compound view that inflates its own layout into itself and wires a clear button to empty the
 * text field. Every constructor calls init, so the child views exist however the view is created.
 */
package com.quavilin.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavilin.R;

public class ClearableAutocompletionEditText extends RelativeLayout {

    public ClearableAutocompletionEditText(Context context) {
        super(context);
        init();
    }

    public ClearableAutocompletionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableAutocompletionEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.clearable_autocompletion_edit_text, this, true);

        // The handler looks up the friends view on each click, so the inflated layout must contain
        // both clear_input and friends.
        findViewById(R.id.clear_input).setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                ((TextView) findViewById(R.id.friends)).setText("");
            }
        });
    }

}
