/*
 * Checks FileDataSource from the caller's side. A file opened with 1024 as the size argument must
 * come back whole through the stream-data listener, along with its length, an "mp3" format and an
 * end event. A missing path must report error code -1.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDataSourceTest {

	@Test
	public void streamsTheWholeFileThenEnds() throws Exception {
		byte[] data = new byte[10000];
		for (int i = 0; i < data.length; i++) {
			// Bytes are i × 7 truncated, so dropped or reordered chunks change the received array;
			// 10000 = 9 × 1024 + 784 leaves a short last chunk.
			data[i] = (byte) (i * 7);
		}
		File file = File.createTempFile("source", ".mp3");
		Files.write(file.toPath(), data);

		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		final long[] length = { -1 };
		final String[] format = { null };
		// The test waits on a latch, with a five-second bound, because the end can be reported
		// after open returns.
		final CountDownLatch ended = new CountDownLatch(1);
		FileDataSource source = new FileDataSource();
		source.setOnStreamDataListener((buffer, n) -> received.write(buffer, 0, n));
		source.setOnAudioFormatListener(f -> format[0] = f);
		source.setOnDataSourceEventListener(new DataSource.DataSourceEventListener() {
			public void onDataSourceOpened() {}
			public void onDataSourceClosed() {}
			public void onDataSourceEnd() { ended.countDown(); }
			public void onDataSourceError(int what) {}
			public void onDataSourceLength(long l) { length[0] = l; }
			public void onDataSourceHeaders(Map<String, List<String>> heads) {}
		});
		source.open(file.getPath(), 1024, false);

		// Data, length and format are checked only after the end event, once delivery has
		// finished.
		assertTrue(ended.await(5, TimeUnit.SECONDS));
		assertEquals(data.length, length[0]);
		assertEquals("mp3", format[0]);
		assertArrayEquals(data, received.toByteArray());
	}

	@Test
	public void missingFileReportsAnError() throws Exception {
		final int[] error = { 0 };
		FileDataSource source = new FileDataSource();
		source.setOnDataSourceEventListener(new DataSource.DataSourceEventListener() {
			public void onDataSourceOpened() {}
			public void onDataSourceClosed() {}
			public void onDataSourceEnd() {}
			public void onDataSourceError(int what) { error[0] = what; }
			public void onDataSourceLength(long l) {}
			public void onDataSourceHeaders(Map<String, List<String>> heads) {}
		});
		source.open("/nonexistent/file.mp3", 1024, false);
		// Checked right after open with no wait, so the test expects the error to be reported
		// before open returns.
		assertEquals(-1, error[0]);
	}
}
