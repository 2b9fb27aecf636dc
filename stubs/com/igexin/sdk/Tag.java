// Stand-in for the Getui push SDK (com.igexin.sdk): a tag the device is marked with.
package com.igexin.sdk;

public class Tag {
	String name;

	public void setName(String name) {
		this.name = name;
	}
}
