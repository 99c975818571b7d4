/*
 * Opens app-private SharedPreferences files, either by a caller's name or by one fixed general
 * config name.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences操作工具类。
 */
public class PreferenceHelper {

    private static final String GENERAL_CONFIG_NAME = "umeng_general_config";
    
    /**
     * Private so the class is used only through its static methods.
     */
    private PreferenceHelper() {
    }

    /**
     * 获取指定名称的SharedPreferences。
     * @param prefsName SharedPreferences的名称。
     */
    public static SharedPreferences getPrefs(Context context, String prefsName) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }
    
    public static SharedPreferences getDefaultPrefs(Context context) {
        return context.getSharedPreferences(GENERAL_CONFIG_NAME, Context.MODE_PRIVATE);
    }
}
