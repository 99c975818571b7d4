/*
 * Lets a courier write an SMS, either by typing in a popup editor or by picking a template from a
 * TemplateMessageView, then confirm it before moving to the SMS log screen. Both input paths write
 * into messageEdit. The Next button requires a logged-in courier and non-empty text, stores the
 * text on MainActivity, and then shows the confirmation popup.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.ui.MainActivity;
import com.syvobex.express.ui.view.TemplateMessageView;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;

/**
 * 选择短信内容
 */
public class MessageSelectFragment extends Fragment implements View.OnClickListener {

	LinearLayout container;
	Button nextButton;
	TemplateMessageView templateView;
	EditText messageEdit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frm_select_message, container,
				false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		container = (LinearLayout) view.findViewById(R.id.llContainer);
		nextButton = (Button) view.findViewById(R.id.btnNext);
		nextButton.setOnClickListener(this);

		// 开启短信发送自定义编辑框
		messageEdit = (EditText) view.findViewById(R.id.etMessageText);
		// The listener always returns true, so touches never reach the EditText itself. Text is
		// entered only through the popup, which opens on ACTION_DOWN holding the current text.
		messageEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					EditTextPopup.show(getActivity(), "编辑短信", "请输入发送的短信内容",
							messageEdit.getText().toString(),
							60, "", new ResultCallback() {
								@Override
								public void execute(String key, Object value) {
									// Only key "1" applies the returned text.
									if (key.equals("1"))
										messageEdit.setText((String) value);
								}
							});
				}
				return true;
			}
		});

		// The template view is created once; when the view hierarchy is rebuilt while this
		// fragment instance is kept, it moves from the old container into the new one.
		if (templateView == null) {
			templateView = new TemplateMessageView(getActivity(),
					new ResultCallback() {
						@Override
						public void execute(String key, Object value) {
							if (key.equals("1"))
								messageEdit.setText((String) value);
						}
					});
		} else if (templateView.getParent() != null) {
			((ViewGroup) templateView.getParent()).removeView(templateView);
		}
		// The template view fills the container in both directions.
		container.addView(templateView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnNext:
			// Without a courier, Next only opens the login popup and ignores its result, so the
			// user has to tap Next again after logging in.
			if (Globel.courier == null) {
				LoginPopup.show(getActivity(), new ResultCallback() {
					@Override
					public void execute(String key, Object value) {
					}
				});
				return;
			}
			// Empty text keeps the user here and puts focus back on the editor.
			if (StringUtil.isNullorEmpty(messageEdit.getText().toString())) {
				UiUtils.showInfo(getActivity(), "请输入发送的短信息");
				messageEdit.requestFocus();
				return;
			}
			// 短信记录页显示并发送这段文字
			MainActivity.getInstance().lastUserName = messageEdit.getText().toString();

			// Confirming with key "1" opens the SMS log screen. Any other key leaves the user on
			// this screen.
			IvrInfoConfirmPopup.show(getActivity(), true,
					new ResultCallback() {
						@Override
						public void execute(String key, Object value) {
							if (key.equals("1")) {
								MainActivity.getInstance()
										.showSmsLogFragment();
							}
						}
					});
			break;
		}
	}

}
