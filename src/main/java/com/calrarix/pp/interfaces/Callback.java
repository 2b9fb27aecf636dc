/*
 * Declares a callback that receives any number of untyped result values.
 */
package com.calrarix.pp.interfaces;

public interface Callback {
	void call(Object... data);
}
