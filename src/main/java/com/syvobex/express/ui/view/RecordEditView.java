/*
 * Provides a composite view for recording a short voice clip by holding a button, replaying it or
 * a stored sound, and saving it into one of five per-user database slots. The constructor inflates
 * the layout and then wires listeners. The record button's touch listener toggles the
 * VoiceRecorder, whose callbacks update recordState, recordedFile and recordedTime and then call
 * showRecordResult, which sorts the clip through checkAudio. While recordState is STATE_RECORDING,
 * a background thread samples amplitude every 100 ms and posts to a Handler that swaps the
 * microphone image. Saving and deleting need Globel.courier to be set; otherwise a login popup
 * appears and the owner callback is asked to "load".
 */
package com.syvobex.express.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.common.Globel;
import com.syvobex.express.control.UiHelper;
import com.syvobex.express.entity.TSoundItem;
import com.syvobex.express.ui.MainActivity;
import com.syvobex.express.util.DbHelper;
import com.syvobex.express.util.FileUtils;
import com.syvobex.express.util.StringUtil;
import com.syvobex.express.util.UiUtils;

import java.io.File;
import java.io.FileInputStream;

import net.tsz.afinal.FinalDb;

import unnamed.EditTextPopup;
import unnamed.LoginPopup;
import unnamed.MessageEditPopup;
import unnamed.ResultCallback;
import unnamed.VoiceRecorder;

/**
 * The owner supplies a ResultCallback; it receives "load" after a login popup finishes or after a
 * stored sound is deleted.
 */
public class RecordEditView extends LinearLayout {
	private TextView recordingText;
	private ImageView microphoneImage;
	
	private static final int STATE_IDLE = 0; // 未在录制
	private static final int STATE_RECORDING = 1; // 录制中
	private static final int STATE_PLAYING = 2;
	private static final int STATE_DONE = 3;

	private static final int MAX_SOUND_COUNT = 3;
	/**
	 * Serves both as the recorder's limit and as the base of the remaining-time text, so 4
	 * measured seconds shows 15 - 4 = 11 left.
	 */
	private static final int MAX_RECORD_SECONDS = 15; // 最大录音时长, 单位秒
	private static final int RESULT_NONE = 0;
	private static final int RESULT_SELECTED = 1;

	RelativeLayout selectRegion;
	RelativeLayout recordRegion;
	LinearLayout removeSoundLayout;
	ImageView soundPlayView;
	TextView soundTitleView;
	CheckBox sendFailCheckBox;
	TextView selectMessageView;

	TextView messageView;
	Button okButton;

	Button saveButton;

	MediaPlayer mediaPlayer;
	TSoundItem soundItem;

	private VoiceRecorder voiceRecorder;

	/**
	 * Read by checkAudio, where values below 3 count as too short and values above
	 * MAX_RECORD_SECONDS count as too long.
	 */
	private int recordedTime = 0; // 记录最后一次录音的时长, 单位秒
	/**
	 * Set by onRecordOK and cleared by a failed recording or by resetRecording; getSoundItem,
	 * playback and saveRecording all read it.
	 */
	private File recordedFile = null; // 记录最后一次录音文件
	private boolean showTipsOnRecord = true; // 录制完成后提示结果

	/**
	 * Written only by the recorder callbacks in bindListeners; the amplitude thread keeps looping
	 * while this equals STATE_RECORDING.
	 */
	private int recordState = STATE_IDLE;

	ResultCallback callback;

	/**
	 * Views must be inflated before listeners are bound, because bindListeners dereferences the
	 * fields that initViews fills.
	 */
	public RecordEditView(Context context,ResultCallback callback) {
		super(context);
		this.callback = callback;
		initViews();
		bindListeners();
	}

	/**
	 * Passing null switches the view back to the record-button layout through refreshSoundView.
	 */
	public void setSoundItem(TSoundItem item) {
		soundItem = item;
		refreshSoundView();
	}

	/**
	 * When no stored item is set but a recording exists, builds a transient TSoundItem around the
	 * recorded file with an empty id and title, without saving it; that branch reads
	 * Globel.courier.sid, so the courier must be non-null.
	 */
	public TSoundItem getSoundItem() {
		if (soundItem == null && recordedFile != null) {
			TSoundItem item = new TSoundItem();
			item.setSoundPath(recordedFile.getAbsolutePath());
			item.setId("");
			item.setTitle("");
			item.setUserId(Globel.courier.sid);
			return item;
		}
		return soundItem;
	}

	public boolean isSendFailMessage() {
		return sendFailCheckBox.isChecked();
	}

	/**
	 * 初始化录制开始前的界面
	 */
	private void initViews() {
		// Inflates with attachToRoot true, so the layout's views become children of this
		// LinearLayout and findViewById on this view can reach them.
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_record_edit, this, true);

		removeSoundLayout = (LinearLayout) findViewById(R.id.llRemoveSound);

		selectRegion = (RelativeLayout) findViewById(R.id.rlSelectRegion);
		recordRegion = (RelativeLayout) findViewById(R.id.rlRecordRegion);

		microphoneImage = (ImageView) findViewById(R.id.record_microphone_rect);
		recordingText = (TextView) findViewById(R.id.record_microphone);

		okButton = (Button) findViewById(R.id.btnOk); // 录音按钮
		saveButton = (Button) findViewById(R.id.btnSave); // 保存按钮

		messageView = (TextView) findViewById(R.id.tvMsg); // 消息
		messageView.setText("");

		((View) saveButton.getParent()).setVisibility(View.GONE); // 保存按钮隐藏

		soundPlayView = (ImageView) view.findViewById(R.id.ivSoundPlay); // 录音播放按钮
		soundTitleView = (TextView) view.findViewById(R.id.tvSoundTitle); // 录音标题

		sendFailCheckBox = (CheckBox) view.findViewById(R.id.cbFailSendMessage); // 选择失败发送短信
		selectMessageView = (TextView) view.findViewById(R.id.tvSelectMessage); // 选择消息模板
	}

	/**
	 * Must run after initViews; it also creates the VoiceRecorder, so toggleRecording works only
	 * after this has run.
	 */
	private void bindListeners() {
		sendFailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					// Checking the box with no template text opens the message editor. The box is
					// then switched off at once, and it turns on again only when the editor
					// returns "1". That re-entry finds non-empty text and simply shows the
					// template row.
					if(StringUtil.isNullorEmpty(selectMessageView.getText().toString()))
					{
					MessageEditPopup.show((Activity)getContext(), selectMessageView.getText().toString(), new ResultCallback() {
						@Override
						public void execute(String result, Object param) {
							if(result.equals("1")){
								selectMessageView.setText((String)param);
								// Mirrors the choice into the MainActivity instance: lastTitle
								// holds the template text, and currentTab is 1 while the option is
								// on and 0 otherwise.
								MainActivity.getInstance().lastTitle = (String)param;
								((View) selectMessageView.getParent()).setVisibility(View.VISIBLE);
								MainActivity.getInstance().currentTab = 1;
								sendFailCheckBox.setChecked(true);
							}else{
								selectMessageView.setText("");
								MainActivity.getInstance().lastTitle = "";
								sendFailCheckBox.setChecked(false);
								MainActivity.getInstance().currentTab = 0;
							}
						}
					});
					// Keeps the box unchecked until the editor reports a choice; a result other
					// than "1" leaves it off.
					sendFailCheckBox.setChecked(false);
					}else{
						((View) selectMessageView.getParent()).setVisibility(View.VISIBLE);
					}
				}else{
					((View) selectMessageView.getParent()).setVisibility(View.GONE);
					MainActivity.getInstance().currentTab = 0;
				}
			}
		});
		
		((View) sendFailCheckBox.getParent()).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping anywhere in the row toggles the checkbox, which runs the checked-change
				// listener above.
				sendFailCheckBox.performClick();
			}
		});
		
		((View) selectMessageView.getParent()).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Edits the current template; only a "1" result replaces the text, and any other
				// result leaves it as it is.
				MessageEditPopup.show((Activity)getContext(), selectMessageView.getText().toString(), new ResultCallback() {
					@Override
					public void execute(String result, Object param) {
						if(result.equals("1")){
							selectMessageView.setText((String)param);
							MainActivity.getInstance().lastTitle = (String)param;
						}
					}
				});
			}
		});
		
		soundPlayView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// There is nothing to play when there is neither a recording nor a stored item
				// with a path.
				if (recordedFile == null
						&& (soundItem == null || StringUtil.isNullorEmpty(soundItem
								.getSoundPath())))
					return;

				// Acts as a toggle, so a tap during playback stops it.
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					stopPlayback();
				} else {
					String path = "";
					if (recordedFile != null)
						path = recordedFile.getAbsolutePath();

					// A stored item's path takes priority over the fresh recording when both
					// exist.
					if (soundItem != null
							&& !StringUtil.isNullorEmpty(soundItem
									.getSoundPath()))
						path = soundItem.getSoundPath();

					if (StringUtil.isNullorEmpty(path))
						return;

					// rawId -1 selects the file-path branch of startPlayback. The stop icon
					// appears only once the player is prepared, and completion or error releases
					// the player and restores the play icon.
					startPlayback(-1, path,
							new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(
										MediaPlayer mp) {
									stopPlayback();
									soundPlayView.setImageResource(R.drawable.play);
								}
							},
							new MediaPlayer.OnErrorListener() {
								@Override
								public boolean onError(MediaPlayer mp,
										int what, int extra) {
									stopPlayback();
									soundPlayView.setImageResource(R.drawable.play);
									return false;
								}
							}, new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mp) {
									soundPlayView.setImageResource(R.drawable.stop);
								}
							});
				}
			}
		});

		// Press-and-hold recording: ACTION_DOWN starts and ACTION_UP stops, each through
		// toggleRecording. Playback is stopped on every touch event, including moves, and
		// returning true consumes the events so no click fires.
		okButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				stopPlayback(); // 停止播放
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The recording panel is shown at once, before onRecordStarted confirms that
					// the microphone is ready.
					selectRegion.setVisibility(View.GONE);
					recordRegion.setVisibility(View.VISIBLE);
					toggleRecording();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					toggleRecording();
				}
				return true;
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving needs a logged-in courier, because both the slot ids and the item's user
				// id come from Globel.courier.sid.
				if (Globel.courier == null) {
					LoginPopup.show((Activity) getContext(), new ResultCallback() {
						@Override
						public void execute(String result, Object param) {
							if (callback != null)
								callback.execute("load", null);
						}
					});
				} else {
					saveRecording();
				}
			}
		});
		
		removeSoundLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Same login gate as saving; with no courier, the owner is asked to "load" once
				// the popup finishes.
				if (Globel.courier == null) {
					LoginPopup.show((Activity) getContext(), new ResultCallback() {
						@Override
						public void execute(String result, Object param) {
							if (callback != null)
								callback.execute("load", null);
						}
					});
				} else {
					deleteRecording();
				}
			}
		});

		// The callbacks below run the state machine: each end of recording (OK, failed, cancelled,
		// over limit) sets STATE_IDLE, which also ends the amplitude loop.
		voiceRecorder = new VoiceRecorder(this.getContext(),
				3, MAX_RECORD_SECONDS,
				new VoiceRecorder.RecordListener() {

					@Override
					public void onPreRecord() {
						recordingText.setText("麦克风准备中...");
					}

					@Override
					public void onRecordStarted() {
						// recordState must be set before startAmplitudePolling, because the
						// polling loop exits at once if it sees any other state.
						recordState = STATE_RECORDING;
						recordingText.setText("正在录音...");
						selectRegion.setVisibility(View.GONE);
						recordRegion.setVisibility(View.VISIBLE);
						startAmplitudePolling();
					}

					@Override
					public void onRecording(int measuredSeconds, int timerAmp) {
						// For example, 6 measured seconds shows 9 seconds left.
						recordingText.setText("剩余" + (MAX_RECORD_SECONDS - measuredSeconds) + "秒");
					}

					@Override
					public void onRecordCancelled(int measuredSeconds, File file) {
						recordState = STATE_IDLE;
					}

					@Override
					public void onRecordOK(int measuredSeconds, File file) {
						recordState = STATE_IDLE;
						recordedTime = measuredSeconds;
						// The file is kept even when it is too short or too long; showRecordResult
						// then drops it through resetRecording if checkAudio rejects it.
						recordedFile = file;
						recordingText.setText("剩余" + (MAX_RECORD_SECONDS - measuredSeconds) + "秒");
						showRecordResult(showTipsOnRecord);
					}

					@Override
					public void onRecordFailed(int measuredSeconds) {
						recordState = STATE_IDLE;

						UiHelper.showTips("哈，录制失败了！");

						recordedTime = measuredSeconds;
						// Clearing the file makes checkAudio return RESULT_NONE, so
						// showRecordResult resets the panel.
						recordedFile = null;
						recordingText.setText("剩余" + (MAX_RECORD_SECONDS - measuredSeconds) + "秒");
						showRecordResult(showTipsOnRecord);
					}

					@Override
					public void onRecordExceedLimited() {
						// Only ends the amplitude loop; no result is shown here.
						recordState = STATE_IDLE;
					}
				});
	}

	/**
	 * @description 刷新铃声区域显示（显示录音按钮或其他录音示图）
	 */
	private void refreshSoundView() {
		if (soundItem == null) {
			removeSoundLayout.setVisibility(View.GONE);
			soundPlayView.setImageResource(R.drawable.stopdisabled);
			((View) saveButton.getParent()).setVisibility(View.GONE);
			okButton.setVisibility(View.VISIBLE);
			soundTitleView.setText("点击开始录音");
		} else {
			okButton.setVisibility(View.GONE);
			soundPlayView.setImageResource(R.drawable.play);
			soundTitleView.setText(soundItem.getTitle());
			removeSoundLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 启动、停止录音
	 */
	private void toggleRecording() {
		// Decides between start and stop from the recorder's own state, not from recordState.
		if (!voiceRecorder.isRecording())
			voiceRecorder.start();
		else {
			voiceRecorder.stop();
		}
	}

	private Thread amplitudeThread;
	private int amplitude;

	/**
	 * A new thread is made for each recording and ends itself once recordState leaves
	 * STATE_RECORDING.
	 */
	void startAmplitudePolling() {
		amplitudeThread = new Thread(amplitudeRunnable);
		amplitudeThread.start();
	}

	private Runnable amplitudeRunnable = new Runnable() {
		@Override
		public void run() {
			// Samples about ten times a second. The value reaches the UI thread through the shared
			// amplitude field, not through the message.
			while (recordState == STATE_RECORDING) {
				try {
					Thread.sleep(100);
					amplitude = voiceRecorder.getAmplitude();
					amplitudeHandler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Built with no Looper argument, so it binds to the looper of the thread that constructs the
	 * view, which is where view updates must run.
	 */
	public Handler amplitudeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showMicVolume(amplitude);
		}
	};

	
	
	/**
	 * Maps the amplitude to one of ten wave images by range; for example, 2500 falls between 2000
	 * and 3000 and shows wave 4, and anything above 10000 shows wave 10.
	 */
	private void showMicVolume( int voiceValue) {
		if (voiceValue < 300)
			microphoneImage.setImageResource(R.drawable.mic_wave_1);
		else if (voiceValue > 300 && voiceValue < 1500)
			microphoneImage.setImageResource(R.drawable.mic_wave_2);
		else if (voiceValue > 1500 && voiceValue < 2000)
			microphoneImage.setImageResource(R.drawable.mic_wave_3);
		else if (voiceValue > 2000 && voiceValue < 3000)
			microphoneImage.setImageResource(R.drawable.mic_wave_4);
		else if (voiceValue > 3000 && voiceValue < 4000)
			microphoneImage.setImageResource(R.drawable.mic_wave_5);
		else if (voiceValue > 4000 && voiceValue < 5000)
			microphoneImage.setImageResource(R.drawable.mic_wave_6);
		else if (voiceValue > 5000 && voiceValue < 6000)
			microphoneImage.setImageResource(R.drawable.mic_wave_7);
		else if (voiceValue > 6000 && voiceValue < 8000)
			microphoneImage.setImageResource(R.drawable.mic_wave_8);
		else if (voiceValue > 8000 && voiceValue < 10000)
			microphoneImage.setImageResource(R.drawable.mic_wave_9);
		else if (voiceValue > 10000 && voiceValue < 12000)
			microphoneImage.setImageResource(R.drawable.mic_wave_10);
		else if (voiceValue > 12000)
			microphoneImage.setImageResource(R.drawable.mic_wave_10);
	}

	/**
	 * 录音完成，显示返回结果
	 */
	private void showRecordResult(boolean showTips) {
		// Each case matches a checkAudio code; rejected clips are reset, with a tip only when
		// showTips is true.
		switch (checkAudio()) {
		case RESULT_NONE:
			resetRecording();
			break;

		case 1:
			resetRecording();
			if (showTips)
				UiHelper.showTips("时间太短了，重新录制吧~~");
			break;

		case 2:
			resetRecording();
			if (showTips)
				UiHelper.showTips("时间太长了，重新录制吧~~");
			break;

		// Reached only with a non-null recordedFile, since checkAudio returns 3 only then; the
		// panel becomes a listen prompt and the save row is revealed.
		case 3:
			recordingText
					.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			recordingText.setText("听一下");
			recordingText.setEnabled(true);

			if (recordedFile == null) {
				soundPlayView.setImageResource(R.drawable.stopdisabled);
				okButton.setEnabled(true);
			} else {
				soundPlayView.setImageResource(R.drawable.play);
			}
			soundTitleView.setText("我的录音");
			((View) saveButton.getParent()).setVisibility(View.VISIBLE);
			break;
		}

		// Whatever the outcome, the panel switches from the recording area back to the selection
		// area.
		selectRegion.setVisibility(View.VISIBLE);
		recordRegion.setVisibility(View.GONE);
	}

	// 重置录音相关内容
	private void resetRecording() {
		// Shows the full allowance again and drops the file reference; this method does not delete
		// the file.
		recordingText.setText("剩余" + (MAX_RECORD_SECONDS) + "秒");
		recordingText.setEnabled(false);
		recordedFile = null;
	}

	/**
	 * 录音监测
	 * 
	 * @return 0录制失败,1时间太短,2时间太长;3成功
	 */
	public int checkAudio() {
		// The checks run in order, so a missing file comes before duration: 2 seconds gives 1, 16
		// gives 2, and 10 gives 3.
		if (recordedFile == null) {
			return RESULT_NONE;
		} else if (recordedTime < 3) {
			return 1;
		} else if (recordedTime > MAX_RECORD_SECONDS) {
			return 2;
		}
		return 3;
	}

	/**
	 * @description 显示最后一次录音结果（若用户当前选中的不是一条自定义的铃声）
	 */
	public void showRecordedVoice() {
		// Passes false, so a rejected clip is still reset, only without a tip.
		showRecordResult(false);
	}

	/**
	 * Does nothing when no player exists, so callers can call it unconditionally, as the touch
	 * listener does on every event.
	 */
	private void stopPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			soundPlayView.setImageResource(R.drawable.play);
		}
	}

	/**
	 * Applied to both channels of each player started in startPlayback.
	 */
	float playVolume = 1.0f;

	private void startPlayback(int rawId, String filePath,
			MediaPlayer.OnCompletionListener onCompletionListener,
			MediaPlayer.OnErrorListener onErrorListener,
			MediaPlayer.OnPreparedListener onPreparedListener) {

		// Any running player is released first, so only one player exists at a time.
		stopPlayback();
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.reset();
			mediaPlayer.setOnCompletionListener(onCompletionListener);
			mediaPlayer.setOnErrorListener(onErrorListener);
			mediaPlayer.setOnPreparedListener(onPreparedListener);

			// A positive rawId plays a raw resource; otherwise a non-empty filePath is used. With
			// neither, prepare runs without a data source, throws, and lands in the catch block.
			if (rawId > 0) {
				AssetFileDescriptor afd = getContext().getResources()
						.openRawResourceFd(rawId);
				mediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setVolume(playVolume, playVolume);
				afd.close();
			} else if (!StringUtil.isNullorEmpty(filePath)) {
				FileInputStream fis = new FileInputStream(
						new File(filePath));
				mediaPlayer.setDataSource(fis.getFD());
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setVolume(playVolume, playVolume);
				fis.close();
			}

			// prepare is the synchronous form, so it blocks the calling thread until the source is
			// ready.
			mediaPlayer.prepare();
			mediaPlayer.start();

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("LePlayer", "Error preparing MediaPlayer");
			// A player that never got prepared can't be stopped, so the next tap starts afresh.
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * A slot counts as taken when its stored path names an existing regular file or its template
	 * id is non-empty, and a null item is free. getSoundPath must be non-null, since new
	 * File(null) throws.
	 */
	boolean isSoundValid(TSoundItem item) {
		if (item != null) {
			File soundFile = new File(item.getSoundPath());
			if ((soundFile.exists() && soundFile.isFile())
					|| !StringUtil.isNullorEmpty(item.getTemplateId()))
				return true;
		}
		return false;
	}

	/**
	 * @desc 保存录音铃声
	 */
	private void saveRecording() {

		// There is nothing to save without a recording.
		if (recordedFile == null)
			return;

		// This first probe only decides whether to refuse before the name dialog opens.
		FinalDb db = DbHelper.instance(getContext());
		TSoundItem slotItem = null;

		// 检测还能添加几个录音(默认暂定最多5条)
		String slotId = Globel.courier.sid + "1";
		// Finds the first free slot by probing ids sid+"1" to sid+"5" in order; a slot is taken
		// only when isSoundValid holds. slotItem ends non-null only when all five slots are taken,
		// so the first invalid or missing slot ends the search and its id stays in slotId.
		slotItem = db.findById(slotId, TSoundItem.class);
		if (isSoundValid(slotItem)) {
			slotId = Globel.courier.sid + "2";
			slotItem = db.findById(slotId, TSoundItem.class);
			if (isSoundValid(slotItem)) {
				slotId = Globel.courier.sid + "3";
				slotItem = db.findById(slotId, TSoundItem.class);
				if (isSoundValid(slotItem)) {
					slotId = Globel.courier.sid + "4";
					slotItem = db.findById(slotId, TSoundItem.class);
					if (isSoundValid(slotItem)) {
						slotId = Globel.courier.sid + "5";
						slotItem = db.findById(slotId, TSoundItem.class);
						if (!isSoundValid(slotItem))
							slotItem = null;
					} else
						slotItem = null;
				} else
					slotItem = null;
			} else
				slotItem = null;
		} else
			slotItem = null;

		// Reaching here with slotItem non-null means all five slots are taken; MAX_SOUND_COUNT is
		// not consulted, so the limit is fixed at five by the probe chain.
		if (slotItem != null) {
			UiUtils.showInfo(getContext(), "已经添加了五个录音,不能再继续新增录音了!");
			return;
		}
		// Only a "1" result saves; any other result drops the save without a message.
		EditTextPopup.show((Activity) getContext(), "添加名称",
				"请输入录音名称", "", 20, "", new ResultCallback() {
					@Override
					public void execute(String result, Object param) {
						if (result.equals("1")) {

							FinalDb db = DbHelper.instance(getContext());
							TSoundItem slotItem = null;

							// 检测还能添加几个录音(默认暂定最多5条)
							String slotId = Globel.courier.sid + "1";
							// The slots are probed again after the name dialog closes, so that
							// slotId is worked out from the database as it stands when the user
							// confirms.
							slotItem = db.findById(slotId, TSoundItem.class);
							if (isSoundValid(slotItem)) {
								slotId = Globel.courier.sid + "2";
								slotItem = db.findById(slotId, TSoundItem.class);
								if (isSoundValid(slotItem)) {
									slotId = Globel.courier.sid + "3";
									slotItem = db.findById(slotId, TSoundItem.class);
									if (isSoundValid(slotItem)) {
										slotId = Globel.courier.sid + "4";
										slotItem = db.findById(slotId, TSoundItem.class);
										if (isSoundValid(slotItem)) {
											slotId = Globel.courier.sid + "5";
											slotItem = db.findById(slotId, TSoundItem.class);
											if (!isSoundValid(slotItem))
												slotItem = null;
										} else
											slotItem = null;
									} else
										slotItem = null;
								} else
									slotItem = null;
							} else
								slotItem = null;

							// If all slots filled while the dialog was open, returns without a
							// message.
							if (slotItem != null) {
								return;
							}
							
							// The file is checked again because the dialog may stay open for any
							// length of time.
							File recordFile = recordedFile;
							if (recordFile == null || !recordFile.exists()
									|| !recordFile.isFile()) {
								// 未录音或取消了录音
								UiUtils
										.showInfo(getContext(), "保存录音失败,文件存在异常,请重新录制!");
								return;
							}

							// 3、保存录音文件
							String path = FileUtils.getSoundCachePath();
							// For example, sid "42" with the third slot free gives slotId "423"
							// and the file 423.wav in the sound cache.
							File file = new File(path, slotId + ".wav");
							if (file.exists())
								file.delete();

							// When the rename succeeds, the clip lives only at the slot path,
							// while recordedFile still names its old location.
							recordFile.renameTo(file);
							// Reuses any current item and overwrites its id, so the saved row
							// takes the slot id.
							if (soundItem == null)
								soundItem = new TSoundItem();
							soundItem.setSoundPath(file.getAbsolutePath());
							soundItem.setId(slotId);
							soundItem.setTitle((String) param);
							soundItem.setUserId(Globel.courier.sid);
							// Deleting by id before saving replaces a stale row left in a slot
							// that isSoundValid judged free.
							db.deleteById(TSoundItem.class, slotId);
							db.save(soundItem);

							saveButton.setVisibility(View.GONE);

							// 4、完成保存铃声提示
							UiUtils.showInfo(getContext(), "保存录音成功");
							// With soundItem now set, the view switches to the play-and-remove
							// layout.
							refreshSoundView();
						}
					}
				});

	}

	/**
	 * @desc 删除录音铃声
	 */
	private void deleteRecording() {
		// Only a stored item with an id can be deleted; an unsaved recording is ignored.
		if (soundItem == null || StringUtil.isNullorEmpty(soundItem.getId()))
			return;
		new AlertDialog.Builder(getContext())
				.setTitle("确定删除？")
				.setMessage("您确定删除该条录音吗？")
				.setIcon(R.drawable.ic_launcher) // 设置提示图片
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FinalDb db = DbHelper.instance(getContext());
						// Only the database row is removed, and soundItem keeps its value; this
						// view does not refresh itself but asks the owner to "load".
						db.delete(soundItem);

						UiUtils.showInfo(getContext(), "删除录音成功");
						
						if (callback != null)
							callback.execute("load", null);

					}
				}).setNegativeButton("取消", null).create().show();
	}

}
