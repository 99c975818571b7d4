/*
 * Fills a ReportBuilder for one report. It first hands a pending session header and the queued
 * one-shot ReportCallbacks to the builder, then adds app, device, network, system, location,
 * telephony and identity data. App, device and network info are built on first request and cached
 * for the collector's lifetime, while the other data is fetched anew on each report. The listener
 * list, the pending header and the cached getters share the instance lock. Most collection steps
 * catch and print their exceptions, leaving fields unset or null rather than failing the report.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.umeng.analytics.AnalyticsConfig;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoCollector {
    
    // 回调函数列表，用来通知其它监听设备信息的组件。
    private List<ReportCallback> listeners = new ArrayList<ReportCallback>();
    
    // 应用信息
    private SessionHeader header = null;
    /**
     * Cached once built; see getAppInfo for how a failed build stays cached.
     */
    private AppInfo appInfo = null;
    private DeviceInfo deviceInfo = null;
    private NetworkInfo networkInfo = null;
    private Context context = null;
    
    /**
     * 设备信息收集器的构造函数。
     */
    public DeviceInfoCollector(Context context) {
        this.context = context;
    }
    
    public Context getContext() {
        return context;
    }
    
    protected boolean shouldCollect(int index) {
        return true;
    }

    /**
     * The pending header counts as one extra waiting item, e.g. two listeners plus a header gives
     * 3.
     */
    public synchronized int getListenerCount() {
        int count = listeners.size();
        
        if (header != null) {
            count += 1;
        }
        
        return count;
    }
    
    /**
     * Listeners are kept only until the next report that finds a channel, which clears them.
     */
    public synchronized void addListener(ReportCallback callback) {
        listeners.add(callback);
    }

    public void report(ReportBuilder builder) {
        // Without a channel nothing is reported, and the listeners and header stay queued for a
        // later call.
        String channel = ChannelHelper.getChannel(context);
        if (channel == null) {
            return ;
        }
        
        synchronized (this) {
            if (header != null) {
                // The header goes into the builder only when no listener is waiting; either way it
                // is consumed, so it is sent at most once.
                if (listeners.isEmpty()) {
                    builder.setSessionHeader(header);
                }
                header = null;
            }
            for (ReportCallback callback : listeners) {
                callback.onDataReady(builder, channel);
            }
            // Each callback fires once per registration and must be added again for the next
            // report.
            listeners.clear();
        }
        
        // These getters run outside the synchronized block; the cached ones take the lock
        // themselves.
        builder.setAppInfo(getAppInfo());
        builder.setDeviceInfo(getDeviceInfo());
        builder.setNetworkInfo(getNetworkInfo());
        builder.setSystemInfo(getSystemInfo());
        builder.setLocationInfo(getLocationInfo());
        builder.setTelephonyInfo(getTelephonyInfo());
        builder.setAppIdentity(getIdentity());
    }

    public synchronized void setHeader(SessionHeader header) {
        this.header = header;
    }
    
    /**
     * The object is assigned before initAppInfo fills it, so an exception part way leaves a partly
     * filled object that stays cached.
     */
    public synchronized AppInfo getAppInfo() {
        if (appInfo == null) {
            appInfo = new AppInfo();
            initAppInfo(context);
        }
        return appInfo;
    }

    public synchronized DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
            initDeviceInfo(context);
        }
        return deviceInfo;
    }
    
    public synchronized NetworkInfo getNetworkInfo() {
        if (networkInfo == null) {
            networkInfo = new NetworkInfo();
            initNetworkInfo(context);
        }
        return networkInfo;
    }

    /**
     * Returns null if the helper throws.
     */
    public LocationInfo getLocationInfo() {
        LocationInfo locationInfo = null;
        
        try {
            locationInfo = LocationHelper.getInstance(context).getLocationInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return locationInfo;
    }

    public TelephonyInfo getTelephonyInfo() {
        TelephonyInfo telephonyInfo = null;

        try {
            telephonyInfo = TelephonyHelper.getInstance(context).getTelephonyInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return telephonyInfo;
    }
    
    /**
     * Unlike location and telephony, a failure here yields an empty SystemInfo rather than null.
     */
    public SystemInfo getSystemInfo() {
        SystemInfo systemInfo = null;
        
        try {
            systemInfo = SystemInfoHelper.getSystemInfo(context);
        } catch (Exception e) {
            e.printStackTrace();
            systemInfo = new SystemInfo();
        }
        
        return systemInfo;
    }
    
    public AppIdentity getIdentity() {
        String[] strings = com.umeng.analytics.e.a(context);
        // Null unless the array exists and both its first two entries are non-empty.
        return (strings == null || TextUtils.isEmpty(strings[0]) || TextUtils.isEmpty(strings[1])) ? null : new AppIdentity(
                strings[0], strings[1]);
    }
    
    
    private void initAppInfo(Context context) {
        try {
            appInfo.setAppKey(AnalyticsConfig.getAppkey(context));
            appInfo.setChannel(AnalyticsConfig.getChannel(context));
            
            if (AnalyticsConfig.mWrapperType != null
                    && AnalyticsConfig.mWrapperVersion != null) {
                appInfo.setWrapperType(AnalyticsConfig.mWrapperType);
                appInfo.setWrapperVersion(AnalyticsConfig.mWrapperVersion);
            }

            appInfo.setAppSignature(DeviceUtils.getAppSignature(context));
            appInfo.setPlatform(PlatformType.ANDROID);
            // The later setSdkVersion call overwrites this value unless a step between them
            // throws.
            appInfo.setSdkVersion("5.4.2");
            appInfo.setVersionName(DeviceUtils.getVersionName(context));
            // A non-numeric version code throws NumberFormatException here, which skips every
            // field set after it.
            appInfo.setVersionCode(Integer.parseInt(DeviceUtils.getVersionCode(context)));
            appInfo.setVerticalType(AnalyticsConfig.mVerticalType);
            appInfo.setSdkVersion(AnalyticsConfig.getSDKVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initDeviceInfo(Context context) {
        try {
            deviceInfo.setCpu(DeviceUtils.getCpu());
            deviceInfo.setDeviceId(DeviceUtils.getDeviceId(context));
            deviceInfo.setMacAddress(DeviceUtils.getMacAddress(context));
            deviceInfo.setAndroidId(DeviceUtils.getAndroidId(context));
            deviceInfo.setModel(Build.MODEL);
            deviceInfo.setOsName("Android");
            deviceInfo.setOsVersion(Build.VERSION.RELEASE);
            
            int[] displays = DeviceUtils.getDisplaySize(context);
            if (displays != null) {
                // The entry at index 1 is passed as the first argument, then index 0.
                deviceInfo.setResolution(new Resolution(displays[1], displays[0]));
            }

            if (AnalyticsConfig.GPU_RENDERER != null
                    && AnalyticsConfig.GPU_VENDER != null) {
                // Do nothing.
            }

            deviceInfo.setBoard(Build.BOARD);
            deviceInfo.setBrand(Build.BRAND);
            deviceInfo.setBuildTime(Build.TIME);
            deviceInfo.setManufacturer(Build.MANUFACTURER);
            deviceInfo.setBuildId(Build.ID);
            deviceInfo.setDevice(Build.DEVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initNetworkInfo(Context context) {
        try {
            String[] accesses = DeviceUtils.getNetworkAccess(context);
            // "Wi-Fi" and "2G/3G" are the only mapped strings; anything else becomes unknown.
            if ("Wi-Fi".equals(accesses[0])) {
                networkInfo.setAccessType(AccessType.ACCESS_TYPE_WIFI);
            } else if ("2G/3G".equals(accesses[0])) {
                networkInfo.setAccessType(AccessType.ACCESS_TYPE_2G_3G);
            } else {
                networkInfo.setAccessType(AccessType.ACCESS_TYPE_UNKNOWN);
            }

            // An empty subtype leaves the field unset.
            if (!"".equals(accesses[1])) {
                networkInfo.setAccessSubtype(accesses[1]);
            }

            networkInfo.setOperator(DeviceUtils.getOperator(context));

            String[] carriers = DeviceUtils.getCarriers(context);
            // The carrier array holds the name at index 0 and the code at index 1.
            networkInfo.setCarrierName(carriers[0]);
            networkInfo.setCarrierCode(carriers[1]);

            networkInfo.setTimeZone(DeviceUtils.getTimeZone(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
