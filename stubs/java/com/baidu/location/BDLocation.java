// Stand-in for Baidu location's BDLocation: one location fix with its address (province, city,
// district). A part that is unknown is null.
package com.baidu.location;

public class BDLocation {
	private final String province;
	private final String city;
	private final String district;

	public BDLocation(String province, String city, String district) {
		this.province = province;
		this.city = city;
		this.district = district;
	}

	public String getProvince() { return province; }

	public String getCity() { return city; }

	public String getDistrict() { return district; }
}
