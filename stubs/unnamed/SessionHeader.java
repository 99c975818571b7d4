// Stand-in for a Umeng analytics SDK internal (not served by any registry) that
// unnamed.DeviceInfoCollector passes through as an opaque value (the current session's header).
package unnamed;

public class SessionHeader {
}
