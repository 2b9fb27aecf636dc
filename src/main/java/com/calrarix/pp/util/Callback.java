package com.calrarix.pp.util;

/**
 * Callback interface for passing functions to be called later
 */
public interface Callback {
    /**
     * Called when the callback is invoked
     * @param args Arguments passed by the caller
     */
    void call(Object... args);
}
