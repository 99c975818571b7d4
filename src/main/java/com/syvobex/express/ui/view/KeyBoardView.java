/*
 * On-screen number pad for entering an 11-digit phone number, shown in 3-4-4 groups with dashes,
 * and handing it to the caller. Key taps go through onClick, which first plays sound or vibration
 * and then appends a digit via inputDigit, deletes, hides the pad or submits. A TextWatcher on the
 * field inserts or drops a dash when the length reaches 4 or 9, so a full entry reads like
 * 138-1234-5678. The callback receives "hidden" with null when the pad is closed, and "add" with
 * the bare digits when a complete number is submitted while connected.
 */
package com.syvobex.express.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.util.PrefUtil;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.VibrateUtil;
import com.syvobex.express.util.UiUtils;

import unnamed.LoginPopup;
import unnamed.ResultCallback;

public class KeyBoardView extends LinearLayout implements View.OnClickListener {
	EditText inputField;
	TextView tipText;
	ImageView backspaceButton;
	TextView extraText,key1Text,key2Text,key3Text,key4Text,key5Text,key6Text,key7Text,key8Text,key9Text,numberTip;
	public TextView addKeyText;
	RelativeLayout key0Layout, hiddenLayout,addLayout;
	MediaPlayer player;
	ResultCallback callback;
	/**
	 * The pending task that hides the floating digit tip, kept so a new keypress can cancel the
	 * previous one.
	 */
	Runnable hideTipTask;
	float volumeLevel = 1.0f;
	private boolean sendEnabled = false;
	Handler handler = new Handler();

	public KeyBoardView(Context context, ResultCallback callback) {
		super(context);
		this.callback = callback;
		initViews();
		// The stored send type only chooses the label of the add key: 0 gives the first label,
		// anything else the second.
		int sendType = PrefUtil.read((Activity)getContext(), "keybroadSendType", 0);
		addKeyText.setText((sendType == 0) ? "发送" : "下条");
		inputField.setText("");
	}

	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_keyboard, this, true);
		numberTip = (TextView)findViewById(R.id.numberTip);
		key1Text = (TextView) findViewById(R.id.tvKey1);
		key2Text = (TextView) findViewById(R.id.tvKey2);
		key3Text = (TextView) findViewById(R.id.tvKey3);
		key4Text = (TextView) findViewById(R.id.tvKey4);
		key5Text = (TextView) findViewById(R.id.tvKey5);
		key6Text = (TextView) findViewById(R.id.tvKey6);
		key7Text = (TextView) findViewById(R.id.tvKey7);
		key8Text = (TextView) findViewById(R.id.tvKey8);
		key9Text = (TextView) findViewById(R.id.tvKey9);

		key0Layout = (RelativeLayout) findViewById(R.id.rlKey0);
		addKeyText = (TextView) findViewById(R.id.tvKeyAdd);
		hiddenLayout = (RelativeLayout) findViewById(R.id.rlKeyHidden);
		addLayout = (RelativeLayout) findViewById(R.id.rlKeyAdd);

		tipText = (TextView) findViewById(R.id.tvTip);
		inputField = (EditText) findViewById(R.id.etInput);
		inputField.setTextScaleX(inputField.getTextScaleX() * 1.2f);
		inputField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start,
					int before, int count) {
				String text = charSequence.toString();
                // Key presses replace the whole text through setText(txt + digit), so start is 0
                // and addChar is the full text; it is empty only when the field was cleared.
                String addChar =text.substring(start);
				// Example: digits 1,3,8,1 give "1381" (length 4), which is rewritten as "138-1",
				// and "138-12345" (length 9) becomes "138-1234-5". Backspacing "138-1" leaves
				// "138-", whose trailing dash is removed, so a deletion never leaves a dash at the
				// end. The nested setText re-enters this method, but the new lengths match neither
				// branch.
				if (text.length() == 4 || text.length() == 9) {
					if("-".equals(text.substring(text.length() - 1))){
						text = text.substring(0, text.length() - 1);
						inputField.setText(text);
						inputField.setSelection(text.length());
					}
					else if(!StringUtil.isNullorEmpty(addChar)){
						text = text.substring(0, text.length() - 1) + "-"
								+ text.substring(text.length() - 1);
						inputField.setText(text);
						inputField.setSelection(text.length());
					}
				}
			}
		});
		backspaceButton = (ImageView) findViewById(R.id.ivBackspace);
		if (StringUtil.isNullorEmpty(inputField.getText().toString())) {
			tipText.setVisibility(View.VISIBLE);
		} else {
			tipText.setVisibility(View.GONE);
		}

		// 监听事件
		key1Text.setOnClickListener(this);
		key2Text.setOnClickListener(this);
		key3Text.setOnClickListener(this);
		key4Text.setOnClickListener(this);
		key5Text.setOnClickListener(this);
		key6Text.setOnClickListener(this);
		key7Text.setOnClickListener(this);
		key8Text.setOnClickListener(this);
		key9Text.setOnClickListener(this);
		key0Layout.setOnClickListener(this);
		hiddenLayout.setOnClickListener(this);
		addLayout.setOnClickListener(this);
		backspaceButton.setOnClickListener(this);
		backspaceButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Long-pressing backspace clears the whole entry. Returning false lets the normal
				// click also fire, which then finds the field empty and returns early.
				inputField.setText("");
				tipText.setVisibility(View.VISIBLE);
				return false;
			}
		});
		// TYPE_NULL keeps the system soft keyboard from opening for this field, so text arrives
		// only through these keys.
		inputField.setInputType(InputType.TYPE_NULL);
		volumeLevel = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 3 / 4;
	}
	
	public void setEnableSend(boolean enableSend){
		sendEnabled =enableSend;
	}

	@Override
	public void onClick(View v) {
		// Feedback plays before any branch, so even a rejected submit or a backspace on an empty
		// field still sounds or vibrates.
		playKeyFeedback(v.getId());
		switch (v.getId()) {
		case R.id.ivBackspace: {
			String txt = inputField.getText().toString();
			if (!StringUtil.isNullorEmpty(txt)) {
				inputField.setText(txt.substring(0, txt.length() - 1));
			} else {
				// Returning here skips the tip refresh below; the field is already empty, so the
				// tip is already showing.
				return;
			}
		}
			break;
		case R.id.tvKey1:
			inputDigit("1");
			break;
		case R.id.tvKey2:
			inputDigit("2");
			break;
		case R.id.tvKey3:
			inputDigit("3");
			break;
		case R.id.tvKey4:
			inputDigit("4");
			break;
		case R.id.tvKey5:
			inputDigit("5");
			break;
		case R.id.tvKey6:
			inputDigit("6");
			break;
		case R.id.tvKey7:
			inputDigit("7");
			break;
		case R.id.tvKey8:
			inputDigit("8");
			break;
		case R.id.tvKey9:
			inputDigit("9");
			break;
		case R.id.rlKeyHidden:
			if (callback != null) {
				callback.execute("hidden", null);
			}
			this.setVisibility(View.GONE);
			break;
		case R.id.rlKey0:
			inputDigit("0");
			break;
		case R.id.rlKeyAdd: {
			String val = inputField.getText().toString();
			// 13 characters means 11 digits plus both dashes, so only a complete number passes.
			if (val == null || val.length() < 13) {
				UiUtils.showInfo(getContext(), "请输入正确的手机号码!");
				return;
			}
			// 1: connected to the server
			if (Globel.getConnectStatus() != 1) {
				// While not connected, the login popup is shown with no callback and the typed
				// number stays in the field.
				LoginPopup.show((Activity) getContext(), null);
				return;
			}
			// The field is cleared before the callback runs, and the dashes are dropped so the
			// caller gets 11 bare digits.
			inputField.setText("");
			val =val.replace("-", "");
			if (callback != null) {
				callback.execute("add", val);
			}
		}
			break;

		}
		if (StringUtil.isNullorEmpty(inputField.getText().toString())) {
			tipText.setVisibility(View.VISIBLE);
		} else {
			tipText.setVisibility(View.GONE);
		}

	}

	private void inputDigit(String digit) {
		String txt = inputField.getText().toString();
		// The field takes at most 13 characters: 11 digits and the two dashes the watcher inserts.
		if(txt.length() < 13){
			//设置numberTip的位置
			numberTip.setVisibility(View.GONE);
			int width = ScreenUtil.getScreenWidth((Activity)getContext());

			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)numberTip.getLayoutParams();
			// The tip is placed over the pressed key. Columns are thirds of the screen width
			// offset by width*3/24, and rows step by 4/20 of the pad's measured height. For a
			// 720-pixel screen and key 5, leftMargin = 1*720/3 + 90 = 330, and with an 800-pixel
			// pad topMargin = 800*5/20 = 200. Key 0 sits centred at 720/2 - 30 = 330. Before the
			// pad is measured the height is 0, so every tip lands at the top.
			if("0".equals(digit)){
				lp.leftMargin = (width/2 - width/24);
			}else{
				lp.leftMargin = ((Integer.parseInt(digit) - 1)%3)*(width)/3 + width*3/24;
			}
			int height = getMeasuredHeight();
			if("1".equals(digit)||"2".equals(digit)||"3".equals(digit)){
				lp.topMargin = height * 1/20;
			}else if("4".equals(digit)||"5".equals(digit)||"6".equals(digit)){
				lp.topMargin = height * 5/20;
			}else if("7".equals(digit)||"8".equals(digit)||"9".equals(digit)){
				lp.topMargin = height * 9/20; 
			}else{
				lp.topMargin = height * 13/20;
			}

			// Cancelling the earlier hide keeps rapid taps from hiding the new digit before its
			// own 500 ms have passed.
			if(hideTipTask!=null){
				handler.removeCallbacks(hideTipTask);
			}
			hideTipTask = new Runnable() {
				@Override
				public void run() {
					numberTip.setVisibility(View.GONE);
				}
			};
			numberTip.setVisibility(View.VISIBLE);
			numberTip.setText(digit);
			handler.postDelayed(hideTipTask, 500);
			
			inputField.setText(txt + digit);
		}
	}

	// response type: -1 none, 0 vibrate, 1 sound, 2 sound and vibrate
	private void playKeyFeedback(int keyId) {
		if (Globel.responseType == -1) {
			return;
		}

		if (Globel.responseType == 1 || Globel.responseType == 2) {
			// Only digit keys have sounds; backspace, hide and add give vibration at most.
			switch (keyId) {
			case R.id.tvKey1:
				playSound(R.raw.key1);
				break;
			case R.id.tvKey2:
				playSound(R.raw.key2);
				break;
			case R.id.tvKey3:
				playSound(R.raw.key3);
				break;
			case R.id.tvKey4:
				playSound(R.raw.key4);
				break;
			case R.id.tvKey5:
				playSound(R.raw.key5);
				break;
			case R.id.tvKey6:
				playSound(R.raw.key6);
				break;
			case R.id.tvKey7:
				playSound(R.raw.key7);
				break;
			case R.id.tvKey8:
				playSound(R.raw.key8);
				break;
			case R.id.tvKey9:
				playSound(R.raw.key9);
				break;
			case R.id.rlKey0:
				playSound(R.raw.key0);
				break;
			}
		}

		if (Globel.responseType == 0 || Globel.responseType == 2) {
			VibrateUtil.Vibrate((Activity) getContext(), 100L);
		}

	}

	private void playSound(int soundId) {
		// Only one player exists at a time: the previous one is stopped and released before a new
		// one is built, so a fast tap cuts off the last sound.
		if (player != null) {
			player.stop();
			player.release();
		}
		player = new MediaPlayer();
		try {
			AssetFileDescriptor afd = getContext().getResources().openRawResourceFd(soundId);
			player.reset();
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setVolume(volumeLevel, volumeLevel);
			// The descriptor is closed once setDataSource has taken it. Any failure while loading
			// or preparing is logged and the key stays silent.
			afd.close();
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("LePlayer", "Error preparing MediaPlayer");
		}
	}

}
