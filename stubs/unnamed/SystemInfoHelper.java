// Stand-in for a Umeng analytics SDK internal (not served by any registry) that
// unnamed.DeviceInfoCollector uses: reads the current locale and ActivityManager's total memory.
package unnamed;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Locale;

public class SystemInfoHelper {

    private SystemInfoHelper() {
    }

    public static SystemInfo getSystemInfo(Context context) {
        SystemInfo info = new SystemInfo();
        info.setLocale(Locale.getDefault().toString());
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(memoryInfo);
            info.setTotalMemory(memoryInfo.totalMem);
        }
        return info;
    }
}
