/*
 * Static view helpers: visibility changes for ids looked up on an Activity or a View, binding of
 * (id, value) pairs onto views by widget type, hiding the soft keyboard and dp-to-pixel
 * conversion. Builder collects pairs against an Activity's Window or a View, and its render call
 * goes to the matching render overload, which shares one binding loop.
 */
package com.quavilin.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

/**
 * Util class for manipulating ViewGroups and Views.
 */
public class RenderUtil {

    private static final String TAG = RenderUtil.class.getSimpleName();

    /**
     * When view is null nothing is hidden, though the service is still looked up.
     */
    public static void hideKeyboard(final View view, Context context) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void gone(Activity activity, int... ids) {
        renderInternal(activity, null, ids, View.GONE);
    }

    /**
     * activity takes precedence; when it is null, view must be non-null. An id that is not found
     * gives null from findViewById and a NullPointerException.
     */
    private static void renderInternal(Activity activity, View view, int[] ids, final int visibility) {
        for (int id : ids) {
            if (activity != null) {
                activity.findViewById(id).setVisibility(visibility);
            }
            else {
                view.findViewById(id).setVisibility(visibility);
            }
        }
    }

    public static void gone(View view, int... ids) {
        renderInternal(null, view, ids, View.GONE);
    }

    public static void hide(Activity activity, int... ids) {
        renderInternal(activity, null, ids, View.INVISIBLE);
    }

    public static void hide(View view, int... ids) {
        renderInternal(null, view, ids, View.INVISIBLE);
    }

    public static void show(Activity activity, int... ids) {
        renderInternal(activity, null, ids, View.VISIBLE);
    }

    public static void show(View view, int... ids) {
        renderInternal(null, view, ids, View.VISIBLE);
    }

    /**
     * The cast is unchecked, so T is taken from the assignment at the call site.
     */
    public static <T> T getView(View view, int id) {
        try {
            return (T) view.findViewById(id);
        } catch (ClassCastException e) {
            android.util.Log.e(TAG, "Could not cast View to concrete class.", e);
            throw e;
        }
    }

    public static void render(Window window, List<Pair<Integer, Object>> models) {
        renderInternal(window, null, models);
    }

    /**
     * window takes precedence over view. Pairs whose id is not found or whose value is null are
     * skipped. The type checks are separate ifs, so a view matching more than one type gets each
     * binding.
     */
    private static void renderInternal(Window window, View view, List<Pair<Integer, Object>> models) {
        final ImageLoader loader = ImageLoader.getInstance();
        for (Pair<Integer, Object> pair : models) {
            final View v;
            if (window != null) {
                v = window.findViewById(pair.first);
            }
            else {
                v = view.findViewById(pair.first);
            }
            if (v == null || pair.second == null) {
                continue;
            }
            if (v instanceof TextView) {
                // A Typeface value sets the font; any other value is shown as its toString text.
                if (pair.second instanceof Typeface) {
                    ((TextView) v).setTypeface((Typeface) pair.second);
                }
                else {
                    ((TextView) v).setText(pair.second.toString());
                }
            }
            // The value must be an Integer holding the id of the button to check.
            if (v instanceof RadioGroup) {
                ((RadioGroup) v).check((Integer) pair.second);
            }
            if (v instanceof ImageView) {
                // The value's text is passed to the shared ImageLoader as the image address.
                loader.displayImage(pair.second.toString(), (ImageView) v);
            }
        }
    }

    public static void render(View view, List<Pair<Integer, Object>> models) {
        renderInternal(null, view, models);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 3dp at density 1.5 is 4.5,
     * plus 0.5 gives 5.
     */
    public static int toPx(int dp, Context ctx) {
        float conversion = ctx.getResources().getDisplayMetrics().density;
        double px = dp * conversion;
        return (int)(px + 0.5);
    }

    /**
     * Exactly one of window or view is set, depending on the constructor; add returns this for
     * chaining, and pairs are bound in the order added.
     */
    public static final class Builder {

        private List<Pair<Integer, Object>> model = new LinkedList<Pair<Integer, Object>>();
        private Window window;
        private View view;

        public Builder(Activity activity) {
            window = activity.getWindow();
        }

        public Builder(View view) {
            this.view = view;
        }

        public Builder add(Integer id, Object value) {
            model.add(new Pair<Integer, Object>(id, value));
            return this;
        }

        /**
         * The model is kept after rendering, so calling render again binds the same pairs again.
         */
        public void render() {
            if (window != null) {
                RenderUtil.render(window, model);
            }
            else {
                RenderUtil.render(view, model);
            }
        }
    }
}
