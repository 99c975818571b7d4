/*
 * Full-screen popup that records a short voice clip, shows its live input level, checks its length
 * and lets the user play it back or record again. Recording starts from the constructor, and
 * VoiceRecorder callbacks move recordState. While recordState is STATE_RECORDING, a worker thread
 * samples the amplitude every 100 ms and posts to handler, which redraws the level image. When
 * recording ends, updateResultState sorts the clip by length into rejected or playable and returns
 * to the select region. Playback uses one MediaPlayer at a time, released by stopPlayer, and
 * dismiss releases the recorder and clears the static instance.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvobex.express.R;
import com.syvobex.express.control.UiHelper;
import com.syvobex.express.util.ScreenUtil;
import com.syvobex.express.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;

public class RecordAudioPopup extends PopupWindow {
	private static final String TAG = "RecordAudioPopup";

	/**
	 * Recording state shared with the polling thread. Only STATE_RECORDING keeps the poll loop
	 * alive, and the recorder callbacks switch it.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_RECORDING = 1;
	private static final int STATE_PLAYING = 2;
	private static final int STATE_DONE = 3;

	public static final String ACTION_KEY = "1";

	/**
	 * Accepted clip length in seconds, passed to the recorder and used by checkAudio and the
	 * remaining-time text.
	 */
	private static final int MIN_SECONDS = 3;
	private static final int MAX_SECONDS = 30;

	private View contentView;
	private ImageView micWaveImage;

	RelativeLayout selectRegion;
	RelativeLayout recordRegion;
	ImageView playImage;
	TextView messageText;
	Button okButton;
	Button cancelButton;
	MediaPlayer player;

	private static final int MODE_IDLE = 0;
	private static final int MODE_ACTIVE = 1;
	private VoiceRecorder recorder;
	/**
	 * Latest level read by the polling thread, handed to the UI through handler.
	 */
	private int amplitude;
	private Thread recordThread;

	private TextView microphoneText;
	private int recordedTime = 0;
	/**
	 * Null means no playable clip. It is set by a successful recording and cleared by resetTimer,
	 * a failed recording and destroy.
	 */
	private File recordedFile = null;
	private boolean showTips = true;
	private int recordState = STATE_IDLE;

	/**
	 * Loops until a recorder callback leaves STATE_RECORDING. Each pass sleeps 100 ms, samples the
	 * recorder and sends an empty message, because views may only be touched on the handler's
	 * thread; the image updates about ten times a second.
	 */
	private Runnable pollTask = new Runnable() {
		public void run() {
			while (recordState == STATE_RECORDING) {
				try {
					Thread.sleep(100);
					amplitude = recorder.getAmplitude();
					handler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Created with no looper argument, so it handles messages on the thread that built the popup.
	 * Every message, whatever its content, redraws the level from amplitude.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			updateMicWave(amplitude);
		}
	};

	/**
	 * Playback volume for both channels, 1.0 being full volume.
	 */
	float volume = 1.0f;

	ResultCallback callback;

	/**
	 * Single shared instance, cleared in dismiss(). A second show() from the same activity while it
	 * exists reuses the first callback.
	 */
	private static RecordAudioPopup instance = null;
	private Activity context;

	public RecordAudioPopup(Activity context, ResultCallback callback) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.view_record_audio, null);
		setContentView(contentView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(false);
		update();
		setBackgroundDrawable(new BitmapDrawable());

		this.context = context;
		this.callback = callback;

		// initListeners creates the recorder, so it must run before toggleRecording below.
		initViews();
		initListeners();

		AnalyticsHelper.onPopupCreate(this);

		// The recorder is idle here, so this toggle starts recording as soon as the popup is
		// built, before it is shown.
		toggleRecording();
	}

	public static void show(Activity context, ResultCallback callback) {
		// A popup cached for another activity is replaced with one bound to this activity and
		// callback.
		if (instance == null || instance.context != context) {
			instance = new RecordAudioPopup(context, callback);
		}
		instance.showPopupWindow();
	}

	public void showPopupWindow() {
		if (!this.isShowing()) {
			// Placed below the status bar by offsetting y by its height.
			showAtLocation(this.context.getWindow().getDecorView(),
					Gravity.CLIP_VERTICAL, 0, ScreenUtil.getStatusBarHeight(context));
		}
	}

	/**
	 * The recorder is destroyed before the window closes, and the static instance is cleared so
	 * the next show() records afresh.
	 */
	public void dismiss() {
		destroy();
		AnalyticsHelper.onPopupDismiss(this);
		super.dismiss();
		if (instance != null) {
			instance = null;
		}
	}

	private void initViews() {
		micWaveImage = (ImageView) contentView
				.findViewById(R.id.record_microphone_rect);
		microphoneText = (TextView) contentView
				.findViewById(R.id.record_microphone);

		selectRegion = (RelativeLayout) contentView
				.findViewById(R.id.rlSelectRegion);
		recordRegion = (RelativeLayout) contentView
				.findViewById(R.id.rlRecordRegion);
		playImage = (ImageView) contentView.findViewById(R.id.ivSoundPlay);
		// The select region starts visible and the record region hidden; onRecordStarted swaps
		// them.
		selectRegion.setVisibility(View.VISIBLE);
		recordRegion.setVisibility(View.GONE);

		okButton = (Button) contentView.findViewById(R.id.btnOk);
		cancelButton = (Button) contentView.findViewById(R.id.btnCancel);

		// Stays disabled until onRecordStarted enables it.
		okButton.setEnabled(false);
		messageText = (TextView) contentView.findViewById(R.id.tvMsg);
		messageText.setText("正在准备");
	}

	private void initListeners() {
		// During recording this button stops it. Afterwards it halts any playback, switches back
		// to the record region and starts a new recording.
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopPlayer();
				selectRegion.setVisibility(View.GONE);
				recordRegion.setVisibility(View.VISIBLE);
				toggleRecording();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		playImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Play toggles: with a clip available, a running player is stopped, otherwise
				// playback starts. The icon turns to stop once the player is prepared and back to
				// play on completion or error.
				if (recordedFile != null) {
					if (player != null && player.isPlaying()) {
						stopPlayer();
					} else {
						playSound(-1, recordedFile.getAbsolutePath(),
								new MediaPlayer.OnCompletionListener() {
									public void onCompletion(MediaPlayer mp) {
										stopPlayer();
										playImage
												.setImageResource(R.drawable.play);
									}
								}, new MediaPlayer.OnErrorListener() {
									@Override
									public boolean onError(MediaPlayer mp,
											int what, int extra) {
										stopPlayer();
										playImage
												.setImageResource(R.drawable.play);
										// Returning false lets the player also report completion
										// after the error.
										return false;
									}
								}, new MediaPlayer.OnPreparedListener() {
									@Override
									public void onPrepared(MediaPlayer mp) {
										playImage
												.setImageResource(R.drawable.stop);
									}
								});
					}
				}
			}
		});

		// The recorder is built with the same 3 to 30 second bounds, and its callbacks drive the
		// UI and recordState.
		recorder = new VoiceRecorder(context, MIN_SECONDS, MAX_SECONDS,
				new VoiceRecorder.RecordListener() {
					public void onPreRecord() {
						microphoneText.setText("麦克风准备中...");
						messageText.setText("正在准备");
					}

					public void onRecordStarted() {
						// Setting STATE_RECORDING before startPolling lets the poll loop's first
						// check pass.
						recordState = STATE_RECORDING;
						microphoneText.setText("正在录音...");
						selectRegion.setVisibility(View.GONE);
						recordRegion.setVisibility(View.VISIBLE);
						messageText.setText("停止");
						// 录音开始后才能停止
						okButton.setEnabled(true);
						startPolling();
					}

					// Shows the seconds left; for example, recordTime 12 gives 30 - 12 = 18.
					public void onRecording(int recordTime, int audioLevel) {
						microphoneText.setText("剩余"
								+ (MAX_SECONDS - recordTime) + "秒");
					}

					public void onRecordOK(int recordTime, File recordFile) {
						// Leaving STATE_RECORDING ends the poll loop on its next pass.
						recordState = STATE_IDLE;

						recordedTime = recordTime;
						recordedFile = recordFile;

						microphoneText.setText("剩余"
								+ (MAX_SECONDS - recordTime) + "秒");

						updateResultState(showTips);
					}

					public void onRecordExceedLimited() {
						recordState = STATE_IDLE;
					}

					public void onRecordCancelled(int recordedPlayTime,
							File cancelledFile) {

					}

					// A failed recording keeps no file, so updateResultState reports case 0 and
					// resets the timer.
					public void onRecordFailed(int cancelledPlayTime) {
						recordState = STATE_IDLE;

						UiHelper.showTips("哈，录制失败了！");

						recordedTime = cancelledPlayTime;
						recordedFile = null;

						microphoneText.setText("剩余"
								+ (MAX_SECONDS - cancelledPlayTime) + "秒");

						updateResultState(showTips);
					}
				});
	}

	private void toggleRecording() {
		if (recorder.isRecording() == false) {
			recorder.start();
		} else {
			recorder.stop();
		}
	}

	void startPolling() {
		recordThread = new Thread(pollTask);
		recordThread.start();
	}

	private void updateMicWave(int voiceValue) {
		// Maps the amplitude to one of the level images. For example, 2500 falls in the 2000 to
		// 3000 band and shows mic_wave_4, while anything above 12000 stays at mic_wave_10.
		if (voiceValue < 300.0) {
			micWaveImage.setImageResource(R.drawable.mic_wave_1);
		} else if (voiceValue > 300.0 && voiceValue < 1500.0) {
			micWaveImage.setImageResource(R.drawable.mic_wave_2);
		} else if (voiceValue > 1500.0 && voiceValue < 2000.0) {
			micWaveImage.setImageResource(R.drawable.mic_wave_3);
		} else if (voiceValue > 2000.0 && voiceValue < 3000.0) {
			micWaveImage.setImageResource(R.drawable.mic_wave_4);
		} else if (voiceValue > 3000.0 && voiceValue < 4000.0) {
			micWaveImage.setImageResource(R.drawable.mic_wave_5);
		} else if (voiceValue > 4000.0 && voiceValue < 5000.0) {
			micWaveImage.setImageResource(R.drawable.mic_wave_6);
		} else if (voiceValue > 5000.0 && voiceValue < 6000.0) {
			micWaveImage.setImageResource(R.drawable.mic_wave_7);
		} else if (voiceValue > 6000.0 && voiceValue < 8000.0) {
			micWaveImage.setImageResource(R.drawable.mic_wave_8);
		} else if (voiceValue > 8000.0 && voiceValue < 10000.0) {
			micWaveImage.setImageResource(R.drawable.mic_wave_9);
		} else if (voiceValue > 10000.0 && voiceValue < 12000.0) {
			micWaveImage.setImageResource(R.drawable.mic_wave_10);
		} else if (voiceValue > 12000.0) {
			micWaveImage.setImageResource(R.drawable.mic_wave_10);
		}
	}

	/**
	 * showTips controls only the too-short and too-long messages. Every branch ends by showing the
	 * re-record label and the select region.
	 */
	private void updateResultState(boolean showTips) {
		// Example: a 2-second clip gives 1, because it is below MIN_SECONDS, and a 10-second clip
		// with a file gives 3.
		int checkState = checkAudio();
		switch (checkState) {
		case 0:
			resetTimer();
			break;
		case 1:
			// 时间太短
			resetTimer();
			if (showTips) {
				UiHelper.showTips("时间太短了，重新录制吧~~");
			}
			break;
		case 2:
			resetTimer();
			if (showTips) {
				UiHelper.showTips("时间太长了，重新录制吧~~");
			}
			break;
		case 3:
			// For a playable clip, the microphone text drops its icon and becomes an enabled play
			// label, and the OK button is enabled.
			microphoneText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			microphoneText.setText("听一下");

			microphoneText.setEnabled(true);

			if (recordedFile != null) {
				playImage.setImageResource(R.drawable.stopdisabled);
				okButton.setEnabled(true);
			}
			playImage.setImageResource(R.drawable.play);

			break;
		default:
			break;
		}
		messageText.setText("重新录音");
		selectRegion.setVisibility(View.VISIBLE);
		recordRegion.setVisibility(View.GONE);
	}

	/**
	 * Clears the clip so play does nothing. The fixed text matches a MAX_SECONDS of 30 and has to
	 * change with it.
	 */
	private void resetTimer() {
		microphoneText.setText("剩余30秒");

		microphoneText.setEnabled(false);
		recordedFile = null;
	}

	/**
	 * Returns 0 when there is no file, 1 when the clip is shorter than MIN_SECONDS, 2 when it is
	 * longer than MAX_SECONDS, otherwise 3. The file check comes first, so a failed recording
	 * gives 0 whatever its time.
	 */
	public int checkAudio() {
		int result = 0;

		if (recordedFile == null) {
			result = 0;
		} else if (recordedTime < MIN_SECONDS) {
			result = 1;
		} else if (recordedTime > MAX_SECONDS) {
			result = 2;
		} else {
			result = 3;
		}

		return result;
	}

	/**
	 * Reruns the result display without the length tips.
	 */
	public void showRecordedVoice() {
		updateResultState(false);
	}

	/**
	 * Releases the recorder and forgets the clip.
	 */
	public void destroy() {
		if (recorder != null) {
			recorder.destroy();
		}
		recordedFile = null;
	}

	/**
	 * Releasing and nulling make player != null mean a live player, which the play toggle relies
	 * on.
	 */
	private void stopPlayer() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
			playImage.setImageResource(R.drawable.play);
		}
	}

	/**
	 * A rawId above 0 selects a bundled raw resource; otherwise soundPath is played. The play
	 * button passes -1, so recordings always take the file branch.
	 */
	private void playSound(int rawId, String soundPath,
			MediaPlayer.OnCompletionListener onCompletionListener,
			final MediaPlayer.OnErrorListener onErrorListener,
			final MediaPlayer.OnPreparedListener onPreparedListener) {
		// Any earlier player is released first, so only one exists at a time.
		stopPlayer();
		player = new MediaPlayer();
		try {
			player.reset();
			player.setOnCompletionListener(onCompletionListener);
			player.setOnErrorListener(onErrorListener);
			player.setOnPreparedListener(onPreparedListener);
			if (rawId > 0) {
				AssetFileDescriptor afd = context.getResources()
						.openRawResourceFd(rawId);
				player.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setVolume(volume, volume);
				afd.close();
			} else if (!StringUtil.isNullorEmpty(soundPath)) {
				FileInputStream fis = new FileInputStream(new File(soundPath));
				player.setDataSource(fis.getFD());
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setVolume(volume, volume);
				fis.close();
			}
			// prepare() blocks until the source is ready and then playback starts. If any step
			// throws, it is logged and start is skipped.
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("LePlayer", "Error preparing MediaPlayer");
		}
	}
}
