// Stand-in for a Umeng analytics SDK internal (not served by any registry) that
// unnamed.DeviceInfoCollector fills: the network part of a report (not android.net.NetworkInfo).
package unnamed;

public class NetworkInfo {

    private AccessType accessType;
    private String accessSubtype;
    private String operator;
    private String carrierName;
    private String carrierCode;
    // 时区（相对UTC的小时数）
    private int timeZone;

    public void setAccessType(AccessType accessType) {
        this.accessType = accessType;
    }

    public void setAccessSubtype(String accessSubtype) {
        this.accessSubtype = accessSubtype;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public void setCarrierCode(String carrierCode) {
        this.carrierCode = carrierCode;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }
}
