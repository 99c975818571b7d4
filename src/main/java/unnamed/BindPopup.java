package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.syvobex.express.ui.AccountActivity;

/**
 * 身份认证入口：打开账户身份认证页面。
 */
public class BindPopup {

	/**
	 * Opens AccountActivity, where the courier binds name and ID card. The callback is not used:
	 * the screen reports nothing back.
	 */
	public static void show(Activity activity, ResultCallback callback) {
		// Without an activity there is no context to start the screen from, so nothing happens.
		if (activity == null)
			return;
		activity.startActivity(new Intent(activity, AccountActivity.class));
	}
}
