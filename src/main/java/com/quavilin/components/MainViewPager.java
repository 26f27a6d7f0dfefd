package com.quavilin.components;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quavilin.R;
import com.quavilin.fragments.DashboardFragment;
import com.quavilin.fragments.MainFragment;

/**
 * A ViewPager for the main screen that only scrolls itself once a nested pager has reached its last page,
 * and which requires a RootAdapter.
 *
 */
public class MainViewPager extends ViewPager {
    private Runnable pagerReset;
    private final Handler handler = new Handler();

    /**
     * Width of the right-edge gutter in pixels, for 16 dp. With a density of 2.0 this is 32 px.
     */
    private final float gutterWidth; // Touches within this distance of the right edge are clamped to its border

    public MainViewPager(Context context) {
        super(context);
        // Scaling by display density keeps the gutter the same physical size on every screen.
        final float density = getContext().getResources().getDisplayMetrics().density;
        gutterWidth = 16 * density;
    }

    public MainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        final float density = getContext().getResources().getDisplayMetrics().density;
        gutterWidth = 16 * density;
    }

    /**
     * ViewPager asks this whether a child under the touch can take the horizontal drag. Only
     * CANNOT_SCROLL returns false and lets this pager take the drag; UNDEFINED counts as
     * scrollable.
     */
    @Override
    protected final boolean canScroll(final View v, final boolean checkV, final int dx, final int x, final int y) {
        return canScrollInner(v, dx, x, y) != ScrollStatus.CANNOT_SCROLL;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Coordinates of the first pointer in the event.
        final int pointerId = MotionEventCompat.getPointerId(ev, 0);
        final int pointerIndex = MotionEventCompat.findPointerIndex(ev, pointerId);

        final float x = MotionEventCompat.getX(ev, pointerIndex);
        final float y = MotionEventCompat.getY(ev, pointerIndex);

        // Restrict what space is being "intercepted" to a specific gutter
        final boolean result;
        // A touch inside the gutter is moved onto the gutter's inner border before the base class
        // sees it. Only x changes. For a width of 1080 and a 32 px gutter, a touch at x=1070 is
        // passed on as x=1048.
        if (getWidth() - gutterWidth < x) {
            final MotionEvent copy = MotionEvent.obtain(ev);
            copy.offsetLocation(getWidth() - gutterWidth - x, 0);
            result = super.onInterceptTouchEvent(copy);
            // The copy came from the MotionEvent pool and is not kept past the call, so it is
            // returned here.
            copy.recycle();
        } else {
            result = super.onInterceptTouchEvent(ev);
        }

        return result;
    }

    /**
     * Detects if the control should allow scrolling - we do this by looking at the children of the view. If there
     * is a view of type ViewPager that's about to scroll "off the end" we want to move to the next pager. If there
     * isn't one we want the touch to go to the current (top-level) pager.
     *
     * @param v The view to check.
     * @param dx The amount of pixels to scroll by horizontally
     * @param x The x coordinate of the touch relative to v.
     * @param y The y coordinate of the touch relative to v.
     * @return One of the ScrollStatus values.
     */
    private int canScrollInner(final View v, final int dx, final int x, final int y) {
        final int result;
        // The root call passes this pager itself, so the v != this check sends it to the child
        // walk instead of treating it as a nested pager.
        if (v != this && v instanceof ViewPager) {
            // The fragment pager may be hosting a webview or similar underneath it
            if(v.getId() == R.id.mainWebView) {
                return ScrollStatus.CAN_SCROLL;
            }
            final ViewPager pager = (ViewPager) v;
            // Can we move off the end of this pager?
            if (pager.getCurrentItem() == pager.getAdapter().getCount() - 1 && dx < 0) {
                // Reset the inner pager to its first page after a delay
                if (pagerReset != null)
                    handler.removeCallbacks(pagerReset);

                pagerReset = new Runnable() {
                    @Override
                    public void run() {
                        // The reset jumps to the first page without animation.
                        pager.setCurrentItem(0, false);
                    }
                };
                handler.postDelayed(pagerReset, 2000);

                // We left the first page and the page about to come into focus is mock so we set the details fragment
                if(MainViewPager.this.getCurrentItem() == 0 && MainViewPager.this.getAdapter().getTag(1).equals("mock")) {
                    if(pager.getAdapter() instanceof DashboardFragment.SlidingAdapter) {
                        final DashboardFragment.SlidingAdapter slidingAdapter = (DashboardFragment.SlidingAdapter) pager.getAdapter();
                        MainViewPager.this.getAdapter().setDetailsFragment(slidingAdapter.getDetailsType());
                    }
                }

                result = ScrollStatus.CANNOT_SCROLL;
            } else
                result = ScrollStatus.CAN_SCROLL;
        } else if ((v.getId() == R.id.listThumbViewPager) || (v.getId() == android.R.id.list)) {
            // These controls handle the touch themselves so this pager cannot scroll
            result = ScrollStatus.CANNOT_SCROLL;
        } else {
            // Nothing to do but check children
            if (v instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup) v;

                // Process the parent's absolute scroll and move into it a bit
                final int scrollX = v.getScrollX();
                final int scrollY = v.getScrollY();

                int numChildren = group.getChildCount();
                // Children drawn last sit on top, so they are tested first.
                for (int i = numChildren - 1; i>=0; i--) {                // Iterate in this order to hit the front most views first
                    final View child = group.getChildAt(i);
                    // Because group may have a scroll position (as with a viewpager), we must move into it
                    if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()) {	/* Does child intersect? */
                        final int childX = x + scrollX - child.getLeft();	/* Relative coords */
                        final int childY = y + scrollY - child.getTop();

                        final int status = canScrollInner(child, dx, childX, childY);
                        // The first child that gives a definite answer decides the result. A child
                        // that answers UNDEFINED lets the next overlapping child answer.
                        if (status != ScrollStatus.UNDEFINED)
                            return status;	/* Only ask the next child if this one gave no answer. */
                    }
                }

                // Appears nobody is interested
                result = ScrollStatus.UNDEFINED;
            } else {
                // A plain view does not block scrolling
                result = ScrollStatus.CAN_SCROLL;
            }
        }

        return result;
    }

    @Override
    public void setAdapter(final PagerAdapter adapter) {
        // Every adapter except a RootAdapter is rejected, null included, so the cast in getAdapter
        // holds.
        if (!(adapter instanceof MainFragment.RootAdapter)) throw new IllegalArgumentException("RootAdapter is required for this pager");
        super.setAdapter(adapter);
    }

    @Override
    public MainFragment.RootAdapter getAdapter() {
        // Returns null until an adapter has been set.
        return (MainFragment.RootAdapter) super.getAdapter();
    }


    /**
     * canScrollInner returns one of these int codes.
     */
    static final class ScrollStatus {
        public static final int CAN_SCROLL = 1;
        public static final int CANNOT_SCROLL = 2;
        public static final int UNDEFINED = 3;

        protected ScrollStatus() { }
    }
}
