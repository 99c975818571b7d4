/*
 * Shows one IVRTemplate as an SMS preview: renderTemplate replaces each {param} placeholder in the
 * template content with an inline icon and a coloured value, parsed by Html.fromHtml, and
 * updateCompany fills the header text from the template header. The ivrTemplate field is shared
 * state, so updateTemplate must be called before the time and place boxes do anything; until then
 * updateValue returns early. Touching either box opens a popup, and the chosen text goes into the
 * box. The box's TextWatcher then writes that text into the matching slot of the template's values
 * and re-renders. The time and place rows start hidden and appear once a rendered template has a
 * param of that name.
 */
package com.syvobex.express.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.entity.IVRTemplate;
import com.syvobex.express.util.PrefUtil;
import com.syvobex.express.util.StringUtil;

import unnamed.PlaceEditPopup;
import unnamed.ChoiceListPopup;
import unnamed.EditTextPopup;
import unnamed.ResultCallback;

public class SMSTemplateEditView extends LinearLayout implements View.OnClickListener {

	ImageView typeLogo;
	CheckBox failSendCheckBox;
	EditText timeEdit;
	EditText placeEdit;
	LinearLayout failMessageRegion;
	LinearLayout timeRegion;
	LinearLayout placeRegion;
	ImageView ivrTypeIcon;
	RelativeLayout templateShowRegion;
	TextView selectMessageView;
	TextView headerView;
	TextView contentView;

	IVRTemplate ivrTemplate;

	ResultCallback callback;
	/**
	 * Null until a touch finds that the global list's first entry equals the fixed label; from
	 * then on it holds that list minus its first entry and is never reset to null.
	 */
	String[] timeOptions = null;

	public SMSTemplateEditView(Context context, ResultCallback callback) {
		super(context);
		this.callback = callback;
		initViews();
	}

	public IVRTemplate getIVRTemplate() {
		return ivrTemplate;
	}

	public String getWelcomeContent() {
		return headerView.getText().toString();
	}

	/**
	 * Stores the template and redraws at once; the draw may write into the template's values array
	 * and into the time and place boxes.
	 */
	public void updateTemplate(IVRTemplate ivrTemplate) {
		this.ivrTemplate = ivrTemplate;
		this.renderTemplate();
	}

	public boolean isSendFailMessage() {
		return failSendCheckBox.isChecked();
	}

	public String getGroupName() {
		return placeEdit.getText().toString();
	}

	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_sms_edit, this, true);
		contentView = (TextView) findViewById(R.id.tvContent);
		headerView = (TextView) findViewById(R.id.tvHeader);
		ivrTypeIcon = (ImageView) findViewById(R.id.ivIVRType);
		typeLogo = (ImageView) findViewById(R.id.ivTypeLogo);
		typeLogo.setImageResource(R.drawable.his_sms);
		
		templateShowRegion = (RelativeLayout) findViewById(R.id.rlTemplateShowRegion);
		templateShowRegion.setBackgroundColor(Color.parseColor("#FFE4E1"));

		failMessageRegion = (LinearLayout) findViewById(R.id.llFailMessageRegion);
		failMessageRegion.setVisibility(View.GONE);
		failSendCheckBox = (CheckBox) findViewById(R.id.cbFailSendMessage);

		selectMessageView = (TextView) findViewById(R.id.tvSelectMessage);

		timeRegion = (LinearLayout) findViewById(R.id.llTimeRegion);
		timeEdit = (EditText) findViewById(R.id.etTime);

		placeRegion = (LinearLayout) findViewById(R.id.llPlaceRegion);
		placeEdit = (EditText) findViewById(R.id.etPlace);

		timeEdit.setTag("time");
		timeEdit.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Drops the first entry only when it equals the fixed label and more than one
					// entry exists, so for example seven global entries give six shown ones.
					if (Globel.timeOptions.length > 1 && Globel.timeOptions[0].equals("立即")) {
						timeOptions = new String[Globel.timeOptions.length - 1];
						System.arraycopy(Globel.timeOptions, 1, timeOptions, 0, timeOptions.length);
					}
					ChoiceListPopup.show((Activity) getContext(), "选择送达时间",
							timeOptions != null ? timeOptions : Globel.timeOptions, -1,
							new ResultCallback() {

								@Override
								public void execute(String mark, Object value) {
									// Only the mark "1" is acted on; any other mark leaves the box
									// unchanged.
									if ("1".equals(mark)) {
										int which = (Integer) value;
										// Indexes 0 to 4 pick a preset from the options shown, and
										// any higher index opens free-text entry.
										if (which <= 4) {
											timeEdit.setText((timeOptions != null ? timeOptions : Globel.timeOptions)[which]);
										} else {
											EditTextPopup.show((Activity) getContext(), "编辑时间",
													"如:20分钟内,10点半以前", "", 7, null,
													new ResultCallback() {

														@Override
														public void execute(String key, Object value) {
															timeEdit.setText((String) value);
														}
													});
										}
									}
								}
							});
				}
				// Returning true consumes the touch, so the EditText's own touch handling does not
				// run and the box is filled only through the popup.
				return true;
			}
		});

		timeEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every text change, typed or set by code, syncs the value into the template and
				// re-renders.
				updateValue(timeEdit);
			}
		});

		placeEdit.setTag("place");
		placeEdit.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					PlaceEditPopup.show((Activity) getContext(), placeEdit.getText().toString(),
							new ResultCallback() {

								@Override
								public void execute(String key, Object value) {
									// The place popup reports its result in the key argument, not
									// in value.
									placeEdit.setText(key);
								}
							});
				}
				return true;
			}
		});
		placeEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateValue(placeEdit);
			}
		});

		((View) timeEdit.getParent()).setVisibility(View.GONE);
		((View) placeEdit.getParent()).setVisibility(View.GONE);
	}

	private void renderTemplate() {
		// A type of 1 selects one icon; every other type selects the other.
		if (1 == ivrTemplate.getType()) {
			ivrTypeIcon.setImageResource(R.drawable.sms_post);
		} else {
			ivrTypeIcon.setImageResource(R.drawable.sms_get);
		}
		// An empty header hides the header view; its text is set again by updateCompany at the end
		// of this method.
		if (StringUtil.isNullorEmpty(ivrTemplate.getHeader())) {
			headerView.setVisibility(View.GONE);
			headerView.setText("");
		} else {
			headerView.setVisibility(View.VISIBLE);
		}
		String content = ivrTemplate.getTemplateContent();
		// Here values must have at least as many entries as params, since this loop indexes it
		// without the length check that updateValue makes.
		if (ivrTemplate.getParams() != null) {
			for (int i = 0; i < ivrTemplate.getParams().length; i++) {
				String type = ivrTemplate.getParams()[i];
				if (!StringUtil.isNullorEmpty(type)) {
					String color = "#191970";
					if (!StringUtil.isNullorEmpty(ivrTemplate.getValues()[i])
							&& !"what".equals(type)) {

						// Seeds an empty place or time box from the template. The setText fires
						// that box's TextWatcher, which writes the same text back and re-enters
						// renderTemplate once; the nested pass finds the box filled and does not
						// seed again.
						if ("place".equals(type) && StringUtil.isNullorEmpty(placeEdit.getText().toString())) {
							color = "#ff6600";
							placeEdit.setText(ivrTemplate.getValues()[i]);
						} else if ("time".equals(type)
								&& StringUtil.isNullorEmpty(timeEdit.getText().toString())) {
							color = "#3b9c0d";
							timeEdit.setText(ivrTemplate.getValues()[i]);
						} else if ("people".equals(type)) {

						}
					}
					// Place and time values get their own colours whatever the branch above did;
					// all other types keep the default colour.
					if (!"what".equals(type)) {
						if ("place".equals(type)) {
							color = "#ff6600";
						} else if ("time".equals(type)) {
							color = "#3b9c0d";
						} else if ("people".equals(type)) {

						}
					}

					String value = ivrTemplate.getValues()[i];
					if (value == null)
						value = "";
					// Company placeholders take the stored userCompany preference, falling back to
					// a fixed default, and that text is also stored as the value. Courier
					// placeholders are blanked along with their value, and flag placeholders are
					// blanked while the value is kept.
					if ("company".equals(type) || "company2".equals(type)) {
						content = content.replace("{" + type + "}",
								PrefUtil.read(getContext(), "userCompany", "快递公司"));
						ivrTemplate.getValues()[i] = PrefUtil.read(getContext(), "userCompany",
								"快递公司");
					} else if ("courier".equals(type)) {
						content = content.replace("{" + type + "}", "");
						ivrTemplate.getValues()[i] = "";
					} else if ("flag".equals(type)) {
						content = content.replace("{" + type + "}", "");
					}
					if ("company".equals(type) ||"company2".equals(type) ||"courier".equals(type)) {
						content = content.replace("{" + type + "}", value + "");
					} else {
						// Every other type becomes an image whose src is the type name, followed
						// by the coloured value; for example {time} with value 10:00 becomes "
						// <img alt='' src='time' /> <font color='#3b9c0d'>10:00</font> ".
						content = content.replace("{" + type + "}", " <img alt='' src='" + type
								+ "' /> " + "<font color='" + color + "'>" + value + "</font> ");
					}
				}
				// The rows are only made visible here and never hidden again, so a row shown for
				// one template stays shown after updateTemplate switches to one without that
				// param.
				if ("place".equals(type)) {
					((View) placeEdit.getParent()).setVisibility(View.VISIBLE);
				}
				if ("time".equals(type)) {
					((View) timeEdit.getParent()).setVisibility(View.VISIBLE);
				}
			}
		}
		// The ImageGetter turns each src name written above into a drawable whose bounds are set
		// to its intrinsic size, so it has a size to draw at; unknown names get null.
		Spanned html = Html.fromHtml(content, new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String source) {
				Drawable drawable = null;
				if ("what".equals(source)) {
					drawable = getContext().getResources().getDrawable(R.drawable.icon_what);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
				} else if ("place".equals(source)) {
					drawable = getContext().getResources().getDrawable(R.drawable.icon_place_2);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
				} else if ("time".equals(source)) {
					drawable = getContext().getResources().getDrawable(R.drawable.icon_clock_2);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
				} else if ("people".equals(source)) {
					drawable = getContext().getResources().getDrawable(R.drawable.icon_people);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
				} else if ("number".equals(source)) {
					drawable = getContext().getResources().getDrawable(R.drawable.icon_sharp);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
				}
				return drawable;
			}
		}, null);
		contentView.setText(html);
		updateCompany();
	}

	/**
	 * Returns when the tag is missing, no template is set yet, or params and values differ in
	 * length, since the indexed write below needs both arrays to line up.
	 */
	private void updateValue(EditText view) {
		if (view.getTag() == null || ivrTemplate == null || ivrTemplate.getParams() == null
				|| ivrTemplate.getValues() == null
				|| ivrTemplate.getParams().length != ivrTemplate.getValues().length) {
			return;
		}
		for (int i = 0; i < ivrTemplate.getParams().length; i++) {
			String param = ivrTemplate.getParams()[i];
			// The tag ("time" or "place") names the param; only the first matching param is
			// updated, then the loop stops.
			if (((String) view.getTag()).equals(param)) {
				ivrTemplate.getValues()[i] = view.getText().toString();
				this.renderTemplate();
				break;
			}
		}
	}

	/**
	 * Requires ivrTemplate to be set. Works on getTemplateHeader, which is separate from the
	 * getHeader checked in renderTemplate, and acts only on company, company2 and courier params.
	 */
	public void updateCompany() {
		String header = ivrTemplate.getTemplateHeader();
		if (!StringUtil.isNullorEmpty(header) && ivrTemplate.getParams() != null) {
			for (int i = 0; i < ivrTemplate.getParams().length; i++) {
				String type = ivrTemplate.getParams()[i];
				if (!StringUtil.isNullorEmpty(type) && !"what".equals(type) && !"people".equals(type)
						&& !"place".equals(type) && !"time".equals(type)) {

					if ("company".equals(type) || "company2".equals(type)) {
						header = header.replace("{" + type + "}",
								PrefUtil.read(getContext(), "userCompany", "快递公司"));
						ivrTemplate.getValues()[i] = PrefUtil.read(getContext(), "userCompany",
								"快递公司");
					} else if ("courier".equals(type)) {
						header = header.replace("{" + type + "}", "");
						// The courier placeholder is removed from the header text, while the
						// stored value becomes the global courier's mphone, or empty when there is
						// no courier.
						ivrTemplate.getValues()[i] = Globel.courier != null ? Globel.courier.mphone
								: "";
					}
				}
			}
		}
		headerView.setText(header);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

}
