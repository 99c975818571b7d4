// Stand-in for a Umeng analytics SDK internal (not served by any registry) that
// unnamed.DeviceInfoCollector reports: the device's last known position.
package unnamed;

public class LocationInfo {

    private final double latitude;
    private final double longitude;
    // 定位时间（毫秒）
    private final long time;

    public LocationInfo(double latitude, double longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }
}
