// Stand-in for Baidu location's BDLocation: one location fix with its address (province, city,
// district) and its coordinates. A part that is unknown is null; unknown coordinates are 0.
package com.baidu.location;

public class BDLocation {
	private final String province;
	private final String city;
	private final String district;
	private final double latitude;
	private final double longitude;

	public BDLocation(String province, String city, String district, double latitude, double longitude) {
		this.province = province;
		this.city = city;
		this.district = district;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() { return latitude; }

	public double getLongitude() { return longitude; }

	public String getProvince() { return province; }

	public String getCity() { return city; }

	public String getDistrict() { return district; }
}
