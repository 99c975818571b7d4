// Stand-in for a Umeng analytics SDK internal (not served by any registry) that
// unnamed.DeviceInfoCollector reports: the system's locale and total memory (empty when unread).
package unnamed;

public class SystemInfo {

    private String locale;
    // 总内存（字节）
    private long totalMemory;

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setTotalMemory(long totalMemory) {
        this.totalMemory = totalMemory;
    }
}
