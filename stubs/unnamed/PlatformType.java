// Stand-in for a Umeng analytics SDK internal (not served by any registry) that
// unnamed.DeviceInfoCollector uses: the app's platform.
package unnamed;

public enum PlatformType {
    ANDROID
}
