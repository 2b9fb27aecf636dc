// Stand-in for the Baidu location SDK (com.baidu.location): options of a LocationClient.
package com.baidu.location;

public class LocationClientOption {
	String coorType;
	boolean isNeedAddress;
	String prodName;

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** true: fill province/city/district (through Android's Geocoder, when the device has one) */
	public void setIsNeedAddress(boolean need) {
		this.isNeedAddress = need;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}
}
