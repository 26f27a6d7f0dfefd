package com.quavilin.entities;

import android.os.Parcelable;

/**
 * Base contract for an entity.
 *
 */
public interface Entity extends Parcelable {
    /**
     * Every entity exposes an int id and can be parceled.
     */
    int getId();
}
