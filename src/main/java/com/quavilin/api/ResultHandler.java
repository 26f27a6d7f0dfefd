/*
 * Receives a Result through one of two callbacks: result or error.
 */
package com.quavilin.api;

import com.quavilin.migration.Result;

public interface ResultHandler {
    void onResult(Result res);

    void onError(Result res);
}
