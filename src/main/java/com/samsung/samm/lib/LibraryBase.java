package com.samsung.samm.lib;

/**
 * Base interface of the SAMM library interfaces.
 */
public interface LibraryBase {

}
