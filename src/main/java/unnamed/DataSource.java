package unnamed;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Holds three optional listeners; every notify method is a no-op while its listener is null.
 */
public abstract class DataSource {
	/**
	 * Never reset, so a reused instance reports its format at most once.
	 */
	private boolean formatNotified=false;
	private DataSourceEventListener eventListener ;
	private AudioFormatListener formatListener;
	private StreamDataListener streamListener;
	
	public void setOnDataSourceEventListener(DataSourceEventListener eventlistener) {
		this.eventListener=eventlistener;
	}

	public void setOnAudioFormatListener(AudioFormatListener formatlistener) {
		this.formatListener=formatlistener;
	}

	public void setOnStreamDataListener(StreamDataListener streamDatalistener) {
		this.streamListener = streamDatalistener;
	}
	
	/**
	 * notify stream data outside
	 * 
	 * @param buffer
	 * @param length
	 */
	public void notifyStreamData(byte[] buffer, int length) {
		// The buffer is passed as is; listeners must copy what they keep, since sources reuse it
		// for the next read.
		if (streamListener != null) {
			streamListener.onStreamData(buffer, length);
		}
	}

	/**
	 * 通知数据源已经打开 Notify the datasource has been opened.
	 */
	public void notifyDataSourceOpend() {
		if (null != eventListener) {
			eventListener.onDataSourceOpened();
		}
	}

	/**
	 * Notify the datasource has been closed
	 */
	public void notifyDataSourceClosed() {
		if (null != eventListener) {
			eventListener.onDataSourceClosed();
		}
	}

	/**
	 * Notify datasource end
	 */
	public void notifyDataSourceEnd() {
		if (null != eventListener) {
			eventListener.onDataSourceEnd();
		}
	}

	/**
	 * Notify siganl that something wrong has occurred in this datasource.
	 * 
	 * @param what The type of error that has occurred
	 */
	public void notifyDataSourceError(int what) {
		if (null != eventListener) {
			eventListener.onDataSourceError(what);
		}
	}

	/**
	 * notify file length
	 * 
	 * @param length
	 */
	public void notifyDataSourceLength(long length) {
		if (null != eventListener) {
			eventListener.onDataSourceLength(length);
		}
	}

	/**
	 * Notify the response headers from url when the content is from url
	 * 
	 * @param heads
	 */
	public void notifyDataSourceHeaders(Map<String, List<String>> heads) {
		if (null != eventListener) {
			eventListener.onDataSourceHeaders(heads);
		}
	}

	/**
	 * Notifies the listener about the audio format, only once.
	 * 
	 * @param format audio format
	 */
	public void notifyFormat(String format) {
		// The flag is set only after a delivered call, so a format sent before a listener exists
		// is not lost; the next call still goes through.
		if (!formatNotified && null != formatListener) {
			formatListener.onAudioFormat(format);
			formatNotified=true;
		}

	}
	
	/**
	 * 打开数据源
	 * 
	 * @param url
	 * @param fragment
	 * @throws IOException
	 */
	public abstract void open(String url,
			int bufferSize, boolean fragment) throws IOException;

	/**
	 * 通常它会触发onDataSourceClosed事件
	 * 
	 * @throws IOException
	 */
	public abstract void close() throws IOException;
	
	/**
	 * 定义音频数据获取的抽象接口
	 * 
	 */
	public interface StreamDataListener {
		/**
		 * 收到新的音频输入数据
		 * 
		 * @param buffer 数据缓冲区
		 * @param length 数据的长度
		 */
		void onStreamData(byte[] buffer, int length);

	}

	/**
	 * 定义一个访问数据源过程的事件的抽象接口。
	 */
	public interface DataSourceEventListener {

		/**
		 * 通知数据源已经打开操作已成功
		 */
		void onDataSourceOpened();

		/**
		 * 通知数据源已经关闭操作已成功
		 */
		void onDataSourceClosed();

		/**
		 * 通知数据源最后一点数据的读入已经结束
		 */
		void onDataSourceEnd();

		/**
		 * 通知数据源打开、下载过程中出现错误。
		 * 
		 * @param what The type of error that has occurred
		 */
		void onDataSourceError(int what);

		/**
		 * 通知数据源的媒体长度
		 * 
		 * @param length
		 */
		void onDataSourceLength(long length);

		/**
		 * 通知数据源的响应头部（针对Url资源的情况）
		 * 
		 * @param heads
		 */
		void onDataSourceHeaders(Map<String, List<String>> heads);
	}

}
