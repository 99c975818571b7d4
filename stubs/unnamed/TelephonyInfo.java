// Stand-in for a Umeng analytics SDK internal (not served by any registry) that
// unnamed.DeviceInfoCollector reports: the phone radio type and SIM state (TelephonyManager constants).
package unnamed;

public class TelephonyInfo {

    private final int phoneType;
    private final int simState;

    public TelephonyInfo(int phoneType, int simState) {
        this.phoneType = phoneType;
        this.simState = simState;
    }
}
