package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.ui.AccountActivity;
import com.syvobex.express.ui.AccountBalanceActivity;
import com.syvobex.express.ui.CouponActivity;
import com.syvobex.express.ui.HistorySearchActivity;
import com.syvobex.express.ui.InviteActivity;
import com.syvobex.express.ui.PayHistoryActivity;
import com.syvobex.express.ui.SettingActivity;
import com.syvobex.express.util.StringUtil;

import java.text.DecimalFormat;

/**
 * “我的”页：显示登录的快递员信息（手机号、姓名、余额、认证状态），并提供各功能页面的入口。
 */
public class UserInfoFragment extends Fragment {
	LinearLayout loginRegion; // 未登录提示
	LinearLayout userRegion; // 快递员信息
	TextView phoneText; // 手机号
	TextView nameText; // 姓名
	TextView balanceText; // 余额
	TextView bindStatusText; // 认证状态

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ui_frm_user_info, container, false);
		bindViews(view);
		// Calls refreshViews directly: getView() is still null inside onCreateView, so
		// showUserInfo would do nothing here.
		refreshViews();
		// consume clicks so they do not reach the views underneath
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		return view;
	}

	/**
	 * Balance and bind state can change on the screens opened from here, so they are shown again
	 * when the page comes back.
	 */
	@Override
	public void onResume() {
		super.onResume();
		showUserInfo();
	}

	private void bindViews(View view) {
		loginRegion = (LinearLayout) view.findViewById(R.id.llLoginRegion);
		userRegion = (LinearLayout) view.findViewById(R.id.llUserRegion);
		phoneText = (TextView) view.findViewById(R.id.tvPhone);
		nameText = (TextView) view.findViewById(R.id.tvName);
		balanceText = (TextView) view.findViewById(R.id.tvBalance);
		bindStatusText = (TextView) view.findViewById(R.id.tvBindStatus);

		loginRegion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginPopup.show(getActivity(), new ResultCallback() {
					@Override
					public void execute(String key, Object value) {
						// Only the key "1" refreshes the page; any other result leaves the login
						// prompt showing.
						if ("1".equals(key)) {
							showUserInfo();
						}
					}
				});
			}
		});

		// Screens about the courier's own account need a login first; settings do not.
		bindEntry(view, R.id.llAccount, AccountActivity.class, true);
		bindEntry(view, R.id.llAccountBalance, AccountBalanceActivity.class, true);
		bindEntry(view, R.id.llPayHistory, PayHistoryActivity.class, true);
		bindEntry(view, R.id.llCoupon, CouponActivity.class, true);
		bindEntry(view, R.id.llHistorySearch, HistorySearchActivity.class, true);
		bindEntry(view, R.id.llInvite, InviteActivity.class, true);
		bindEntry(view, R.id.llSetting, SettingActivity.class, false);
	}

	private void bindEntry(View view, int id, final Class<?> activityClass, final boolean needLogin) {
		view.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (needLogin && Globel.courier == null) {
					// The screen opens once the login succeeds.
					LoginPopup.show(getActivity(), new ResultCallback() {
						@Override
						public void execute(String key, Object value) {
							if ("1".equals(key)) {
								// The page is brought up to date before the screen opens over it.
								showUserInfo();
								openActivity(activityClass);
							}
						}
					});
				} else {
					openActivity(activityClass);
				}
			}
		});
	}

	private void openActivity(Class<?> activityClass) {
		// The login callback can run after the fragment has left its activity; getActivity() is
		// then null and nothing opens.
		if (getActivity() != null) {
			startActivity(new Intent(getActivity(), activityClass));
		}
	}

	/**
	 * Shows the logged-in courier, or the login prompt when nobody is logged in. Before the view
	 * exists this does nothing; onCreateView shows the current state itself.
	 */
	public void showUserInfo() {
		if (getView() != null) {
			refreshViews();
		}
	}

	/**
	 * Needs bindViews to have run first, since every field it touches is set there.
	 */
	private void refreshViews() {
		if (Globel.courier == null) {
			loginRegion.setVisibility(View.VISIBLE);
			userRegion.setVisibility(View.GONE);
			return;
		}
		loginRegion.setVisibility(View.GONE);
		userRegion.setVisibility(View.VISIBLE);
		phoneText.setText(Globel.courier.mphone);
		String name = Globel.courier.getUname();
		// A null or empty name shows as 未填写 rather than a blank line.
		nameText.setText(StringUtil.isNullorEmpty(name) ? "未填写" : name);
		if (Globel.courier.balance != null) {
			// Always two decimals: a balance of 5 shows "5.00 元" and 0.5 shows "0.50 元".
			balanceText.setText(new DecimalFormat("0.00").format(Globel.courier.balance) + " 元");
		} else {
			balanceText.setText("-");
		}
		// Same states as the identity screen: 1 done, 2 under review, 3 rejected, else not bound.
		switch (Globel.courier.bindtype) {
		case 1:
			bindStatusText.setText("已认证");
			break;
		case 2:
			bindStatusText.setText("审核中");
			break;
		case 3:
			bindStatusText.setText("审核未通过");
			break;
		default:
			bindStatusText.setText("未绑定");
			break;
		}
	}
}
