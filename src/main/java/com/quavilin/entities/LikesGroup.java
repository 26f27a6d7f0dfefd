/*
 * Builds the styled "who liked this" line for a list of names: the constructor turns the list into
 * a short sentence and, for four or more names, a full sentence. Each sentence is a
 * SpannableString with its name ranges styled by TextAppearance_LikerName, and getSpannable
 * chooses between them by isExpanded. The names are also kept as a set.
 */
package com.quavilin.entities;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;

import com.quavilin.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LikesGroup extends AbstractComment {

    private final Spannable shortSpan;
    private final Spannable fullSpan;
    /**
     * Holds the given names, so duplicates collapse; getUsernames returns this live set, not a
     * copy.
     */
    private Set<String> usernames = new HashSet<>();
    private boolean isExpanded;

    public LikesGroup(final Context context, final List<String> names) {

        final String and = " " + context.getString(R.string.likes_and) + " ";
        final String others = " " + context.getString(R.string.likes_others);
        final String liked = " " + context.getString(R.string.likes_liked);
        String shortText = null;
        CharSequence fullText = null;
        isExpanded = false;
        // Each int[] holds a start and an exclusive end offset into the text. The liked suffix is
        // appended after the names, so these offsets stay valid.
        final List<int[]> shortSpans = new ArrayList<>(3);
        final List<int[]> fullSpans = new ArrayList<>(names.size());

        final int size = names.size();
        if (size > 0) {
            usernames.addAll(names);
        }

        // A single name is the whole short text. An empty list falls through to the last branch,
        // where names.get(0) throws IndexOutOfBoundsException.
        if (size == 1) {
            shortText = names.get(0);
            shortSpans.add(new int[]{0, shortText.length()});
        } else if (size == 2) {
            shortText = names.get(0) + and + names.get(1);
            shortSpans.add(new int[]{0, names.get(0).length()});
            // If the and string has length L, the names Ann and Bob give the spans [0,3] and
            // [3+L,6+L].
            shortSpans.add(new int[]{names.get(0).length() + and.length(), names.get(0).length() + and.length() + names.get(1).length()});
        } else if (size == 3) {
            shortText = names.get(0) + ", " + names.get(1) + and + names.get(2);
            int prev = names.get(0).length();
            shortSpans.add(new int[]{0, prev});
            prev += 2;
            shortSpans.add(new int[]{prev, prev + names.get(1).length()});
            prev += names.get(1).length() + and.length();
            shortSpans.add(new int[]{prev, prev + names.get(2).length()});
        } else {
            // With four or more names, only the first two are shown, followed by the count of the
            // rest. For five names the tail is 3 plus the others string, and the third span styles
            // that count together with others, including its leading space.
            shortText = names.get(0) + ", " + names.get(1) + and + (size - 2) + others;
            int prev = names.get(0).length();
            shortSpans.add(new int[]{0, prev});
            prev += 2;
            shortSpans.add(new int[]{prev, prev + names.get(1).length()});
            prev += names.get(1).length() + and.length();
            shortSpans.add(new int[]{prev, prev + String.valueOf(size - 2).length() + others.length()});

            int count = 0;
            StringBuilder sb = new StringBuilder();
            // Puts a comma before each middle name and the and string before the last. For the
            // names A, Bb, C, D with an and string of length L, the spans are [0,1], [3,5], [7,8]
            // and [8+L,9+L].
            for (int i = 0; i < size; i++) {
                if (i == size - 1) {
                    sb.append(and);
                    count += and.length();
                } else if (i > 0) {
                    sb.append(", ");
                    count += 2;
                }
                sb.append(names.get(i));
                fullSpans.add(new int[]{count, count + names.get(i).length()});
                count += names.get(i).length();
            }
            fullText = sb;
        }
        shortSpan = new SpannableString(shortText + liked);
        for (int[] span : shortSpans) {
            shortSpan.setSpan(new TextAppearanceSpan(context, R.style.TextAppearance_LikerName), span[0], span[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // fullText stays null for three or fewer names, so fullSpan is null and getSpannable falls
        // back to the short form.
        if (fullText != null) {
            fullSpan = new SpannableString(fullText + liked);
            for (int[] span : fullSpans) {
                fullSpan.setSpan(new TextAppearanceSpan(context, R.style.TextAppearance_LikerName), span[0], span[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            fullSpan = null;
        }
    }

    public final Set<String> getUsernames() {
        return usernames;
    }

    @Override
    public final boolean isLikesGroup() {
        return true;
    }

    @Override
    public final int getId() {
        // Every LikesGroup returns id 0, so ids cannot tell two groups apart.
        return 0;
    }

    public final Spannable getSpannable() {
        return isExpanded && fullSpan != null ? fullSpan : shortSpan;
    }
}
