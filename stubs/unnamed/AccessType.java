// Stand-in for a Umeng analytics SDK internal (not served by any registry) that
// unnamed.DeviceInfoCollector uses: how the device reaches the network.
package unnamed;

public enum AccessType {
    ACCESS_TYPE_UNKNOWN, ACCESS_TYPE_2G_3G, ACCESS_TYPE_WIFI
}
