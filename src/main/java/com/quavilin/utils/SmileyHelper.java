/*
 * Turns text emoticon codes into inline icons and inserts a picked smiley's code into an edit
 * field. setText walks every Smiley in declaration order and calls substituteSmiley for each one.
 * That call covers every occurrence of the smiley's codes with an ImageSpan and overwrites the
 * matched characters with spaces. Because each later pass re-reads the text, codes already
 * replaced can no longer match a later smiley. handleSmileyActivityResult takes a Smiley from a
 * picker result and inserts that smiley's first code at the cursor.
 */
package com.quavilin.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.quavilin.R;

import java.util.Arrays;

/**
 * Static utility class that performs functions that are related to Quavilin's smileys.
 */
public final class SmileyHelper {

    /**
     * Declaration order is the matching order, so codes that contain other smileys' codes must
     * come earlier. For example, INNOCENT's "O:)" is handled before SMILE's ":)", so "O:)" becomes
     * one innocent icon, not "O" plus a smile.
     */
    public enum Smiley {
        JOYFUL("Joyful", R.drawable.joyful, new String[]{"^_^", "^-^", "^^", ":))", ":-))"}),
        ANNOYED("Annoyed", R.drawable.annoyed, new String[]{">:o", ">:-o", ">:O", ">:-O", "X(", "X-(", "x(", "x-(", ":@", "<_<"}),
        CRYING("Crying", R.drawable.crying, new String[]{":'(", "='("}),
        POUTY("Pouty", R.drawable.pouty, new String[]{":|", "=|", ":-|"}),
        GASP("Gasp", R.drawable.gasp, new String[]{":-O", ":O", ":-o", ":o", ":-0", "=-O", "=-o", "=o", "=O"}),
        GRIN("Grin", R.drawable.grin, new String[]{":-d", ":d", ":-D", ":D", ":d", "=D", "=-D"}),
        INNOCENT("Innocent", R.drawable.innocent, new String[]{"O:)", "o:)", "o:-)", "O:-)", "0:)", "0:-)"}),
        KISSING("Kissing", R.drawable.kiss, new String[]{":-*", ":*"}),
        TONGUE("Tongue", R.drawable.tongue_smile, new String[]{":P", "=P", "=p", ":-P", ":p", ":-p", ":b"}),
        COOL("Cool", R.drawable.cool, new String[]{"B)", "B-)", "8)"}),
        WINK("Wink", R.drawable.wink, new String[]{";)", ";-)", ";>"}),
        HAPPY("Happy", R.drawable.happy, new String[]{"=)", "=-)", "=))"}),
        ALIEN("Alien", R.drawable.alien, new String[]{"=:)", "(alien)"}),
        SHOCKED("Shocked", R.drawable.shocked, new String[]{"o_O", "o_0", "O_O", "o_o", "O_o", "0_o", "o0", "0o", "oO", "Oo", "0_0"}),
        DEVILISH("Devilish", R.drawable.devilish, new String[]{">:)"}),
        UNCERTAIN("Uncertain", R.drawable.uncertain, new String[]{":\\", ":/", "=/", "=\\", ":-/", ":-\\", ":s", ":-S", ":-s", ":S"}),
        LOL("Lol", R.drawable.lol, new String[]{"(LOL)"}),
        NINJA("Ninja", R.drawable.ninja, new String[]{"(:)", "(ph33r)", "(ph34r)"}),
        PINCHED("Pinching Eyes/Whatever!", R.drawable.pinched, new String[]{">_<"}),
        RIGHTFUL("Rightful", R.drawable.rightful, new String[]{"(police)", "(cop)", "{):)"}),
        UNHAPPY("Unhappy", R.drawable.unhappy, new String[]{":(", "=(", "=-(", ":-("}),
        SICK("Sick", R.drawable.sick, new String[]{":&", ":-&"}),
        SIDEWAYS("Smiling Sideways", R.drawable.sideways, new String[]{"=]"}),
        SLEEPING("Sleeping", R.drawable.sleeping, new String[]{"-_-", "-.-", "(-.-)", "|)", "|-)", "I-)", "I-|"}),
        W00T("W00T!", R.drawable.woot, new String[]{"(woot)", "(w00t!)", "(wOOt)"}),
        WHISTLING("Whistling", R.drawable.whistling, new String[]{":-\"", ":-'", ":-`"}),
        LUV("Luv You!", R.drawable.luv, new String[]{":-X", ":-xX", ":x", "(wubya)", "(wubyou)", "(wub)"}),
        BANDIT("Bandit", R.drawable.bandit, new String[]{"(bandit)", ":(>"}),
        SMILE("Smile", R.drawable.smile, new String[]{":-)", ":)"}),
        THUMB_UP("Thumb Up", R.drawable.thumb_up, new String[]{"(thumb)"});

        private String title;
        private int drawable;
        /**
         * The getter returns this array itself, which is why substituteSmiley sorts a clone and
         * not this array.
         */
        private String[] substitutions;

        Smiley(String title, int drawable, String[] substitutions) {
            this.title = title;
            this.drawable = drawable;
            this.substitutions = substitutions;
        }

        public final int getDrawable() {
            return drawable;
        }

        public final String[] getSubstitutions() {
            return substitutions;
        }
    }

    /**
     * Format a textview with String and substitute smileys by icons
     *
     * @param smileyTextView textview widget to format
     * @param textToFormat   string to format
     */
    public static void setText(TextView smileyTextView, String textToFormat) {
        // The extra space means a code that ends the message is never the last character, and the
        // displayed text always ends in one more space.
        textToFormat += " ";
        SpannableStringBuilder builder = new SpannableStringBuilder(textToFormat);
        for (Smiley smiley : Smiley.values()) {
            substituteSmiley(smiley, builder, smileyTextView);
        }
        smileyTextView.setText(builder);
    }

    /**
     * Substitute a smiley by its image
     *
     * @param smiley         smiley object
     * @param builder        SpannableStringBuilder to modify
     * @param smileyTextView textview widget to format
     */
    private static void substituteSmiley(Smiley smiley, SpannableStringBuilder builder, TextView smileyTextView) {
        // One Drawable instance is shared by every span this smiley creates in the builder.
        Drawable smileyDrawable = smileyTextView.getResources().getDrawable(smiley.getDrawable());
        // 20 is converted by RenderUtil.toPx with the view's context, and the result is used as
        // both width and height of the icon bounds.
        int size = RenderUtil.toPx(20, smileyTextView.getContext());
        smileyDrawable.setBounds(0, 0, size, size);
        // Longer codes go first, so HAPPY's "=))" is not cut short by its own "=)".
        final String[] substitutions = smiley.getSubstitutions().clone();
        Arrays.sort(substitutions, (a, b) -> b.length() - a.length());
        for (String substitution : substitutions) {
            // The text is read again for each code, so blanks written by earlier codes and earlier
            // smileys are already visible here.
            String text = builder.toString();
            // Each search resumes after the end of the previous match, so overlapping hits are
            // skipped. With "^^^ ", "^^" matches at 0, then the search from 2 finds only "^ ", so
            // the third caret stays as text.
            for (int i = text.indexOf(substitution); i >= 0; i = text.indexOf(substitution, i + substitution.length())) {
                builder.setSpan(new ImageSpan(smileyDrawable, ImageSpan.ALIGN_BASELINE), i, i + substitution.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                // blank out the matched text with spaces of the same length
                char[] spaces = new char[substitution.length()];
                Arrays.fill(spaces, ' ');
                // The replacement has the same length as the code, so positions found in the
                // snapshot text stay valid for the builder while the loop continues.
                builder.replace(i, i + substitution.length(), new String(spaces));

                // The loop stops once a match reaches the end of the snapshot, so it never
                // searches from past the end.
                if (i + substitution.length() >= text.length()) {
                    break;
                }
            }
        }
    }

    /**
     * Handle the result of selecting a smiley
     *
     * @param requestCode request code for the activity
     * @param resultCode  result code for the activity
     * @param data        intent of the activity
     * @param textField   textview widget to format
     */
    public static void handleSmileyActivityResult(int requestCode, int resultCode, Intent data, EditText textField) {
        // Cancelled results and results without data are ignored.
        if (resultCode != Activity.RESULT_OK || data == null) {
            // Cancelled results and results without data leave the field untouched.
            return;
        }

        switch (requestCode) {
            // 3311 is the only request code this method reacts to; any other code falls through
            // without effect.
            case 3311:
                Smiley smiley = (Smiley) data.getExtras().get("smiley");
                if (textField != null) {
                    // The smiley's first code is inserted, e.g. ":-)" for SMILE. Later rendering
                    // through setText turns it back into the icon.
                    textField.getText().insert(textField.getSelectionStart(), smiley.getSubstitutions()[0]);
                }
                break;
        }
    }
}
