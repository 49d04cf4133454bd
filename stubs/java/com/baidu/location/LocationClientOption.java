// Stand-in for Baidu location's LocationClientOption: how a LocationClient locates. The stand-in
// uses only the scan span; the rest is kept as given.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

	boolean needAddress;
	boolean openGps;
	LocationMode mode = LocationMode.Hight_Accuracy;
	String coorType;
	int scanSpan;

	public void setIsNeedAddress(boolean needAddress) { this.needAddress = needAddress; }

	public void setOpenGps(boolean openGps) { this.openGps = openGps; }

	public void setLocationMode(LocationMode mode) { this.mode = mode; }

	public void setCoorType(String coorType) { this.coorType = coorType; }

	public void setScanSpan(int scanSpan) { this.scanSpan = scanSpan; }
}
