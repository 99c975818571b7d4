// Stand-in for a Umeng analytics SDK internal (not served by any registry) that
// unnamed.DeviceInfoCollector builds from com.umeng.analytics.e.a(Context): a signed-in user identity pair.
package unnamed;

public class AppIdentity {

    private final String provider;
    private final String userId;

    public AppIdentity(String provider, String userId) {
        this.provider = provider;
        this.userId = userId;
    }
}
