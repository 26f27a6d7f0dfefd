/*
 * Holds an empty listener interface and an empty class implementing it.
 */
package com.quavilin.utils;

public abstract class FragmentUtils {

    public static interface FragmentLifecycleListener {
    }

    public static final class NullFragmentLifeCycleListener implements FragmentLifecycleListener {

    }
}
