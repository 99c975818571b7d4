/*
 * Shows the courier's account balances and six fixed top-up options, and starts a recharge through
 * one of two payment helpers. onCreate binds the views and fills them from the shared Globel
 * state, and onResume fills them again each time the screen comes back. Tapping an option stores
 * its product id in the amount field's tag and its amount in the field. Both pay buttons read that
 * tag, so no payment starts until an option has been tapped. When the AlipayHelper callback runs,
 * the chosen product's amount plus its gift is added to the cached balance and the labels are
 * redrawn locally.
 */
package com.syvobex.express.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.entity.Product;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;

import java.text.DecimalFormat;

import unnamed.AlipayHelper;
import unnamed.AnalyticsHelper;
import unnamed.ResultCallback;
import unnamed.WeChatPay;

/**
 * 账户充值
 * **/
public class AccountBalanceActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Total and cash balances are shown with two decimals, call and SMS balances as whole numbers.
	 */
	TextView phoneText, balanceText, cashText, callText, smsText,
			freeCashLimitText;
	EditText moneyInput;
	ImageView gotoBillImage;
	TextView tipText, activityInfoText;
	Button wxSureButton, aliSureButton;
	LinearLayout tariffLayout;
	/**
	 * Each gift label's tag holds that option's gift as an Integer, which onClick puts into the
	 * tip text.
	 */
	TextView giftText1, giftText2, giftText3, giftText4, giftText5, giftText6;
	TextView amountText1, amountText2, amountText3, amountText4, amountText5,
			amountText6;
	/**
	 * Each option layout's tag holds its product id; it stays null unless refreshBalance found at
	 * least six products, and onClick ignores taps while it is null.
	 */
	RelativeLayout optionLayout1, optionLayout2, optionLayout3, optionLayout4,
			optionLayout5, optionLayout6;
	/**
	 * Set to true by the payment callback once it has applied a recharge to the cached balance.
	 */
	boolean paid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_balance);
		// Must run before refreshBalance, which writes into the fields bound here.
		initViews();
		refreshBalance();
	}

	private void initViews() {
		phoneText = (TextView) findViewById(R.id.tvUserPhone);
		balanceText = (TextView) findViewById(R.id.tvBalance);
		smsText = (TextView) findViewById(R.id.tvBalanceSms);
		callText = (TextView) findViewById(R.id.tvBalanceCall);
		cashText = (TextView) findViewById(R.id.tvBalanceCash);
		freeCashLimitText = (TextView) findViewById(R.id.tvFreeCashLimit);
		tipText = (TextView) findViewById(R.id.tvTip);
		activityInfoText = (TextView) findViewById(R.id.tvActivityInfo);
		moneyInput = (EditText) findViewById(R.id.etMoney);
		gotoBillImage = (ImageView) findViewById(R.id.ivGotoBill);
		gotoBillImage.setOnClickListener(this);
		wxSureButton = (Button) findViewById(R.id.btnWXSure);
		wxSureButton.setOnClickListener(this);
		aliSureButton = (Button) findViewById(R.id.btnAliSure);
		aliSureButton.setOnClickListener(this);
		tariffLayout = (LinearLayout) findViewById(R.id.llTariff);
		tariffLayout.setOnClickListener(this);

		giftText1 = (TextView) findViewById(R.id.tv_bnum_1);
		giftText2 = (TextView) findViewById(R.id.tv_bnum_2);
		giftText3 = (TextView) findViewById(R.id.tv_bnum_3);
		giftText4 = (TextView) findViewById(R.id.tv_bnum_4);
		giftText5 = (TextView) findViewById(R.id.tv_bnum_5);
		giftText6 = (TextView) findViewById(R.id.tv_bnum_6);
		optionLayout1 = (RelativeLayout) findViewById(R.id.rl_bnum_1);
		optionLayout2 = (RelativeLayout) findViewById(R.id.rl_bnum_2);
		optionLayout3 = (RelativeLayout) findViewById(R.id.rl_bnum_3);
		optionLayout4 = (RelativeLayout) findViewById(R.id.rl_bnum_4);
		optionLayout5 = (RelativeLayout) findViewById(R.id.rl_bnum_5);
		optionLayout6 = (RelativeLayout) findViewById(R.id.rl_bnum_6);
		optionLayout1.setOnClickListener(this);
		optionLayout2.setOnClickListener(this);
		optionLayout3.setOnClickListener(this);
		optionLayout4.setOnClickListener(this);
		optionLayout5.setOnClickListener(this);
		optionLayout6.setOnClickListener(this);
		amountText1 = (TextView) findViewById(R.id.bnum_1);
		amountText2 = (TextView) findViewById(R.id.bnum_2);
		amountText3 = (TextView) findViewById(R.id.bnum_3);
		amountText4 = (TextView) findViewById(R.id.bnum_4);
		amountText5 = (TextView) findViewById(R.id.bnum_5);
		amountText6 = (TextView) findViewById(R.id.bnum_6);

		// Keeps the typed amount to a plain decimal form. Each setText below re-enters this
		// watcher, and the next pass finds nothing left to change, so the calls stop.
		moneyInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(
					CharSequence s, int start,
					int before, int count) {

				// 判断小数点后只能输入两位
				if (s.toString().contains(".")
						&& s.length() - 1 - s.toString().indexOf(".") > 2) {
					 // Cuts to two decimals, e.g. "12.345": the point is at 2, 6-1-2=3 > 2, so it
					 // keeps subSequence(0,5) = "12.34".
					 s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);

					moneyInput.setText(s);
					moneyInput.setSelection(s.length());
				}

				// 以小数点开头时前面补0
				if (s.toString().trim().substring(0).equals(".")) {
					// A lone "." becomes "0." and the cursor is placed after the point.
					s = "0" + s;
					moneyInput.setText(s);
					moneyInput.setSelection(2);
				}
				// 如果第一个数字为0，则第二个数字不能为数字
				if (s.toString().startsWith("0")
						&& s.toString().trim().length() > 1) {
					// A leading zero may only be followed by a point, so "05" is cut back to "0".
					if (!s.toString().substring(1, 2).equals(".")) {
						moneyInput.setText(s.subSequence(0, 1));
						moneyInput.setSelection(1);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s,
					int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		((TextView) findViewById(R.id.tvAppTitle)).setText("账户充值");
		ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);
		((View) ivLogo.getParent()).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Result code 1001 with an empty intent tells the caller the screen was closed;
				// the back key sends the same.
				setResult(1001, new Intent());
				finish();
			}
		});

	}

	/**
	 * Does nothing while no courier is set in Globel. If the total balance is null, all four
	 * balance labels show "-". Otherwise a null sub-balance shows as 0, e.g. a total of 12.5 shows
	 * as "12.50".
	 */
	private void refreshBalance() {
		if (Globel.courier != null) {
			activityInfoText.setText(Globel.eventInfo);
			phoneText.setText(Globel.courier.mphone);
			if (Globel.courier.balance != null) {
				DecimalFormat df1 = new DecimalFormat("0.00");
				DecimalFormat df2 = new DecimalFormat("0");
				balanceText.setText(df1.format(Globel.courier.balance) + "");
				cashText.setText(df1
						.format(Globel.courier.balanceCash == null ? 0.0
								: Globel.courier.balanceCash.doubleValue())
						+ "");
				callText.setText(df2
						.format(Globel.courier.balanceCall == null ? 0
								: Globel.courier.balanceCall.intValue())
						+ "");
				smsText.setText(df2
						.format(Globel.courier.balanceSms == null ? 0
								: Globel.courier.balanceSms.intValue())
						+ "");
			} else {
				balanceText.setText("-");
				smsText.setText("-");
				cashText.setText("-");
				callText.setText("-");
			}
			// The whole parent row is hidden when there is no free cash limit text.
			if (StringUtil.isNullorEmpty(Globel.freeCashLimit))
				((View) freeCashLimitText.getParent()).setVisibility(View.GONE);
			else {
				freeCashLimitText.setText(Globel.freeCashLimit);
				((View) freeCashLimitText.getParent())
						.setVisibility(View.VISIBLE);
			}

			// Only the first six products are used, and only when there are at least six. If
			// products is null, the option views are left as they are.
			if (Globel.products != null) {
				if (Globel.products.size() >= 6) {
					// The label shows "送" plus the gift as an int, and the tag keeps the same int
					// for the tip built in onClick.
					giftText1.setText("送"
							+ Globel.products.get(0).getSendMoney().intValue());
					giftText1.setTag(Globel.products.get(0).getSendMoney().intValue());
					giftText2.setText("送"
							+ Globel.products.get(1).getSendMoney().intValue());
					giftText2.setTag(Globel.products.get(1).getSendMoney().intValue());
					giftText3.setText("送"
							+ Globel.products.get(2).getSendMoney().intValue());
					giftText3.setTag(Globel.products.get(2).getSendMoney().intValue());
					giftText4.setText("送"
							+ Globel.products.get(3).getSendMoney().intValue());
					giftText4.setTag(Globel.products.get(3).getSendMoney().intValue());
					giftText5.setText("送"
							+ Globel.products.get(4).getSendMoney().intValue());
					giftText5.setTag(Globel.products.get(4).getSendMoney().intValue());
					giftText6.setText("送"
							+ Globel.products.get(5).getSendMoney().intValue());
					giftText6.setTag(Globel.products.get(5).getSendMoney().intValue());
					optionLayout1.setTag(Globel.products.get(0).getId());
					optionLayout2.setTag(Globel.products.get(1).getId());
					optionLayout3.setTag(Globel.products.get(2).getId());
					optionLayout4.setTag(Globel.products.get(3).getId());
					optionLayout5.setTag(Globel.products.get(4).getId());
					optionLayout6.setTag(Globel.products.get(5).getId());
					amountText1.setText(Globel.products.get(0).getMoney()
							.intValue()
							+ "");
					
					amountText2.setText(Globel.products.get(1).getMoney()
							.intValue()
							+ "");
					amountText3.setText(Globel.products.get(2).getMoney()
							.intValue()
							+ "");
					amountText4.setText(Globel.products.get(3).getMoney()
							.intValue()
							+ "");
					amountText5.setText(Globel.products.get(4).getMoney()
							.intValue()
							+ "");
					amountText6.setText(Globel.products.get(5).getMoney()
							.intValue()
							+ "");

					// A zero gift hides its label. onClick checks that visibility to decide
					// whether to show a tip.
					if (Globel.products.get(0).getSendMoney().intValue() == 0) {
						giftText1.setVisibility(View.GONE);
					}
					if (Globel.products.get(1).getSendMoney().intValue() == 0) {
						giftText2.setVisibility(View.GONE);
					}
					if (Globel.products.get(2).getSendMoney().intValue() == 0) {
						giftText3.setVisibility(View.GONE);
					}
					if (Globel.products.get(3).getSendMoney().intValue() == 0) {
						giftText4.setVisibility(View.GONE);
					}
					if (Globel.products.get(4).getSendMoney().intValue() == 0) {
						giftText5.setVisibility(View.GONE);
					}
					if (Globel.products.get(5).getSendMoney().intValue() == 0) {
						giftText6.setVisibility(View.GONE);
					}
				} else {
					// With fewer than six products, the amounts show 0, gifts are hidden and no
					// product ids are set, so taps on the options are ignored.
					amountText1.setText("0");
					amountText2.setText("0");
					amountText3.setText("0");
					amountText4.setText("0");
					amountText5.setText("0");
					amountText6.setText("0");
					giftText1.setVisibility(View.GONE);
					giftText2.setVisibility(View.GONE);
					giftText3.setVisibility(View.GONE);
					giftText4.setVisibility(View.GONE);
					giftText5.setVisibility(View.GONE);
					giftText6.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the id of the clicked view; every listener in this class except the logo's
		// points here.
		switch (v.getId()) {
		case R.id.ivGotoBill:
			startActivity(new Intent(this, BillHistoryActivity.class));
			break;
		// 1
		case R.id.rl_bnum_1:

			if (optionLayout1.getTag() != null) {
				// The product id, not the typed text, is what the pay buttons send. Editing the
				// amount afterwards does not change the chosen product.
				moneyInput.setTag(optionLayout1.getTag());
				// Whole-number amounts pass through the text watcher unchanged.
				moneyInput.setText(amountText1.getText().toString());

				// E.g. amount "100" with gift 20 gives "充100送20，充值后自动充入该账户。". The tip is then
				// cleared if this option's gift label is hidden because its gift is 0.
				tipText.setText("充" + amountText1.getText().toString() + "送"
						+ (Integer) giftText1.getTag()
						+ "，充值后自动充入该账户。");
				if (giftText1.getVisibility() != View.VISIBLE) {
					tipText.setText("");
				}
				activityInfoText.setText(Globel.eventInfo);
			}
			break;
		// 2
		case R.id.rl_bnum_2:
			// Same steps as the first option, using the second product's views.
			if (optionLayout2.getTag() != null) {
				moneyInput.setTag(optionLayout2.getTag());

				moneyInput.setText(amountText2.getText().toString());

				tipText.setText("充" + amountText2.getText().toString() + "送"
						+ (Integer) giftText2.getTag()
						+ "，充值后自动充入该账户。");

				if (giftText2.getVisibility() != View.VISIBLE) {
					tipText.setText("");
				}
				activityInfoText.setText(Globel.eventInfo);
			}
			break;
		// 3
		case R.id.rl_bnum_3:
			// Same steps as the first option, for the third product.
			if (optionLayout3.getTag() != null) {
				moneyInput.setTag(optionLayout3.getTag());

				moneyInput.setText(amountText3.getText().toString());

				tipText.setText("充" + amountText3.getText().toString() + "送"
						+ (Integer) giftText3.getTag()
						+ "，充值后自动充入该账户。");

				if (giftText3.getVisibility() != View.VISIBLE) {
					tipText.setText("");
				}
				activityInfoText.setText(Globel.eventInfo);
			}
			break;
		// 4
		case R.id.rl_bnum_4:
			// Same steps as the first option, for the fourth product.
			if (optionLayout4.getTag() != null) {
				moneyInput.setTag(optionLayout4.getTag());

				moneyInput.setText(amountText4.getText().toString());

				tipText.setText("充" + amountText4.getText().toString() + "送"
						+ (Integer) giftText4.getTag()
						+ "，充值后自动充入该账户。");

				if (giftText4.getVisibility() != View.VISIBLE) {
					tipText.setText("");
				}
				activityInfoText.setText(Globel.eventInfo);
			}
			break;
		// 5
		case R.id.rl_bnum_5:
			// Same steps as the first option, for the fifth product.
			if (optionLayout5.getTag() != null) {
				moneyInput.setTag(optionLayout5.getTag());

				 moneyInput.setText(amountText5.getText().toString());

				tipText.setText("充" + amountText5.getText().toString() + "送"
						+ (Integer) giftText5.getTag()
						+ "，充值后自动充入该账户。");

				if (giftText5.getVisibility() != View.VISIBLE) {
					tipText.setText("");
				}
				activityInfoText.setText(Globel.eventInfo);
			}
			break;
		// 6
		case R.id.rl_bnum_6:
			// Same steps as the first option, for the sixth product.
			if (optionLayout6.getTag() != null) {
				moneyInput.setTag(optionLayout6.getTag());

				 moneyInput.setText(amountText6.getText().toString());

				tipText.setText("充" + amountText6.getText().toString() + "送"
						+ (Integer) giftText6.getTag()
						+ "，充值后自动充入该账户。");

				if (giftText6.getVisibility() != View.VISIBLE) {
					tipText.setText("");
				}
				activityInfoText.setText(Globel.eventInfo);
			}
			break;
		case R.id.btnWXSure:
			// The tag is null until an option has been tapped. A hand-typed amount alone never
			// starts a payment.
			if (moneyInput.getTag() == null) {
				UiUtils.showInfo(this, "请选择需要充值的金额!");
			} else {
				WeChatPay wxPay = new WeChatPay(this);
				// Pays with the selected product id and an empty second argument; this button does
				// not update the shown balance.
				wxPay.pay((String) moneyInput.getTag(), "");
			}
			break;
		case R.id.btnAliSure:
			if (moneyInput.getTag() == null) {
				UiUtils.showInfo(this, "请选择需要充值的金额!");
			} else {

				AlipayHelper aliPay = new AlipayHelper(this,
						new ResultCallback() {
							@Override
							public void execute(String key, Object object) {
								// Finds the product whose id matches the selected tag and adds its
								// amount plus gift to the cached balance. E.g. balance 50.0, money
								// 100, gift 20 gives 170.0; a null balance starts at 120.0.
								for (Product p : Globel.products) {
									if (p.getId().equals(
											(String) moneyInput.getTag())) {
										if (Globel.courier.balance != null) {
											Globel.courier.balance += p
													.getSendMoney()
													+ p.getMoney();

										} else {
											Globel.courier.balance = p
													.getSendMoney()
													+ p.getMoney();
										}
									}
								}
								// Redraws the labels from the updated Globel values without asking
								// the server.
								DecimalFormat df1 = new DecimalFormat("0.00");
								DecimalFormat df2 = new DecimalFormat("0");
								balanceText.setText(df1
										.format(Globel.courier.balance) + "");
								cashText.setText(df2
										.format(Globel.courier.balanceCash == null ? 0.0
												: Globel.courier.balanceCash.doubleValue())
										+ "");
								callText.setText(df2
										.format(Globel.courier.balanceCall == null ? 0
												: Globel.courier.balanceCall.intValue())
										+ "");
								smsText.setText(df2
										.format(Globel.courier.balanceSms == null ? 0
												: Globel.courier.balanceSms.intValue())
										+ "");
								paid = true;
							}
						});
				// The callback above is only invoked through this helper; this line starts the
				// payment for the selected product.
				aliPay.pay((String) moneyInput.getTag(), "");
			}
			break;
		case R.id.llTariff:
			startActivity(new Intent(this, TariffWebActivity.class));
			break;
		default:
		}
	}

	@Override
	protected void onResume() {
		AnalyticsHelper.onResume(this);
		super.onResume();
		// Refills the labels so any change made to Globel while this screen was hidden is shown.
		refreshBalance();

	}

	@Override
	protected void onPause() {
		AnalyticsHelper.onPause(this);
		super.onPause();

	}

	@Override
	public void onBackPressed() {// 返回键被点击

		setResult(1001, new Intent());
		finish();
	}
}
