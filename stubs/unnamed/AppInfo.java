// Stand-in for a Umeng analytics SDK internal (not served by any registry) that
// unnamed.DeviceInfoCollector fills: the app part of a report.
package unnamed;

public class AppInfo {

    private String appKey;
    private String channel;
    private String wrapperType;
    private String wrapperVersion;
    private String appSignature;
    private PlatformType platform;
    private String sdkVersion;
    private String versionName;
    private int versionCode;
    private int verticalType;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setWrapperType(String wrapperType) {
        this.wrapperType = wrapperType;
    }

    public void setWrapperVersion(String wrapperVersion) {
        this.wrapperVersion = wrapperVersion;
    }

    public void setAppSignature(String appSignature) {
        this.appSignature = appSignature;
    }

    public void setPlatform(PlatformType platform) {
        this.platform = platform;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVerticalType(int verticalType) {
        this.verticalType = verticalType;
    }
}
