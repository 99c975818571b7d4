/*
 * Tests the audio stack against the bundled tone. MusicPlayerManager is checked first streaming an
 * uncached song, decoding it into an AudioTrack while storing it in a DiskLruCache, then replaying
 * the cached copy through MediaPlayer. Other tests cover MusicPlayerManager's error report for
 * non-MP3 data, MusicPlayer's listener events and per-channel volumes, DiskCachePlayer keeping its
 * download across a seek, Mp3Parser, and AudioFormatRegistry. Robolectric shadows record what
 * reaches the platform: a ShadowAudioTrack listener sums the PCM bytes written, and
 * ShadowMediaPlayer callbacks collect every player created and every data source opened. The
 * cached helper reopens the same cache directory under the same hashed key to compare the stored
 * bytes with the source file.
 */
package unnamed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import android.app.Application;
import android.media.AudioFormat;
import android.os.Looper;

import com.iflytek.util.imagefetcher.ImageCache;
import com.jakewharton.disklrucache.DiskLruCache;
import com.syvobex.express.AppHarness;
import com.syvobex.express.AppTestRunner;
import com.syvobex.express.component.codec.AudioDecoder;
import com.syvobex.express.component.codec.Mp3Decoder;

import unnamed.MusicPlayerManager.PlayStatus;

/**
 * The audio stack on a 1 s 440 Hz tone that lame encoded as 40 kbps mono MPEG-2 Layer III at
 * 16 kHz (src/test/resources/audio/tone.mp3): 31 frames of 180 bytes, 576 samples each; the
 * first is lame's Info frame, which counts the 30 audio frames after it.
 */
@RunWith(AppTestRunner.class)
public class AudioPlaybackTest extends AppHarness {

	/**
	 * Includes the Info frame, since the decoder output expected below is 31 frames' worth of PCM.
	 */
	private static final int FRAMES = 31;
	/**
	 * 576 mono samples of 16 bits each, so 1152 bytes per frame and 31 × 1152 = 35712 bytes for
	 * the whole tone.
	 */
	private static final int PCM_BYTES_PER_FRAME = 576 * 2;

	private final Application app = RuntimeEnvironment.getApplication();
	private final AtomicInteger pcmBytes = new AtomicInteger();
	/**
	 * An AtomicInteger keeps the sum exact if writes arrive from a thread other than the test's.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener pcmCounter = (track, data, format) -> pcmBytes.addAndGet(data.length);

	@After
	public void removePcmCounter() {
		// The listener list on ShadowAudioTrack is static, so the listener is removed here to keep
		// later tests from adding to this test's counter.
		ShadowAudioTrack.removeAudioDataListener(pcmCounter);
	}

	@Test
	public void managerStreamsAnUncachedSongCachesItThenPlaysTheCacheAndPausesAndStops() throws Exception {
		File mp3 = toneFile();
		ShadowAudioTrack.addAudioDataListener(pcmCounter);
		List<DataSource> mediaSources = new CopyOnWriteArrayList<DataSource>();
		// Every data source MediaPlayer opens reports a 1080 ms duration with no preparation
		// delay, and is recorded so the test can count what reached MediaPlayer.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			mediaSources.add(source);
			return new MediaInfo(1080, 0);
		});
		List<ShadowMediaPlayer> mediaPlayers = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayers.add(shadow));
		MusicPlayerManager manager = MusicPlayerManager.getInstance();
		Events events = new Events();
		manager.addOnPlayStatusChangeListener(events);
		Song song = new Song();
		song.setPlayUrl(mp3.getPath());

		// Not cached: streamed, decoded into the AudioTrack and saved to the cache.
		manager.play(app, song);
		assertTrue(idleUntil(() -> events.statuses.contains(PlayStatus.PAUSE)));
		assertEquals(asList(PlayStatus.WAITING, PlayStatus.PLAYING, PlayStatus.PAUSE), events.statuses);
		assertEquals(100, events.lastBuffer);
		// All 31 frames were decoded into the AudioTrack, and no MediaPlayer was created on this
		// uncached path.
		assertEquals(FRAMES * PCM_BYTES_PER_FRAME, pcmBytes.get());
		assertTrue(mediaPlayers.isEmpty());
		// The cache entry holds exactly the source file's bytes.
		assertArrayEquals(Files.readAllBytes(mp3.toPath()), cached(mp3.getPath()));

		// Cached: the cache file plays in MediaPlayer, nothing is decoded.
		events.statuses.clear();
		manager.play(app, song);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asList(PlayStatus.WAITING, PlayStatus.PLAYING), events.statuses);
		// One source reached MediaPlayer, and it is not the original path, which means the cache
		// copy played.
		assertEquals(1, mediaSources.size());
		assertNotEquals(DataSource.toDataSource(mp3.getPath()), mediaSources.get(0));
		// The PCM total has not moved, so the cached replay decoded nothing.
		assertEquals(FRAMES * PCM_BYTES_PER_FRAME, pcmBytes.get());
		manager.pauseMusicPlayer();
		assertEquals(PlayStatus.PAUSE, events.last());
		assertEquals(PlayStatus.PAUSE, song.getPlayStatus());
		assertEquals(ShadowMediaPlayer.State.PAUSED, mediaPlayers.get(0).getState());

		manager.play(app, song);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlayStatus.PLAYING, events.last());
		manager.stopMusicPlayer();
		assertEquals(PlayStatus.PAUSE, events.last());
		assertEquals(PlayStatus.PAUSE, song.getPlayStatus());
		// Index 1 means the resume after the pause created a second MediaPlayer, and stopping
		// takes that one to END.
		assertEquals(ShadowMediaPlayer.State.END, mediaPlayers.get(1).getState());
	}

	@Test
	public void managerReportsAnErrorForAFileThatIsNotMp3() throws Exception {
		File notMp3 = new File(app.getFilesDir(), "noise.mp3");
		// 6000 zero bytes contain no MP3 frame sync, so the parser finds nothing (see the null
		// check in the parser test) and the manager goes from WAITING to PAUSE with an error.
		Files.write(notMp3.toPath(), new byte[6000]);
		Events events = new Events();
		MusicPlayerManager.getInstance().addOnPlayStatusChangeListener(events);
		Song song = new Song();
		song.setPlayUrl(notMp3.getPath());

		MusicPlayerManager.getInstance().play(app, song);
		assertTrue(idleUntil(() -> events.errors > 0));
		assertEquals(asList(PlayStatus.WAITING, PlayStatus.PAUSE), events.statuses);
	}

	@Test
	public void musicPlayerPlaysAFileAndReportsCompletion() throws Exception {
		File mp3 = toneFile();
		// Registered for this exact data source, unlike the catch-all provider used by the other
		// tests.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getPath()), new MediaInfo(1080, 0));
		MusicPlayer player = new MusicPlayer(app);
		List<String> events = new ArrayList<String>();
		player.addPlayerListener(new MusicPlayer.PlayerListener() {
			public void onStarted() { events.add("started"); }
			public void onPrepare() { events.add("prepare"); }
			public void onOpening() { events.add("opening"); }
			public void onFinished() { events.add("finished"); }
			public void onPaused() { events.add("paused"); }
			public void onResumed() { events.add("resumed"); }
			public void onStopped() { events.add("stopped"); }
			public void onBuffering(int percent) {}
			public void onErrorOccured(int errorCode) { events.add("error " + errorCode); }
		});

		player.play(mp3.getPath());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MusicPlayer.PlayerState.PLAYING, player.getState());
		assertTrue(player.getMediaPlayState());
		// The finished event comes once playback reaches the 1080 ms duration registered above,
		// and the player then drops back to READY.
		assertTrue(idleUntil(() -> events.contains("finished")));
		assertEquals(asList("opening", "prepare", "started", "finished"), events);
		assertEquals(MusicPlayer.PlayerState.READY, player.getState());

		// the next track, without a stop between
		events.clear();
		// A second play without a stop must still go through opening, prepare and started.
		player.play(mp3.getPath());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asList("opening", "prepare", "started"), events);
		assertTrue(player.getMediaPlayState());
	}

	@Test
	public void musicPlayerPlaysOnTheLeftOrTheRightChannelOnly() throws Exception {
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
		MusicPlayer player = new MusicPlayer(app);

		// Method names are used as spelled; the MediaPlayer the constructor creates is the one at
		// index 0, and each call mutes the other side.
		player.setLeftChannle();
		assertEquals(asList(1f, 0f), asList(players.get(0).getLeftVolume(), players.get(0).getRightVolume()));
		player.setRightChannle();
		assertEquals(asList(0f, 1f), asList(players.get(0).getLeftVolume(), players.get(0).getRightVolume()));
	}

	@Test
	public void seekWhileAnUncachedSongStreamsKeepsItsDownloadForTheCache() throws Exception {
		File mp3 = toneFile();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1080, 0));
		DiskCachePlayer player = new DiskCachePlayer(app);
		assertTrue(player.setDataSource(mp3.getPath()));
		// A local file path still selects the JMP123_Player type.
		assertEquals(Player.PlayType.JMP123_Player, player.getPlayType());
		assertTrue(player.prepare());

		// 540 ms is half the tone; the test then waits for the entry's value file, the hashed key
		// plus ".0" for value index 0, before releasing the player and comparing bytes.
		player.seekTo(540);// nothing cached to seek in yet
		File entry = new File(ImageCache.getDiskCacheDir(app, "MusicCache"), ImageCache.hashKeyForDisk(mp3.getPath()) + ".0");
		assertTrue(idleUntil(entry::exists));
		player.release();
		assertArrayEquals(Files.readAllBytes(mp3.toPath()), cached(mp3.getPath()));
	}

	@Test
	public void mp3ParserReadsTheFramesAndDuration() throws Exception {
		byte[] data = tone();
		Mp3Parser parser = new Mp3Parser();

		AudioParams params = parser.parseAudioData(data);
		assertEquals(16000, params.getSampleRate());
		assertEquals(AudioFormat.CHANNEL_CONFIGURATION_MONO, params.getChannel());
		assertEquals(0, params.getFirstFrameOffset());
		// An MPEG-2 Layer III frame is 72 × bitrate / sample rate bytes: 72 × 40000 / 16000 = 180.
		assertEquals(180, params.getFrameSize());
		// The frame count leaves out the Info frame.
		assertEquals(FRAMES - 1, params.getFrameCount());
		// 30 frames of 576 samples at 16 kHz, 36 ms each.
		assertEquals(1080, parser.parsePlayDuration(params, data.length));
		assertNull(parser.parseAudioData(new byte[6000]));
	}

	@Test
	public void registryPicksTheMp3ParserAndDecoder() throws Exception {
		byte[] data = tone();
		AudioFormatRegistry registry = AudioFormatRegistry.getInstance();

		AudioFormatRegistry.FormatInfo mp3 = registry.getFormatInfo("audio/mpeg");
		// Lookup by MIME type and by the upper-case format name gives back the same FormatInfo
		// instance.
		assertSame(mp3, registry.getFormatInfo("MP3"));
		assertTrue(mp3.getParser() instanceof Mp3Parser);
		AudioDecoder decoder = mp3.generate(4096);
		assertTrue(decoder instanceof Mp3Decoder);
		// Decoding the whole file in one call yields PCM for all 31 frames.
		byte[] pcm = decoder.decode(data, data.length, false);
		decoder.release();
		assertEquals(FRAMES * PCM_BYTES_PER_FRAME, pcm.length);
		// A type the registry does not know returns null.
		assertNull(registry.getFormatInfo("audio/ogg"));
	}

	private static byte[] tone() throws Exception {
		try (InputStream in = AudioPlaybackTest.class.getResourceAsStream("/audio/tone.mp3")) {
			return in.readAllBytes();
		}
	}

	private File toneFile() throws Exception {
		// The tone is copied into the app's files directory so the code under test gets a real
		// file path.
		File file = new File(app.getFilesDir(), "tone.mp3");
		Files.write(file.toPath(), tone());
		return file;
	}

	/** The cache entry DiskCachePlayer keeps for this address. */
	private byte[] cached(String url) throws Exception {
		// DiskLruCache rebuilds a directory whose journal header has a different app version or
		// value count, so these arguments must match the ones the player opens the cache with; the
		// 1 MiB limit is ample for the tone.
		DiskLruCache cache = DiskLruCache.open(ImageCache.getDiskCacheDir(app, "MusicCache"), 1, 1, 1 << 20);
		try {
			DiskLruCache.Snapshot snapshot = cache.get(ImageCache.hashKeyForDisk(url));
			// Returns null when no entry exists, which makes the byte-array comparisons fail.
			return snapshot == null ? null : snapshot.getInputStream(0).readAllBytes();
		} finally {
			cache.close();
		}
	}

	/**
	 * Collects manager callbacks. lastBuffer is volatile so that a value written on another thread
	 * is seen by the test thread; last() throws if no status has arrived.
	 */
	private static class Events implements MusicPlayerManager.PlayStatusListener {
		final List<PlayStatus> statuses = new ArrayList<PlayStatus>();
		volatile int lastBuffer = -1;
		int errors;

		PlayStatus last() {
			return statuses.get(statuses.size() - 1);
		}

		public void onPlayStatusChange(PlayStatus status) {
			statuses.add(status);
		}

		public void onBufferProgressChange(int percent) {
			lastBuffer = percent;
		}

		public void onPlayProgressChange(String progress, int percent) {
		}

		public void onPlayError() {
			errors++;
		}
	}
}
