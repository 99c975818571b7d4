/*
 * Defines operation ids for analytics events: each pair holds a numeric code first and a label
 * second, which AnalyticsHelper.event joins as "code:label", e.g. "5:清除密码".
 */
package unnamed;

import android.util.Pair;

public class OperationLabels {

    public static Pair<String, String> LOGIN_ITEM = new Pair<String, String>("1", "登陆");
    public static Pair<String, String> BIND_TEXT_ITEM = new Pair<String, String>("2", "绑定(文本框)");
    public static Pair<String, String> BIND_BUTTON_ITEM = new Pair<String, String>("3", "绑定(按钮)");
    public static Pair<String, String> REFRESH_STATUS_ITEM = new Pair<String, String>("4", "重新获取状态");
    public static Pair<String, String> CLEAR_PASSWORD_ITEM = new Pair<String, String>("5", "清除密码");
    public static Pair<String, String> CLEAR_DATABASE_ITEM = new Pair<String, String>("6", "清空数据库");
    
}
