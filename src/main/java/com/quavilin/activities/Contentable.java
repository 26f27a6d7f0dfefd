package com.quavilin.activities;

/**
 * Provides the layout id used as an activity's content.
 */
public interface Contentable {

    /**
     * The returned value is a layout resource id.
     */
    int getContentLayoutId();
}
