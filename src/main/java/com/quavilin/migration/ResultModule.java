/*
 * Jackson module that registers the Result deserializer, so a mapper using it can read JSON into
 * Result objects.
 */
package com.quavilin.migration;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.module.SimpleModule;

public final class ResultModule extends SimpleModule {
    public ResultModule() {
        super(ResultModule.class.getSimpleName(), new Version(0, 0, 1, "", "", ""));
        addDeserializer(Result.class, ResultObjectDeserializer.instance);
    }
}
