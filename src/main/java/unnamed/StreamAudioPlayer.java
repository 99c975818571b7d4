package unnamed;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import com.syvobex.express.component.codec.AudioDecoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 流媒体播放器: reads an MP3 stream from a DataSource, finds its parameters with the format's
 * AudioParser, decodes it with the format's AudioDecoder and plays the PCM through an AudioTrack,
 * while every byte received is copied, in order, to the audio saver.
 * <p>
 * prepare() is asynchronous; all listener callbacks run on the Handler given to the constructor.
 * There is no seek. stop() and release() end the session.
 */
public class StreamAudioPlayer {

	private static final String TAG = "StreamAudioPlayer";

	//数据源每次读取的字节数, 也是解码器的建议输入大小
	private static final int STREAM_BUFFER_SIZE = 4096;
	//解析音频参数至少需要的数据量, 不够时加倍, 直到上限
	private static final int PARSE_MIN_BYTES = 16 * 1024;
	private static final int PARSE_MAX_BYTES = 1024 * 1024;
	//缓冲不足后, 恢复播放需要的数据量
	private static final int REBUFFER_BYTES = 32 * 1024;
	private static final long WAIT_INTERVAL_MS = 100;
	//错误码: 数据源或准备失败
	private static final int ERROR_UNKNOWN = -1;

	//回调线程
	private final Handler handler;

	//播放地址
	private String url;
	private DataSource dataSource;
	private boolean useFragmentDownload;

	//音频数据保存(缓存编辑器的输出流)
	private OutputStream audioSaver;
	private boolean saverFailed = false;
	private final Object saverLock = new Object();

	//播放状态
	private volatile MusicPlayer.PlayerState playState = MusicPlayer.PlayerState.UNINIT;
	/**
	 * Once set, setDataSource and prepare refuse, so a player is prepared at most once.
	 */
	private boolean prepareStarted = false;
	//准备中收到暂停/停止: 准备完成后不通知onPrepared
	private volatile boolean holdAfterPrepare = false;
	private volatile boolean stopped = false;
	private volatile boolean released = false;

	//格式, 长度, 已接收数据
	private volatile AudioFormatRegistry.FormatInfo formatInfo;
	private volatile long totalLength = 0;
	private volatile long receivedLength = 0;
	/**
	 * Touched only on the data source's thread.
	 */
	private int lastBufferPercent = -1;
	private final AudioDataQueue dataQueue = new AudioDataQueue();
	private final Object dataLock = new Object();
	private volatile boolean sourceEnded = false;
	private volatile boolean sourceFailed = false;
	private volatile boolean bufferLow = false;

	//解码器与输出
	private AudioDecoder decoder;
	private final Object decoderLock = new Object();
	private volatile AudioTrack audioTrack;
	private int sampleRate;
	private int channelCount;
	private int duration = 0;
	private float volumeLeft = 1.0f;
	private float volumeRight = 1.0f;

	//播放线程
	private Thread playThread;
	private volatile boolean halted = false;
	/**
	 * Starts open; pause() closes it to hold the play thread, play() and haltPlayback open it.
	 */
	private final ManualResetEvent resumeEvent = new ManualResetEvent(true);

	//监听
	private StreamPreparedListener preparedListener;
	private StreamCompletionListener completionListener;
	private StreamBufferingListener bufferingListener;
	private StreamErrorListener errorListener;
	private StreamBufferLowListener bufferLowListener;
	private StreamBufferEnoughListener bufferEnoughListener;
	private StreamDataEndListener dataEndListener;

	public interface StreamPreparedListener {
		void onPrepared(StreamAudioPlayer player);
	}

	public interface StreamCompletionListener {
		void onCompletion(StreamAudioPlayer player);
	}

	public interface StreamBufferingListener {
		void onBufferingUpdate(StreamAudioPlayer player, long received, long totalLength);
	}

	public interface StreamErrorListener {
		void onError(StreamAudioPlayer player, int err, int what);
	}

	public interface StreamBufferLowListener {
		void OnStreamBufferLow(StreamAudioPlayer player);
	}

	public interface StreamBufferEnoughListener {
		void OnStreamBufferEnough(StreamAudioPlayer player);
	}

	public interface StreamDataEndListener {
		void onStreamDataEnd(StreamAudioPlayer player);
	}

	public StreamAudioPlayer(Handler handler) {
		this.handler = handler;
	}

	public void setOnPreparedListener(StreamPreparedListener listener) {
		this.preparedListener = listener;
	}

	public void setOnCompletionListener(StreamCompletionListener listener) {
		this.completionListener = listener;
	}

	public void setOnBufferingUpdateListener(StreamBufferingListener listener) {
		this.bufferingListener = listener;
	}

	public void setOnErrorListener(StreamErrorListener listener) {
		this.errorListener = listener;
	}

	public void setOnStreamBufferLowListener(StreamBufferLowListener listener) {
		this.bufferLowListener = listener;
	}

	public void setOnStreamBufferEnoughListener(StreamBufferEnoughListener listener) {
		this.bufferEnoughListener = listener;
	}

	public void setOnStreamDataEndListener(StreamDataEndListener listener) {
		this.dataEndListener = listener;
	}

	/**
	 * Picks the data source by the URL's scheme (http/https or a file path).
	 *
	 * @return false when no data source serves the URL
	 */
	public synchronized boolean setDataSource(String url) {
		if (released || prepareStarted) {
			return false;
		}
		this.url = url;
		dataSource = DataSourceRegistry.getInstance().newDataSource(url);
		return dataSource != null;
	}

	/**
	 * Every byte received is written here in order; it is flushed and closed when the stream has
	 * ended, just before onStreamDataEnd. It is never committed here.
	 */
	public void setAudioSaver(OutputStream saver) {
		synchronized (saverLock) {
			this.audioSaver = saver;
			this.saverFailed = false;
		}
	}

	public void setUseFragmentDownload(boolean enable) {
		this.useFragmentDownload = enable;
	}

	/**
	 * Opens the data source and prepares on a worker thread; true means onPrepared or onError
	 * follows on the handler.
	 */
	public synchronized boolean prepare() {
		if (released || stopped || prepareStarted || dataSource == null) {
			return false;
		}
		prepareStarted = true;
		// PREPARE is set before the source opens, so a pause() from now on is recorded in
		// holdAfterPrepare.
		setPlayState(MusicPlayer.PlayerState.PREPARE);
		notifyPlayStateChanged();

		// Listeners are attached before open so that no early format, length or data event is
		// missed.
		SourceListener listener = new SourceListener();
		dataSource.setOnAudioFormatListener(listener);
		dataSource.setOnDataSourceEventListener(listener);
		dataSource.setOnStreamDataListener(listener);
		try {
			dataSource.open(url, STREAM_BUFFER_SIZE, useFragmentDownload);
		} catch (IOException e) {
			Log.e(TAG, "open data source failed", e);
			// prepareStarted stays true, so this player cannot be prepared again; use a new
			// instance.
			setPlayState(MusicPlayer.PlayerState.UNINIT);
			notifyPlayStateChanged();
			return false;
		}
		new Thread(new PrepareTask(), "StreamAudioPlayer-prepare").start();
		return true;
	}

	public synchronized boolean play() {
		if (released || stopped) {
			return false;
		}
		if (playState == MusicPlayer.PlayerState.PLAYING) {
			return true;
		}
		AudioTrack track = audioTrack;
		if (track == null) {
			return false;
		}
		if (playState == MusicPlayer.PlayerState.PAUSED) {
			track.play();
			resumeEvent.set();
		} else if (playState == MusicPlayer.PlayerState.READY) {
			// READY is also the state after a completed playback; each start from READY runs a new
			// play thread.
			holdAfterPrepare = false;
			halted = false;
			// Set before the thread starts so the first waitOne does not block.
			resumeEvent.set();
			track.play();
			playThread = new Thread(new PlayTask(track), "StreamAudioPlayer-play");
			playThread.start();
		} else {
			return false;
		}
		setPlayState(MusicPlayer.PlayerState.PLAYING);
		notifyPlayStateChanged();
		return true;
	}

	/**
	 * While preparing, a pause only keeps the finished preparation from reporting onPrepared.
	 */
	public synchronized boolean pause() {
		if (released || stopped) {
			return false;
		}
		if (playState == MusicPlayer.PlayerState.PREPARE) {
			holdAfterPrepare = true;
			return true;
		}
		if (playState == MusicPlayer.PlayerState.PLAYING) {
			// Reset first, so the play thread blocks at its next waitOne instead of writing into
			// the paused track.
			resumeEvent.reset();
			AudioTrack track = audioTrack;
			if (track != null) {
				track.pause();
			}
			setPlayState(MusicPlayer.PlayerState.PAUSED);
			notifyPlayStateChanged();
			return true;
		}
		return playState == MusicPlayer.PlayerState.PAUSED;
	}

	/**
	 * Stops playback and the download; the player can then only be released.
	 */
	public synchronized boolean stop() {
		if (released) {
			return false;
		}
		stopped = true;
		// Halting first wakes and joins the play thread; closing the source then wakes any waiter
		// again.
		haltPlayback();
		closeSource();
		setPlayState(MusicPlayer.PlayerState.UNINIT);
		notifyPlayStateChanged();
		return true;
	}

	/**
	 * Frees the source, decoder and track, and closes the saver without signalling its end.
	 * Callbacks still queued on the handler are dropped.
	 */
	public synchronized boolean release() {
		if (released) {
			return false;
		}
		stopped = true;
		haltPlayback();
		closeSource();
		playState = MusicPlayer.PlayerState.UNINIT;
		released = true;

		// Cleared before release so that later getCurTime and setVolume calls see no track.
		AudioTrack track = audioTrack;
		audioTrack = null;
		if (track != null) {
			track.release();
		}
		synchronized (decoderLock) {
			if (decoder != null) {
				decoder.release();
				decoder = null;
			}
		}
		synchronized (saverLock) {
			if (audioSaver != null) {
				try {
					audioSaver.close();
				} catch (IOException ignored) {
				}
				audioSaver = null;
			}
		}
		dataQueue.clear();
		return true;
	}

	/**
	 * @return the play time in ms estimated at prepare time, 0 before
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * @return ms played, from the AudioTrack's playback head
	 */
	public int getCurTime() {
		AudioTrack track = audioTrack;
		if (track == null || sampleRate <= 0) {
			return 0;
		}
		// The playback head is an unsigned 32-bit frame count, and the mask keeps it positive
		// after wrapping. For example, 441000 frames at 44100 Hz is 10000 ms.
		long frames = track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
		return (int) (frames * 1000 / sampleRate);
	}

	public synchronized void setVolume(float left, float right) {
		volumeLeft = left;
		volumeRight = right;
		AudioTrack track = audioTrack;
		if (track != null) {
			track.setStereoVolume(left, right);
		}
	}

	public float getVolumeLeft() {
		return volumeLeft;
	}

	public float getVolumeRight() {
		return volumeRight;
	}

	public MusicPlayer.PlayerState getPlayState() {
		return playState;
	}

	public boolean isPlaying() {
		return playState == MusicPlayer.PlayerState.PLAYING;
	}

	public boolean isPaused() {
		return playState == MusicPlayer.PlayerState.PAUSED;
	}

	void setPlayState(MusicPlayer.PlayerState state) {
		// A released player stays UNINIT, whatever callbacks were still queued.
		if (!released) {
			playState = state;
		}
	}

	/**
	 * Hook for state changes; nothing listens to them beyond the log.
	 */
	private void notifyPlayStateChanged() {
		Log.d(TAG, "play state: " + playState);
	}

	void onPrepared() {
		if (released || stopped || holdAfterPrepare) {
			return;
		}
		if (preparedListener != null) {
			preparedListener.onPrepared(this);
		}
	}

	private void notifyError(int err, int what) {
		if (released) {
			return;
		}
		if (errorListener != null) {
			errorListener.onError(this, err, what);
		}
	}

	private void post(final Runnable callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!released) {
					callback.run();
				}
			}
		});
	}

	private void haltPlayback() {
		// Cleared so that a later halt does not join the same thread again.
		Thread thread = playThread;
		playThread = null;
		halted = true;
		resumeEvent.set();
		// Wakes waits in prepareStream and waitForData so they re-check the flags.
		synchronized (dataLock) {
			dataLock.notifyAll();
		}
		AudioTrack track = audioTrack;
		if (track != null) {
			try {
				// Releases a write blocked on a full buffer.
				track.pause();
				track.flush();
			} catch (IllegalStateException ignored) {
			}
		}
		// The join is bounded to one second and skipped when called on the play thread itself.
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void closeSource() {
		DataSource source = dataSource;
		if (source != null) {
			try {
				source.close();
			} catch (IOException e) {
				Log.w(TAG, "close data source", e);
			}
		}
		synchronized (dataLock) {
			dataLock.notifyAll();
		}
	}

	/**
	 * Looks the format up by its MIME type or extension, else by the URL's extension.
	 */
	private AudioFormatRegistry.FormatInfo resolveFormat(String format) {
		AudioFormatRegistry registry = AudioFormatRegistry.getInstance();
		AudioFormatRegistry.FormatInfo info = null;
		if (format != null) {
			// MIME parameters are dropped, so "audio/mpeg; x=1" is looked up as "audio/mpeg".
			int semicolon = format.indexOf(';');
			info = registry.getFormatInfo((semicolon >= 0 ? format.substring(0, semicolon) : format).trim());
		}
		if (info == null && url != null) {
			String path = url;
			// The query is stripped first, so a path ending "/a.mp3?t=1" gives "mp3".
			int query = path.indexOf('?');
			if (query >= 0) {
				path = path.substring(0, query);
			}
			int dot = path.lastIndexOf('.');
			if (dot >= 0) {
				info = registry.getFormatInfo(path.substring(dot + 1));
			}
		}
		return info;
	}

	private void postBufferingUpdate() {
		final long total = totalLength;
		final long received = receivedLength;
		// DiskCachePlayer divides by the total, so nothing is reported while it is unknown.
		if (total <= 0) {
			return;
		}
		// Reported only when the whole percent changes; for example, 512 KB of 2048 KB gives 25.
		int percent = (int) (100 * received / total);
		if (percent == lastBufferPercent) {
			return;
		}
		lastBufferPercent = percent;
		post(new Runnable() {
			@Override
			public void run() {
				if (bufferingListener != null) {
					bufferingListener.onBufferingUpdate(StreamAudioPlayer.this, received, total);
				}
			}
		});
	}

	private void postBufferEnough() {
		post(new Runnable() {
			@Override
			public void run() {
				if (bufferEnoughListener != null) {
					bufferEnoughListener.OnStreamBufferEnough(StreamAudioPlayer.this);
				}
			}
		});
	}

	/**
	 * Flushes and closes the saver.
	 *
	 * @return true when it got every byte of the stream
	 */
	private boolean finishSaver() {
		synchronized (saverLock) {
			if (audioSaver == null) {
				return false;
			}
			boolean complete = !saverFailed;
			try {
				audioSaver.flush();
				audioSaver.close();
			} catch (IOException e) {
				Log.w(TAG, "close audio saver", e);
				complete = false;
			}
			audioSaver = null;
			return complete;
		}
	}

	/**
	 * Receives the data source's events on its own thread.
	 */
	private class SourceListener implements DataSource.StreamDataListener, DataSource.DataSourceEventListener,
			AudioFormatListener {

		@Override
		public void onAudioFormat(String format) {
			formatInfo = resolveFormat(format);
		}

		@Override
		public void onStreamData(byte[] buffer, int length) {
			// Data arriving after stop() is neither saved nor queued.
			if (stopped || length <= 0) {
				return;
			}
			synchronized (saverLock) {
				if (audioSaver != null && !saverFailed) {
					try {
						audioSaver.write(buffer, 0, length);
					} catch (IOException e) {
						// A saver that missed bytes must not be reported complete.
						Log.w(TAG, "write audio saver", e);
						saverFailed = true;
					}
				}
			}
			DataChunk chunk = new DataChunk(buffer, length);
			receivedLength += length;
			chunk.setProgress(receivedLength);
			synchronized (dataLock) {
				dataQueue.offer(chunk);
				// Playback resumes after a low buffer once 32 KB are queued, or when the source
				// ends.
				if (bufferLow && dataQueue.getDataLength() >= REBUFFER_BYTES) {
					bufferLow = false;
					postBufferEnough();
				}
				dataLock.notifyAll();
			}
			postBufferingUpdate();
		}

		@Override
		public void onDataSourceOpened() {
		}

		@Override
		public void onDataSourceClosed() {
		}

		@Override
		public void onDataSourceEnd() {
			if (stopped) {
				return;
			}
			synchronized (dataLock) {
				sourceEnded = true;
				if (bufferLow) {
					bufferLow = false;
					postBufferEnough();
				}
				dataLock.notifyAll();
			}
			// onStreamDataEnd is posted only if a saver was set and received every byte without
			// error.
			if (finishSaver()) {
				post(new Runnable() {
					@Override
					public void run() {
						if (dataEndListener != null) {
							dataEndListener.onStreamDataEnd(StreamAudioPlayer.this);
						}
					}
				});
			}
		}

		@Override
		public void onDataSourceError(final int what) {
			if (stopped) {
				return;
			}
			synchronized (dataLock) {
				// Wakes the prepare and play threads so they stop waiting for data.
				sourceFailed = true;
				dataLock.notifyAll();
			}
			post(new Runnable() {
				@Override
				public void run() {
					setPlayState(MusicPlayer.PlayerState.UNINIT);
					notifyPlayStateChanged();
					notifyError(ERROR_UNKNOWN, what);
				}
			});
		}

		@Override
		public void onDataSourceLength(long length) {
			totalLength = length;
		}

		@Override
		public void onDataSourceHeaders(Map<String, List<String>> heads) {
		}
	}

	/**
	 * Waits for the first data, parses the audio parameters, then builds the decoder and the
	 * AudioTrack; the outcome is posted to the handler.
	 */
	private class PrepareTask implements Runnable {

		private static final int PREPARE_OK = 0;
		private static final int PREPARE_FAILED = 1;
		private static final int PREPARE_ABANDONED = 2;

		@Override
		public void run() {
			int result;
			try {
				result = prepareStream();
			} catch (InterruptedException e) {
				result = PREPARE_ABANDONED;
			} catch (RuntimeException | LinkageError e) {
				// DecoderException, or the native decoder library missing.
				Log.e(TAG, "prepare failed", e);
				result = PREPARE_FAILED;
			}
			if (result == PREPARE_ABANDONED) {
				return;
			}
			if (result == PREPARE_FAILED) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						setPlayState(MusicPlayer.PlayerState.UNINIT);
						notifyPlayStateChanged();
						notifyError(ERROR_UNKNOWN, -1);
					}
				});
			} else if (!holdAfterPrepare) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						setPlayState(MusicPlayer.PlayerState.READY);
						notifyPlayStateChanged();
						onPrepared();
					}
				});
			} else {
				// Paused while preparing: ready, but nobody is told to start.
				handler.post(new Runnable() {
					@Override
					public void run() {
						setPlayState(MusicPlayer.PlayerState.READY);
						notifyPlayStateChanged();
					}
				});
			}
		}

		private int prepareStream() throws InterruptedException {
			int needed = PARSE_MIN_BYTES;
			AudioParser parser;
			AudioParams params;
			int playDuration;
			while (true) {
				synchronized (dataLock) {
					while (!stopped && !sourceFailed && !sourceEnded && dataQueue.getDataLength() < needed) {
						dataLock.wait(WAIT_INTERVAL_MS);
					}
				}
				// This ends without a callback: stop() was called by the client, and a source
				// error already posts its own onError.
				if (stopped || sourceFailed) {
					return PREPARE_ABANDONED;
				}
				if (formatInfo == null) {
					// No format was announced by the source, so the URL's extension decides.
					formatInfo = resolveFormat(null);
					if (formatInfo == null) {
						return PREPARE_FAILED;
					}
				}
				byte[] head;
				try {
					head = dataQueue.getAllData();
				} catch (IOException e) {
					return PREPARE_FAILED;
				}
				parser = formatInfo.getParser();
				// The parser is shared through the registry and keeps state between the two calls.
				synchronized (parser) {
					// The whole queued head is parsed from the start on each attempt.
					params = head == null ? null : parser.parseAudioData(head);
					playDuration = params == null ? 0 : parser.parsePlayDuration(params, totalLength);
				}
				if (params != null) {
					break;
				}
				// Parsing gives up once the stream has ended or 1 MB failed. Starting from 16 KB
				// and doubling, that is at most seven attempts: 16, 32, 64, 128, 256, 512 and 1024
				// KB.
				if (sourceEnded || needed >= PARSE_MAX_BYTES) {
					return PREPARE_FAILED;
				}
				needed *= 2;
			}

			int rate = params.getSampleRate();
			int channel = params.getChannel();
			// The decoder always puts out 16-bit PCM.
			int encoding = AudioFormat.ENCODING_PCM_16BIT;
			int minBufferSize = AudioTrack.getMinBufferSize(rate, channel, encoding);
			// getMinBufferSize returns a negative error code for unsupported parameters.
			if (rate <= 0 || minBufferSize <= 0) {
				return PREPARE_FAILED;
			}
			AudioDecoder newDecoder = formatInfo.generate(STREAM_BUFFER_SIZE);
			AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channel, encoding,
					minBufferSize * 2, AudioTrack.MODE_STREAM);
			if (track.getState() != AudioTrack.STATE_INITIALIZED) {
				track.release();
				newDecoder.release();
				return PREPARE_FAILED;
			}
			// Synchronized with stop(), so a stop either happens before this and the new track and
			// decoder are released, or after and they are released by the player.
			synchronized (StreamAudioPlayer.this) {
				if (stopped) {
					track.release();
					newDecoder.release();
					return PREPARE_ABANDONED;
				}
				track.setStereoVolume(volumeLeft, volumeRight);
				synchronized (decoderLock) {
					decoder = newDecoder;
				}
				sampleRate = rate;
				// Used for the frame count in write; any other channel mask is counted as mono.
				channelCount = channel == AudioFormat.CHANNEL_CONFIGURATION_STEREO ? 2 : 1;
				duration = playDuration;
				audioTrack = track;
			}
			return PREPARE_OK;
		}
	}

	/**
	 * Takes chunks from the queue, decodes them and writes the PCM to the track until the stream
	 * is drained, then reports completion.
	 */
	private class PlayTask implements Runnable {

		private final AudioTrack track;
		private long framesWritten = 0;

		PlayTask(AudioTrack track) {
			this.track = track;
		}

		@Override
		public void run() {
			boolean completed = false;
			try {
				while (!halted) {
					resumeEvent.waitOne();
					if (halted) {
						break;
					}
					// The timeout lets the loop notice halted and the end of the source.
					DataChunk chunk = dataQueue.poll(WAIT_INTERVAL_MS, TimeUnit.MILLISECONDS);
					if (chunk != null) {
						write(decode(chunk.getData(), chunk.getLength(), true));
						continue;
					}
					if (sourceEnded && dataQueue.isEmpty()) {
						// The last call decodes the frame still held by the decoder.
						write(decode(new byte[0], 0, false));
						// A halt during the last decode means the playback was stopped, not
						// completed.
						completed = !halted;
						break;
					}
					// A failed source ends the thread without onCompletion; the error is reported
					// by onDataSourceError.
					if (sourceFailed) {
						break;
					}
					waitForData();
				}
				if (completed) {
					drain();
				}
			} catch (InterruptedException e) {
				completed = false;
			}
			if (completed && !halted) {
				post(new Runnable() {
					@Override
					public void run() {
						// A stop() that came after this was posted cancels the completion.
						if (stopped) {
							return;
						}
						setPlayState(MusicPlayer.PlayerState.READY);
						notifyPlayStateChanged();
						if (completionListener != null) {
							completionListener.onCompletion(StreamAudioPlayer.this);
						}
					}
				});
			}
		}

		private byte[] decode(byte[] data, int length, boolean more) {
			synchronized (decoderLock) {
				// After release the decoder is null, and write skips the null result.
				return decoder == null ? null : decoder.decode(data, length, more);
			}
		}

		private void write(byte[] pcm) throws InterruptedException {
			if (pcm == null) {
				return;
			}
			int offset = 0;
			while (offset < pcm.length && !halted) {
				int written = track.write(pcm, offset, pcm.length - offset);
				// A negative result is an error code; the rest of this PCM is dropped.
				if (written < 0) {
					Log.w(TAG, "AudioTrack.write: " + written);
					return;
				}
				if (written == 0) {
					// Paused while the buffer was full.
					resumeEvent.waitOne(WAIT_INTERVAL_MS);
				}
				offset += written;
			}
			// Frames are bytes divided by two bytes per sample times channels. For example, 4608
			// bytes of stereo PCM is 1152 frames.
			framesWritten += offset / (2 * channelCount);
		}

		/**
		 * The queue ran dry before the stream ended: report it and wait until enough has arrived.
		 */
		private void waitForData() throws InterruptedException {
			synchronized (dataLock) {
				// Only the first empty queue posts OnStreamBufferLow; later calls just wait.
				if (dataQueue.isEmpty() && !sourceEnded && !sourceFailed && !bufferLow) {
					bufferLow = true;
					post(new Runnable() {
						@Override
						public void run() {
							if (bufferLowListener != null) {
								bufferLowListener.OnStreamBufferLow(StreamAudioPlayer.this);
							}
						}
					});
				}
				// Waits until onStreamData has queued 32 KB and cleared bufferLow, or the stream
				// ends, fails or is halted.
				while (bufferLow && !halted && !sourceEnded && !sourceFailed) {
					dataLock.wait(WAIT_INTERVAL_MS);
				}
			}
		}

		/**
		 * Lets the track play out what it holds.
		 */
		private void drain() throws InterruptedException {
			try {
				// In stream mode stop() lets the track play out what is already written; the loop
				// below waits for the head to reach framesWritten.
				track.stop();
			} catch (IllegalStateException e) {
				return;
			}
			long pending = framesWritten - (track.getPlaybackHeadPosition() & 0xFFFFFFFFL);
			// Allows the pending frames' play time plus one second. For example, 22050 frames
			// pending at 44100 Hz gives 500 ms, so the limit is 1.5 s.
			long deadline = System.currentTimeMillis() + Math.max(pending, 0) * 1000 / sampleRate + 1000;
			while (!halted && System.currentTimeMillis() < deadline
					&& (track.getPlaybackHeadPosition() & 0xFFFFFFFFL) < framesWritten) {
				Thread.sleep(20);
			}
		}
	}
}
