/*
 * Returns a color resource's value through the application context of App.
 */
package com.calrarix.pp.util;

import com.calrarix.pp.application.App;

public class Color {
	public static int get(int id) {
		return App.getInstance().getApplicationContext().getResources().getColor(id);
	}
}
