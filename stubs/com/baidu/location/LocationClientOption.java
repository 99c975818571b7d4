// Stand-in for the Baidu location SDK (not served by any registry): the location request options the
// app sets (Globel.configureLocation). They are kept; the stand-in client has no positioning to tune.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	// 定位模式
	private LocationMode locationMode;
	// 坐标类型，如 gcj02
	private String coorType;
	// 定位间隔（毫秒）
	private int scanSpan;
	// 是否需要地址信息
	private boolean isNeedAddress;
	// 是否需要设备方向
	private boolean needDeviceDirect;

	public void setLocationMode(LocationMode locationMode) {
		this.locationMode = locationMode;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
		this.needDeviceDirect = needDeviceDirect;
	}
}
