// Stand-in for a Umeng analytics SDK internal (not served by any registry) that
// unnamed.DeviceInfoCollector uses: the distribution channel, the manifest meta-data UMENG_CHANNEL
// (null when the app declares none, and then no report is made).
package unnamed;

import android.content.Context;

import com.umeng.analytics.AnalyticsConfig;

public class ChannelHelper {

    private ChannelHelper() {
    }

    public static String getChannel(Context context) {
        return AnalyticsConfig.getChannel(context);
    }
}
