// Stand-in for a Umeng analytics SDK internal (not served by any registry) that
// unnamed.DeviceInfoCollector fills: the envelope of one analytics report. Nothing sends it.
package unnamed;

public class ReportBuilder {

    private SessionHeader sessionHeader;
    private AppInfo appInfo;
    private DeviceInfo deviceInfo;
    private NetworkInfo networkInfo;
    private SystemInfo systemInfo;
    private LocationInfo locationInfo;
    private TelephonyInfo telephonyInfo;
    private AppIdentity appIdentity;

    public void setSessionHeader(SessionHeader sessionHeader) {
        this.sessionHeader = sessionHeader;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setNetworkInfo(NetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public void setSystemInfo(SystemInfo systemInfo) {
        this.systemInfo = systemInfo;
    }

    public void setLocationInfo(LocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }

    public void setTelephonyInfo(TelephonyInfo telephonyInfo) {
        this.telephonyInfo = telephonyInfo;
    }

    public void setAppIdentity(AppIdentity appIdentity) {
        this.appIdentity = appIdentity;
    }
}
