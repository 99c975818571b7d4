/*
 * Records 16-bit mono microphone audio at 8000 Hz into a cached WAV file and reports progress
 * through RecordListener. start() launches a reader task that fills pcmBuffers from AudioRecord
 * and a writer thread that drains them into a raw PCM file. The shared recording and writing flags
 * stop them in turn: the reader exits when recording is cleared, and the writer exits once writing
 * is false and the queue is empty. A one-second Timer posts ticks to the handler, which report
 * elapsed seconds and a decibel estimate and stop at maxLimit. After the writer closes the PCM
 * file it adds a 44-byte header to produce the WAV and posts onRecordOK unless cancel() ran.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syvobex.express.common.BaseTask;
import com.syvobex.express.control.UiHelper;
import com.syvobex.express.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceRecorder{
	private static final String TAG = VoiceRecorder.class.getSimpleName();

	private AudioRecord recorder;
	private int bufferSize;
	
	private File wavFile=null,pcmFile=null;
	
	/**
	 * Carries the started event from the writer thread to the listener, on the looper of the
	 * thread that constructed this recorder.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_RECORD_STARTED:
				listener.onRecordStarted();
				break;
			}
		}
	};
	
	
	private static final int MSG_RECORD_STARTED = 0;

	/**
	 * onRecordStarted fires after the writer takes the first chunk, onRecording once per second
	 * with elapsed seconds and getDecibel(), onRecordCancelled from cancel(), and onRecordOK after
	 * WAV conversion unless cancelled.
	 */
	public interface RecordListener {
		void onPreRecord();
		void onRecordStarted();
		void onRecordExceedLimited();
		void onRecording(int second, int maxDb);
		void onRecordOK(int second, File wavFile);
		void onRecordFailed(int second);
		void onRecordCancelled(int second, File wavFile);
	}

	private Context context;
	private RecordListener listener;
	private Timer timer = new Timer();
	/**
	 * maxLimit ends the recording when elapsedSeconds reaches it in tickRunnable.
	 */
	private int minLimit, maxLimit;
	private int elapsedSeconds = 0;
	private boolean recording = false;
	/**
	 * writing stays true until the reader loop exits, which keeps the writer thread polling;
	 * cancelled makes the writer's final callback skip onRecordOK.
	 */
	private boolean writing=false;
	private boolean cancelled=false;
	/**
	 * Chunks of little-endian bytes in arrival order, passed from reader to writer; adds and
	 * removes happen inside blocks synchronized on the list itself.
	 */
	private ArrayList<byte[]> pcmBuffers = new ArrayList<byte[]>();
	private int sampleRate = 8000;
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private int channels = 1;
	private int bytesPerSample = 2;
	/**
	 * Set by start() and cleared by the writer when it dequeues the first chunk, so
	 * MSG_RECORD_STARTED is sent once per recording.
	 */
	private boolean firstChunk=false;
	public VoiceRecorder(Context context, int minLimitSecond, int maxLimitSecond, RecordListener listener) {
		this.context = context;
		this.minLimit = minLimitSecond;
		this.maxLimit = maxLimitSecond;
		this.listener = listener;
		// Both files have fixed names in the sound cache, so each recording overwrites the
		// previous one.
		wavFile=new File(FileUtils.getSoundCachePath()+"/voice.wav");
		pcmFile=new File(FileUtils.getSoundCachePath()+"/voice.pcm");
		initRecorder();
	}

	/**
	 * Resets the seconds counter and builds an AudioRecord only when none exists. The reader task
	 * releases and nulls recorder at the end of each recording, so every start() gets a new one.
	 * The buffer is three times the platform minimum. On an exception recorder stays null, and
	 * start() reports that as a failure.
	 */
	private void initRecorder() {
		elapsedSeconds = 0;
		if (recorder == null) {
			try{
				bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, bytesPerSample)*3;
				recorder=new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
						bytesPerSample, bufferSize);
			}
			catch(Exception e){
				recorder=null;
				UiHelper.showTips("您手机的录制设备出问题啦~~");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stops any recording and releases the recorder; a later start() builds a new one through
	 * initRecorder().
	 */
	public void destroy(){
		if(recorder!=null){
			stop();
			recorder.release();
			recorder=null;
		}
	}

	/**
	 * Does nothing while already recording. The flags are set before the writer thread and reader
	 * task start, so neither loop exits at once, and the timer starts last. Without a usable
	 * recorder it reports onRecordFailed with 0 seconds.
	 */
	public void start() {
		Log.d(TAG, "start");
		if (recording) {
			return;
		}
		listener.onPreRecord();
		firstChunk=true;
		initRecorder();
		if (recorder!=null&&recorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
			recording = true;
			writing=true;
			cancelled=false;
			
			new Thread(new WavWriteTask()).start();
			new ShortReadTask().execute();
			
			startTimer();
		} else {
			listener.onRecordFailed(elapsedSeconds);
			return;
		}
	}

	/**
	 * Stops the timer and clears recording; the reader then clears writing and releases the
	 * recorder, and the writer finishes the WAV.
	 */
	public void stop() {
		Log.d(TAG, "stop");
		if (!stopInternal()) {
			return;
		}
	}
	
	/**
	 * cancelled is set after stopping, and the writer's completion callback checks it before
	 * reporting onRecordOK; the files are still written.
	 */
	public void cancel() {
		Log.d(TAG, "cancel");
		if (!stopInternal()) {
			return;
		}
		cancelled=true;
		listener.onRecordCancelled(elapsedSeconds, wavFile);
	}
	
	/**
	 * Returns true only if a recording was in progress and the recorder still exists. Whenever
	 * recording was true, it stops the timer and clears recording.
	 */
	private boolean stopInternal() {
		if (recording) {
			stopTimer();
		} else {
			return false;
		}
		if (recorder == null) {
			recording = false;
			return false;
		}
		
		recording = false;
		return true;
	}
	public boolean isRecording(){
		return recording;
	}
	/**
	 * Peak sample of the latest chunk; the reader writes it, and the timer tick and getAmplitude()
	 * read it.
	 */
	private int amplitude = 0;
	
	/**
	 * Byte-array reader: it reads raw bytes, scans byte pairs as little-endian shorts for the
	 * peak, and queues the read buffer itself.
	 */
	class RawReadTask extends BaseTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			try{
				int readSize = 0;
				byte[] buffer = new byte[bufferSize];
				recorder.startRecording();
				while (recording) {
					readSize = recorder.read(buffer, 0, bufferSize);
					Log.d(TAG, "mReadsize = " + readSize);
					if (AudioRecord.ERROR_INVALID_OPERATION != readSize) {
						amplitude=0;
						for (int i = 0; i < readSize / 2; i += 2) {
							short curSample = (short) ((buffer[i + 1] << 8) | buffer[i]);
							if (amplitude < curSample) {
								amplitude = curSample;
							}
						}
					synchronized (pcmBuffers) {
						pcmBuffers.add(buffer);
					}
				}
			}
			writing=false;
				recorder.stop();
				recorder.release();
				recorder=null;
		}
		catch(Throwable e){
			e.printStackTrace();
		}
			return null;
		}
	}
	
	/**
	 * Reader started by start(): each read is quartered, its peak is recorded, and a little-endian
	 * byte copy is queued. When recording turns false, it clears writing and releases the
	 * recorder.
	 */
	class ShortReadTask extends BaseTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			try {
				if (recorder == null) {
					return null;
				}
				int readSize = 0;
				// bufferSize counts bytes, so half as many 16-bit samples fill it.
				short[] buffer = new short[bufferSize/2];
				recorder.startRecording();
				
				while (recording) {
					readSize = recorder.read(buffer, 0, bufferSize/2);
					// Attenuates the whole buffer, whatever readSize is.
					attenuate(buffer,0,bufferSize/2);
					Log.d(TAG, "mReadsize = " + readSize);
					if (AudioRecord.ERROR_INVALID_OPERATION != readSize) {
						amplitude=0;
						// Only positive peaks count, so amplitude stays 0 for a chunk that is
						// silent or entirely negative.
						for (int i = 0; i < readSize; ++i) {
							if (amplitude < buffer[i]) {
								amplitude = buffer[i];
							}
						}
						synchronized (pcmBuffers) {
							// 将short样本按小端序拆成字节
							byte[] bytebuffer=new byte[bufferSize];
							// Each short gives its low byte and then its high byte: 0x1234 becomes
							// 0x34, 0x12.
							for (int i = 0,j = 0; i < bytebuffer.length; ++j) {
								bytebuffer[i++] = (byte) (buffer[j] & 255);
								bytebuffer[i++] = (byte) (buffer[j] >> 8 & 255);
							}
							pcmBuffers.add(bytebuffer);
						}
						
						
					}
				}
				// Clearing writing lets the writer exit once the queue is empty.
				writing = false;
				recorder.stop();
				recorder.release();
				recorder=null;
			} catch (Throwable t) {
				t.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Runs on the handler thread once per tick. The first tick fires immediately, so the first
	 * report is 1 second. Reaching maxLimit stops the recording before onRecordExceedLimited is
	 * reported.
	 */
	private Runnable tickRunnable = new Runnable(){
		@Override
		public void run() {
			elapsedSeconds++;
			listener.onRecording(elapsedSeconds, getDecibel());
			if (elapsedSeconds >= maxLimit) {
				stop();
				listener.onRecordExceedLimited();
			}
		}
	};
	/**
	 * A cancelled Timer cannot be rescheduled, so each recording gets a new one. Its thread only
	 * posts tickRunnable, which keeps the callbacks on the handler thread.
	 */
	private void startTimer() {
		elapsedSeconds = 0;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(tickRunnable);
			}
		}, 0, 1000);
	}
	
	/**
	 * removeCallbacks also drops ticks that were posted but have not run yet.
	 */
	private void stopTimer() {
		handler.removeCallbacks(tickRunnable);
		timer.cancel();
	}
	
	/**
	 * Divides the peak by 600 and truncates 20·log10 of the result. Amplitude 6000 gives r 10 and
	 * 20 dB, 8191 (the quartered maximum) gives r 13 and 22 dB, and anything below 1200 gives 0.
	 */
	private int getDecibel() {
		int db = 0;
		int r = amplitude / 600;
		if (r > 1) {
			db = (int) (20 * Math.log10(r));
		}
		return db;
	}
	
	//获取当前音量
	public int getAmplitude(){
		// Reports 0 once the reader task has released the recorder.
		if (recorder == null) {
			return 0;
        }
		else {
			return amplitude;
		}
	}
	
	/**
	 * Takes the data size from the PCM file length, then copies the file in bufferSize chunks
	 * after the header. For 10 seconds, 160000 bytes give a RIFF size of 160036 and a byte rate of
	 * 16000. IO errors are only printed.
	 */
	private void pcmToWav(String inFilename,String outFilename){
		FileInputStream in;
		FileOutputStream out;
		long totalAudioLen = 0;
		long totalDataLen = totalAudioLen + 36;
		long longSampleRate = sampleRate;
		long byteRate = bytesPerSample * sampleRate * channels;
		byte[] data = new byte[bufferSize];
		try {
			in = new FileInputStream(inFilename);
			out = new FileOutputStream(outFilename);
			totalAudioLen = in.getChannel().size();
			totalDataLen = totalAudioLen + 36;
 
			writeWavHeader(out, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);
 
			while (in.read(data) != -1) {
				out.write(data);
			}
			
			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
 
	/**
	 * Writes a 44-byte header with every multi-byte field little-endian; bits per sample is fixed
	 * at 16, and block align is bytesPerSample times channels, which is 2 here.
	 */
	private void writeWavHeader(FileOutputStream out, long totalAudioLen,
			long totalDataLen, long longSampleRate, int channels, long byteRate)
			throws IOException {
		byte[] header = new byte[44];
		header[0] = 'R'; // RIFF
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = (byte) (totalDataLen & 0xff);// 数据大小
		header[5] = (byte) ((totalDataLen >> 8) & 0xff);
		header[6] = (byte) ((totalDataLen >> 16) & 0xff);
		header[7] = (byte) ((totalDataLen >> 24) & 0xff);
		header[8] = 'W'; // WAVE
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		header[12] = 'f'; // 'fmt ' 块
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		header[16] = 16; // 4 bytes: size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		header[20] = 1; // 格式（01 = PCM 不压缩）
		header[21] = 0;
		header[22] = (byte) channels;// 通道数
		header[23] = 0;
		header[24] = (byte) (longSampleRate & 0xff);// 采样率，每个通道的播放速度
		header[25] = (byte) ((longSampleRate >> 8) & 0xff);
		header[26] = (byte) ((longSampleRate >> 16) & 0xff);
		header[27] = (byte) ((longSampleRate >> 24) & 0xff);
		header[28] = (byte) (byteRate & 0xff);// 波形音频数据传送速率
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		header[32] = (byte) (bytesPerSample * channels);// 此字段用于块对齐
		header[33] = 0;
		header[34] = 16;// 每个样本16位
		header[35] = 0;
		header[36] = 'd'; // 'data' 块
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (totalAudioLen & 0xff);
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
		out.write(header, 0, 44);
	}
	
	/**
	 * Writer thread: it recreates the PCM file, writes queued chunks in order, then closes the
	 * file, converts it to WAV and posts the result to the handler. Any throwable ends it silently
	 * with no callback.
	 */
	class WavWriteTask implements Runnable{
		@Override
		public void run() {
		FileOutputStream fos=null;
		try{
			try{
				File file=pcmFile;
				 if(file.exists()) {  //判断文件是否存在  
			            file.delete();//删除文件  
			        }
		        fos=new FileOutputStream(file);// 建立一个可存取字节的文件  
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
	        // Keeps polling while the reader runs, even when the queue is briefly empty.
	        while (writing||pcmBuffers.size()>0) {
	        	byte[] buffer =null;
	        	synchronized (pcmBuffers) {
					 if(pcmBuffers.size()>0){
					Log.d(TAG, "write_data.get(0).length = "
							+ pcmBuffers.get(0).length);
					buffer = pcmBuffers.get(0);
					pcmBuffers.remove(0);
					//第一个数据块已取出，通知录音开始
					if(firstChunk){
						firstChunk=false;
						handler.sendEmptyMessage(MSG_RECORD_STARTED);
					}
					}
				}
	        	if(buffer!=null){
					try {
						fos.write(buffer);
						fos.flush(); // 将缓存区的数据强制输出完
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			fos.close();
			pcmToWav(pcmFile.getAbsolutePath(),wavFile.getAbsolutePath());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A cancelled recording was already reported by cancel().
					if(!cancelled)
						listener.onRecordOK(elapsedSeconds, wavFile);
				}
			});
		} catch (Throwable e) {
		}
	}
	}
	
	/**
	 * An arithmetic shift by 2 rounds toward negative infinity: -5 becomes -2 and 5 becomes 1.
	 */
	private void attenuate(short[] lin, int off, int len) {

		for (int i = 0; i < len; i++) {

		int j = lin[i + off];

		lin[i + off] = (short) (j >> 2); // 让所有元素除以4

		}

		}
}
