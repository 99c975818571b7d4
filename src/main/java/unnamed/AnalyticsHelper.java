/*
 * Wraps Umeng MobclickAgent calls behind static methods that catch every exception, so analytics
 * failures never reach the caller. Events are reported as "category:action" strings, or as popup
 * class names with a "_Create" or "_Dismiss" suffix, all against a Context stored once by
 * instance(). onResume and onPause pass the caller's own Context instead. instance() has to run
 * before the event methods, or they hand the agent a null Context.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;
import android.widget.PopupWindow;

import com.umeng.analytics.MobclickAgent;

public class AnalyticsHelper {

    /**
     * Set only on the first instance() call; Contexts passed on later calls are ignored.
     */
    private static Context context;
    
    private static AnalyticsHelper sInstance = null;

    /**
     * 获取统计器实例。
     */
    public static AnalyticsHelper instance(Context ctx) {
        // Lazy singleton without locking; the Context from the first call is the one kept.
        if (sInstance == null) {
            sInstance = new AnalyticsHelper();
            sInstance.init(ctx);
            
            context = ctx;
        }
        return sInstance;
    }

    /**
     * 初始化统计器。
     */
    public void init(Context context) {

    }

    /**
     * 利用Umeng进行事件统计。
     * @param category 统计的类别，例如Button、Menu、Activity等。
     * @param action 动作，例如：单击、滑屏等。
     */
    public static void event(String category, String action) {
        try {
            // Example: event("Button", "click") reports the id "Button:click".
            MobclickAgent.onEvent(context, category + ":" + action);
        } catch (Exception e) {
        }
    }
    
    public static void event(Pair<String, String> operationLabel) {
        try {
            // With OperationLabels.LOGIN_ITEM this sends "1:登陆".
            MobclickAgent.onEvent(context, operationLabel.first + ":"
                    + operationLabel.second);
        } catch (Exception e) {
        }
    }

    public static void onResume(Context ctx) {
        try {
            MobclickAgent.onResume(ctx);
        } catch (Exception e) {
        }
    }

    /**
     * Activity暂停，需要添加此处代码为Umeng进行统计。
     */
    public static void onPause(Context ctx) {
        try {
            MobclickAgent.onPause(ctx);
        } catch (Exception e) {
        }
    }

    public static void onPopupCreate(PopupWindow popup) {
        try {
            // The runtime class name is used, so a PopupWindow subclass named MenuPopup yields
            // "MenuPopup_Create".
            MobclickAgent.onEvent(context, popup.getClass().getSimpleName() + "_Create");
        } catch (Exception e) {
        }
    }
    
    public static void onPopupDismiss(PopupWindow popup) {
        try {
            MobclickAgent.onEvent(context, popup.getClass().getSimpleName() + "_Dismiss");
        } catch (Exception e) {
        }
    }
}
