// Stand-in for a Umeng analytics SDK internal (not served by any registry) that
// unnamed.DeviceInfoCollector uses: reads the phone type and SIM state from Android's
// TelephonyManager; null on a device without telephony.
package unnamed;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyHelper {

    private static TelephonyHelper instance;

    private final Context context;

    private TelephonyHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TelephonyHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TelephonyHelper(context);
        }
        return instance;
    }

    public TelephonyInfo getTelephonyInfo() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return null;
        }
        return new TelephonyInfo(manager.getPhoneType(), manager.getSimState());
    }
}
