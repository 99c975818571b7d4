// Stand-in for the Baidu location SDK (not served by any registry): one location fix with the address
// parts the app reads. Setters let a test build the fix it hands to LocationClient.setTestLocation.
package com.baidu.location;

public class BDLocation {

	// 纬度
	private double latitude;
	// 经度
	private double longitude;
	// 城市编码
	private String cityCode;
	// 省份
	private String province;
	// 城市
	private String city;
	// 区县
	private String district;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}
}
