/*
 * Plays an audio URL through one of two backends and keeps downloaded MP3s in a disk cache so a
 * replay reads the local file. The constructor opens a DiskLruCache; setDataSource then chooses: a
 * cache hit, a non-MP3 URL or an unusable cache gets an Android MediaPlayer, while an uncached MP3
 * gets a StreamAudioPlayer that writes its bytes into a cache editor committed when the stream
 * ends. Calls run setDataSource, prepare (which binds forwarding listeners), play, then release,
 * which also flushes and closes the cache. A timer keeps an estimated position, and separate
 * timers fade volume on a logarithmic curve.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;
import com.iflytek.util.imagefetcher.ImageCache;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 本地Cache播放器
 */

public class DiskCachePlayer implements Player {
    //接收时间更新
    private Timer progressTimer;
    private ProgressTask progressTask;
    /**
     * Period of the progress timer in milliseconds, and also the amount added to the position
     * estimate on each tick while playing, so the estimate moves at real time when ticks run on
     * schedule.
     */
    public static final int UPDATE_INTERVAL = 10;

    //缓存大小
    private static final int MAX_CACHE_SIZE = 1024 * 1024 * 100;
    private static final String CACHE_DIR_NAME = "MusicCache";

    private static final String LOG_TAG = "DiskCachePlayer";

    private static final boolean ENABLE_CACHE = true;


    //文件目录
    private File cacheDir;

    //缓存对象
    private DiskLruCache diskCache;

    //缓存打开状态
    private boolean cacheOpening = true;
    /**
     * Guards diskCache and cacheOpening; createPlayer waits on it until openCache clears
     * cacheOpening and calls notifyAll.
     */
    private final Object cacheLock = new Object();

    //音频对象
    private Object player = null;

    //缓存编辑
    private DiskLruCache.Editor cacheEditor = null;

    //监听
    private PreparedListener preparedListener;
    private CompletionListener completionListener;
    private BufferingUpdateListener bufferingListener;
    private ErrorListener errorListener;
    private SeekCompleteListener seekListener;
    private StreamBufferLowListener bufferLowListener;
    private StreamBufferEnoughListener bufferEnoughListener;
    private PlayTimeListener playTimeListener;

    private static final int INITIAL_FADE_PERCENT = 0;
    /**
     * The fade level runs from MIN_PERCENT to MAX_PERCENT in steps of one, and adjustFadeLevel
     * maps it to a volume between MIN_VOLUME and MAX_VOLUME.
     */
    private static final int MAX_PERCENT = 100;
    private static final int MIN_PERCENT = 0;
    private static final float MAX_VOLUME = 1.0f;
    private static final float MIN_VOLUME = 0.0f;

    //播放地址
    private String sourcePath;

    /**
     * Opens the disk cache synchronously on the calling thread, so the constructor does file I/O
     * and the cache is ready before any setDataSource call.
     */
    public DiskCachePlayer(Context context) {
        initCacheDir(context);
    }

    public interface PreparedListener {
        public void onPrepared(DiskCachePlayer player);
    }

    public interface BufferingUpdateListener {
        public void onBufferingUpdate(DiskCachePlayer player, int percent);
    }

    public interface CompletionListener {
        public void onCompletion(DiskCachePlayer player);
    }

    public interface StreamBufferLowListener {
        public void OnStreamBufferLow(DiskCachePlayer player);
    }

    public interface SeekCompleteListener {
        public void OnSeekComplete(DiskCachePlayer player);
    }

    public interface StreamBufferEnoughListener {
        public void OnStreamBufferEnough(DiskCachePlayer player);
    }

    /**
     * Receives the estimated position in milliseconds on each progress tick while playing, that is
     * every UPDATE_INTERVAL ms.
     */
    public interface PlayTimeListener {
        public void onCurrentTime(int mill);
    }

    /**
     * With a MediaPlayer backend the return value is handed back to MediaPlayer; with the stream
     * backend it is ignored.
     */
    public interface ErrorListener {
        public boolean onError(DiskCachePlayer player, int err, int what);
    }

    public void setOnPreparedListener(PreparedListener listener) {
        this.preparedListener = listener;
    }

    ;

    public void setOnCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
    }

    ;

    public void setOnBufferingUpdateListener(BufferingUpdateListener listener) {
        this.bufferingListener = listener;
    }

    ;

    public void setOnErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    ;

    public void setOnSeekCompleteListener(SeekCompleteListener listener) {
        seekListener = listener;
    }

    public void setOnStreamBufferLowListener(StreamBufferLowListener listener) {
        this.bufferLowListener = listener;
    }

    public void setPlayTimeListener(PlayTimeListener listener) {
        this.playTimeListener = listener;
    }

    public void setOnStreamBufferEnoughListener(StreamBufferEnoughListener listener) {
        this.bufferEnoughListener = listener;
    }

    //初始化文件目录
    private void initCacheDir(Context context) {
        cacheDir = ImageCache.getDiskCacheDir(context, CACHE_DIR_NAME);

        openCache();
    }

    /**
     * Only the last path segment is tested, so a query string does not matter: .../song.mp3?id=7
     * gives true, .../song.wav gives false, and a URL with no path segment gives false. The test
     * is case-sensitive and accepts any name ending in mp3, with or without a dot.
     */
    public static boolean isSupportFormat(String strURL) {
        Uri uri = Uri.parse(strURL);
        String segmentName = uri.getLastPathSegment();
        if(segmentName!=null&&segmentName.endsWith("mp3")) {
            return true;
        }
        else {
            return false;
        }
    }


    //设置播放地址
    public boolean setDataSource(String url) {
        // Returns false when createPlayer made no backend, for instance when MediaPlayer rejects
        // the URL or a download for the same cache entry is still running.
        sourcePath = url;
        player = createPlayer(sourcePath);

        return player != null;
    }


    private Object createPlayer(String url) {
        // Spaces are escaped before the URL is both hashed and given to a backend, so a name with
        // a space and the same name with %20 share one cache key.
        url = url.replaceAll(" ", "%20");
        // Resets the position estimate; seekTo also goes through here, so a seek on a stream
        // restarts the estimate at 0 until the timer resyncs it.
        position = 0;
        //判断播放器类型
        boolean forceUseSystemPlayer = !isSupportFormat(url);
        Object ret = null;

        FileDescriptor cacheFd = null;
        FileInputStream fis = null;

        //////////////////////////////////////////////
        //系统播放器判定条件
        ///////////////////////////////////////////////
        if (!forceUseSystemPlayer) {
            String cacheKey = ImageCache.hashKeyForDisk(url);

            //等待缓存加载完成
            synchronized (cacheLock) {
                // The loop guards against spurious wakeups; an interrupt is swallowed and the wait
                // resumes.
                while (cacheOpening) {
                    try {
                        cacheLock.wait();
                    } catch (InterruptedException ex) { /* do nothing */ }
                }
            }

            //打开缓存
            if (diskCache != null) {
                // An IOException or IllegalStateException from the cache leaves cacheFd null; if
                // no editor was taken, the MediaPlayer branch below then streams the URL directly.
                try {
                    //从缓存获取文件
                    DiskLruCache.Snapshot snapshot = diskCache.get(cacheKey);
                    //如果未找到,则把新的号丢进去
                    if (snapshot == null) {
                        Log.d(LOG_TAG, "not found in cache, use StreamAudioPlayer...");

                        //获得编辑接口
                        DiskLruCache.Editor editor = diskCache.edit(cacheKey);

                        //放弃上一次未完成的编辑
                        // (edit returns null while this entry's download still runs; it keeps its editor)
                        if (cacheEditor != null && editor != null) {
                            cacheEditor.abort();
                            cacheEditor = null;
                        }

                        // edit returns null when the entry cannot be edited: while its download
                        // still runs no player is made; otherwise cacheEditor stays null and the
                        // MediaPlayer branch streams the URL without caching.
                        if (editor != null) {
                            // new Handler() binds to the calling thread's Looper, so setDataSource
                            // must run on a thread that has one.
                            final StreamAudioPlayer audioPlayer = new StreamAudioPlayer(new Handler());
                            audioPlayer.setDataSource(url);
                            //从编辑器获得输出流
                            audioPlayer.setAudioSaver(editor.newOutputStream(0));
                            // When cacheEditor is already null, as after release aborted it, this
                            // callback does nothing; the field is cleared even if commit throws.
                            audioPlayer.setOnStreamDataEndListener(new StreamAudioPlayer.StreamDataEndListener() {
                                @Override
                                public void onStreamDataEnd(StreamAudioPlayer player) {
                                    // 关闭输出流
                                    if (cacheEditor != null) {
                                        try {
                                            cacheEditor.commit();
                                            Log.v("cllu", "mDiskLruCacheEditor commit");
                                        } catch (IOException e) {
                                        } finally {
                                            cacheEditor = null;
                                        }
                                    }
                                }
                            });
                            Log.v("cllu", "StreamAudioPlayer download");

                            ret = audioPlayer;
                            // A non-null cacheEditor marks a download in progress and also makes
                            // the system-player condition below false, so the stream player is
                            // returned.
                            cacheEditor = editor;
                        }
                    }
                    //如果发现,则直接读文件
                    else {
                        Log.e(LOG_TAG, "FileInputStream");
                        // The cast assumes DiskLruCache snapshots are backed by FileInputStream;
                        // the descriptor lets MediaPlayer read the cached file directly.
                        fis = (FileInputStream) snapshot.getInputStream(0);
                        cacheFd = fis.getFD();
                    }

                } catch (IOException e) {
                    Log.e(LOG_TAG, "forceUseSystemPlayer true IOException");
                    Log.e(LOG_TAG, "", e);
                } catch (IllegalStateException e) {
                    Log.e(LOG_TAG, "forceUseSystemPlayer true IllegalStateException");
                    Log.e(LOG_TAG, "", e);
                } finally {
                    Log.e(LOG_TAG, "finnally");
                    // The stream is closed only if getFD did not succeed; once a descriptor exists
                    // the stream stays open so MediaPlayer can read through it.
                    if (cacheFd == null && fis != null) {
                        try {
                            Log.e(LOG_TAG, "DisCache Finally");
                            fis.close();
                        } catch (IOException consumed) { /* do nothing */ }
                    }
                }
            }
        }

        ///////////////////////////////////////////////
        //系统播放器
        ///////////////////////////////////////////////
        if (forceUseSystemPlayer || diskCache == null || cacheFd != null || cacheEditor == null) {
            // A non-null cacheEditor skips this branch, returning either the new stream player or,
            // when edit gave null during another download, null.
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            try {
                if (cacheFd != null) {
                    Log.v("cllu", "MediaPlayer use cache");
                    mediaPlayer.setDataSource(cacheFd);
                } else {
                    Log.v("cllu", "MediaPlayer download");
                    //实际播放器
                    mediaPlayer.setDataSource(url);
                }
            } catch (Exception e) {
                //未能识别,释放资源
                mediaPlayer.release();
                // A rejected source yields null here, so setDataSource reports false.
                mediaPlayer = null;
            }

            ret = mediaPlayer;
        }

        return ret;
    }

    //拓展功能
    public void setUseFragmentDownload(boolean bEnable) {
        // Only the stream backend has this option, so it has effect only after setDataSource chose
        // a stream.
        if (player instanceof StreamAudioPlayer) {
            ((StreamAudioPlayer) player).setUseFragmentDownload(bEnable);
        }
    }

    public int getDuration() {
        // Returns 0 when there is no backend; getMillDuration wraps this and turns any exception
        // into 0.
        int duration = 0;

        if (player instanceof StreamAudioPlayer) {
            duration = ((StreamAudioPlayer) player).getDuration();
        }
        else if (player instanceof MediaPlayer) {
            duration = ((MediaPlayer) player).getDuration();
        }

        return duration;
    }

    /**
     * Estimated playback position in milliseconds, advanced by ProgressTask and reseeded by
     * createPlayer and startProgressTimer.
     */
    private long position = 0;

    /**
     * Seeds the estimate from the backend before the first tick, so play resumes from the real
     * position; the first tick runs at once, then every UPDATE_INTERVAL ms. A second call replaces
     * the old timer instead of running two.
     */
    private void startProgressTimer() {
        if (progressTimer != null) {
            stopProgressTimer();
        }

        progressTask = new ProgressTask();
        progressTimer = new Timer();

        //安全获取↓
        try {
            position = readPlayerPosition();
        } catch (Exception ignored) {
            position = 0;
        }

        progressTimer.schedule(progressTask, 0, UPDATE_INTERVAL);
    }

    /**
     * Timer.cancel drops pending ticks; the references are cleared even if cancelling throws, and
     * a later start builds fresh ones.
     */
    private void stopProgressTimer() {
        try {
            if (progressTimer != null) {
                progressTimer.cancel();
            }
            if (progressTask != null) {
                progressTask.cancel();

            }
        } catch (java.lang.Exception e) {
        } catch (Throwable t) {
        } finally {
            progressTimer = null;
            progressTask = null;
        }
    }

    /**
     * Returns the timer's estimate, not a fresh backend query, so it holds its last value while
     * paused and is 0 after setDataSource until play seeds it.
     */
    public int getCurrentPosition() {
        return (int) position;
    }


    private int readPlayerPosition() {
        int position = 0;
        if (player instanceof StreamAudioPlayer) {
            position = ((StreamAudioPlayer) player).getCurTime();
        }
        else if (player instanceof MediaPlayer) {
            position = ((MediaPlayer) player).getCurrentPosition();
        }
        return position;
    }

    ;

    /**
     * Advances the estimate by UPDATE_INTERVAL per tick instead of reading the backend each time,
     * and resyncs only when the drift grows large.
     */
    class ProgressTask extends TimerTask {

        @Override
        public void run() {
            // 修正显示位置
            try {
                // With the backend at 1000 ms: an estimate of 1400 (300 to 500 ahead) is held with
                // no callback so the backend catches up; 1600 or 400 is off by more than 500,
                // reset to 1000, then advanced to 1010 if playing; 1200 is advanced to 1210.
                // Exceptions are caught so a bad backend state cannot kill the Timer thread.
                if (position > readPlayerPosition() + 300 && position < readPlayerPosition() + 500) {
                } else {
                    if (position > readPlayerPosition() + 500 || position < readPlayerPosition() - 500) {
                        position = readPlayerPosition();
                    }
                    if (isPlaying()) {
                        if (playTimeListener != null) {
                            playTimeListener.onCurrentTime(getMillCurrentTime());
                        }
                        position += UPDATE_INTERVAL;
                    }
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Binds listeners before preparing so the prepared event cannot be missed; the bound callbacks
     * read the listener fields when an event fires, so setters called after prepare still take
     * effect. With no backend, both steps do nothing and false is returned.
     */
    public boolean prepare() {
        //绑定事件
        attachListeners(player);

        boolean ret = false;
        try {
            ret = prepareInternal();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;

    }

    /**
     * For MediaPlayer, true only means asynchronous preparation has started; readiness arrives
     * through PreparedListener. prepareAsync throws IllegalStateException in a wrong state, which
     * prepare catches.
     */
    public boolean prepareInternal() {
        boolean ret = false;

        if (player instanceof StreamAudioPlayer) {
            ret = ((StreamAudioPlayer) player).prepare();
        } else if (player instanceof MediaPlayer) {
            ((MediaPlayer) player).prepareAsync();
            ret = true;
        }

        return ret;
    }

    /**
     * Aborting the editor discards a partial download, so an incomplete file is not committed as a
     * cache entry. The cache is then closed and diskCache set to null, so later setDataSource
     * calls on this instance use MediaPlayer without waiting, since cacheOpening stays false.
     */
    public boolean release() {
        boolean ret = false;
        stopProgressTimer();
        if (player instanceof StreamAudioPlayer) {
            ret = ((StreamAudioPlayer) player).release();
            if (cacheEditor != null) {
                try {
                    cacheEditor.abort();
                } catch (Exception e) {
                } finally {
                    cacheEditor = null;
                }
            }
        } else if (player instanceof MediaPlayer) {
            ((MediaPlayer) player).release();
            ret = true;
        }
        //取消Fade效果
        stopFadeIn();
        stopFadeOut();
        //取消资源
        player = null;
        flushCache();
        closeCache();
        return ret;
    }

    /**
     * The timer starts before the backend so the estimate is seeded first; a MediaPlayer backend
     * must have reached its prepared callback before this.
     */
    public boolean play() {
        //放入进度条计时
        startProgressTimer();
        boolean ret = false;

        if (player instanceof StreamAudioPlayer) {
            ret = ((StreamAudioPlayer) player).play();
        } else if (player instanceof MediaPlayer) {
            ((MediaPlayer) player).start();
            ret = true;
        }

        return ret;
    }

    /**
     * Stopping the timer freezes the estimate at the paused point; play reseeds it from the
     * backend.
     */
    public boolean pause() {
        stopProgressTimer();
        boolean ret = false;

        if (player instanceof StreamAudioPlayer) {
            ret = ((StreamAudioPlayer) player).pause();
        } else if (player instanceof MediaPlayer) {
            ((MediaPlayer) player).pause();
            ret = true;
        }

        return ret;
    }

    /**
     * Leaves the progress timer running; its ticks stop advancing the estimate once isPlaying is
     * false.
     */
    public boolean stop() {
        boolean ret = false;

        if (player instanceof StreamAudioPlayer) {
            ret = ((StreamAudioPlayer) player).stop();
        } else if (player instanceof MediaPlayer) {
            ((MediaPlayer) player).stop();
            ret = true;
        }

        return ret;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (player instanceof StreamAudioPlayer) {
            ((StreamAudioPlayer) player).setVolume(leftVolume, rightVolume);
        } else if (player instanceof MediaPlayer) {
            ((MediaPlayer) player).setVolume(leftVolume, rightVolume);
        }
    }

    /**
     * Only the stream backend reports volume; with MediaPlayer or no backend this returns 0.
     */
    public float getVolumeLeft() {
        float volume = 0f;

        if (player instanceof StreamAudioPlayer) {
            volume = ((StreamAudioPlayer) player).getVolumeLeft();
        } else if (player instanceof MediaPlayer) {
        }
        return volume;
    }

    public float getVolumeRight() {
        float volume = 0f;

        if (player instanceof StreamAudioPlayer) {
            volume = ((StreamAudioPlayer) player).getVolumeRight();
        } else if (player instanceof MediaPlayer) {
        }
        return volume;
    }

    /**
     * MediaPlayer offers only isPlaying, so a prepared, paused or stopped MediaPlayer all map to
     * UNINIT.
     */
    public MusicPlayer.PlayerState getPlayState() {
        MusicPlayer.PlayerState state = MusicPlayer.PlayerState.UNINIT;
        if (player instanceof StreamAudioPlayer) {
            state = ((StreamAudioPlayer) player).getPlayState();
        } else if (player instanceof MediaPlayer) {
            state = ((MediaPlayer) player).isPlaying() ? MusicPlayer.PlayerState.PLAYING : MusicPlayer.PlayerState.UNINIT;
        }
        return state;
    }

    public boolean isPlaying() {
        boolean ret = false;
        if (player instanceof StreamAudioPlayer) {
            ret = ((StreamAudioPlayer) player).isPlaying();
        } else if (player instanceof MediaPlayer) {
            ret = ((MediaPlayer) player).isPlaying();
        }
        return ret;
    }

    /**
     * For MediaPlayer any non-playing state, including before prepare or after completion, counts
     * as paused.
     */
    public boolean isPaused() {
        boolean ret = false;
        if (player instanceof StreamAudioPlayer) {
            ret = ((StreamAudioPlayer) player).isPaused();
        } else if (player instanceof MediaPlayer) {
            ret = !((MediaPlayer) player).isPlaying();
        }
        return ret;
    }

    /**
     * A stream can only seek by switching to a MediaPlayer built from the cached file; if the file
     * is not cached yet, no seek happens (a new stream player, if one was made, is released).
     */
    public void seekTo(final int mil) {
        if (player instanceof StreamAudioPlayer) {
            final StreamAudioPlayer streamAudioPlayer = (StreamAudioPlayer) player;
            // While this stream's entry is still being edited, createPlayer returns null and
            // nothing happens; once the stream committed the file, the cache hit yields a
            // MediaPlayer on the cached descriptor.
            final Object newPlayer = createPlayer(sourcePath);
            if (newPlayer instanceof StreamAudioPlayer) {
                ((StreamAudioPlayer) newPlayer).release();
            } else if (newPlayer instanceof MediaPlayer) {
                final MediaPlayer mediaPlayer = (MediaPlayer) newPlayer;
                // Read now, before the asynchronous prepare, so playback resumes only if the
                // stream was playing when seekTo was called.
                final boolean isPlaying = streamAudioPlayer.isPlaying();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // 关闭播放器
                        streamAudioPlayer.release();

                        // seek到指定位置
                        DiskCachePlayer.this.player = mediaPlayer;
                        // Only completion, error and seek listeners are bound, so the host's
                        // PreparedListener does not fire again for the swap.
                        attachCompletionListener(mediaPlayer);
                        attachErrorListener(mediaPlayer);
                        attachSeekListener(mediaPlayer);
                        mediaPlayer.seekTo(mil);
                        if (isPlaying) {
                            mediaPlayer.start();
                        }
                    }
                });

                //失败自我销毁
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // On failure only the new MediaPlayer is released; the stream player
                        // remains the active backend.
                        mp.release();
                        return true;
                    }
                });

                mediaPlayer.prepareAsync();
            }
        } else if (player instanceof MediaPlayer) {
            ((MediaPlayer) player).seekTo(mil);
        }
    }


    // 绑定监听器的方法

    //播放完成
    private void attachCompletionListener(final Object player) {
        if (player instanceof StreamAudioPlayer) {
            final StreamAudioPlayer innerPlayer = (StreamAudioPlayer) player;
            innerPlayer.setOnCompletionListener(new StreamAudioPlayer.StreamCompletionListener() {
                public void onCompletion(StreamAudioPlayer player) {
                    if (completionListener != null) {
                        completionListener.onCompletion(DiskCachePlayer.this);
                    }
                }
            });
        } else if (player instanceof MediaPlayer) {
            final MediaPlayer innerPlayer = (MediaPlayer) player;
            innerPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) {
                    if (completionListener != null) {
                        completionListener.onCompletion(DiskCachePlayer.this);
                    }
                }
            });
        }
    }

    // 获得缓冲百分比
    private void attachBufferingListener(final Object player) {
        if (player instanceof StreamAudioPlayer) {
            final StreamAudioPlayer innerPlayer = (StreamAudioPlayer) player;
            innerPlayer.setOnBufferingUpdateListener(new StreamAudioPlayer.StreamBufferingListener() {
                public void onBufferingUpdate(StreamAudioPlayer player, long received, long totalLength) {
                    if (bufferingListener != null) {
                        // 512000 of 2048000 bytes gives 100*512000/2048000 = 25; multiplying
                        // first, in long arithmetic, keeps integer division from truncating to 0
                        // before scaling.
                        bufferingListener.onBufferingUpdate(DiskCachePlayer.this, (int) (100 * received / totalLength));
                    }
                }
            });
        } else if (player instanceof MediaPlayer) {
            final MediaPlayer innerPlayer = (MediaPlayer) player;
            innerPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                public void onBufferingUpdate(MediaPlayer player, int percent) {
                    if (bufferingListener != null) {
                        bufferingListener.onBufferingUpdate(DiskCachePlayer.this, percent);
                    }
                }
            });
        }
    }

    // 点播 - 准备完成
    private void attachPreparedListener(final Object player) {
        if (player instanceof StreamAudioPlayer) {
            final StreamAudioPlayer innerPlayer = (StreamAudioPlayer) player;
            innerPlayer.setOnPreparedListener(new StreamAudioPlayer.StreamPreparedListener() {
                public void onPrepared(StreamAudioPlayer player) {
                    if (preparedListener != null) {
                        preparedListener.onPrepared(DiskCachePlayer.this);
                    }
                }
            });
        } else if (player instanceof MediaPlayer) {
            final MediaPlayer innerPlayer = (MediaPlayer) player;
            innerPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                    if (preparedListener != null) {
                        preparedListener.onPrepared(DiskCachePlayer.this);
                    }
                }
            });
        }
    }


    private void attachErrorListener(final Object player) {
        if (player instanceof StreamAudioPlayer) {
            final StreamAudioPlayer innerPlayer = (StreamAudioPlayer) player;
            innerPlayer.setOnErrorListener(new StreamAudioPlayer.StreamErrorListener() {
                public void onError(StreamAudioPlayer player, int err, int what) {
                    if (errorListener != null) {
                        errorListener.onError(DiskCachePlayer.this, err, what);
                    }
                }
            });
        } else if (player instanceof MediaPlayer) {
            final MediaPlayer innerPlayer = (MediaPlayer) player;
            innerPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                // Returning false when no host listener is set lets MediaPlayer go on to call its
                // completion listener, per MediaPlayer's contract.
                public boolean onError(MediaPlayer player, int err, int what) {
                    if (errorListener != null) {
                        return errorListener.onError(DiskCachePlayer.this, err, what);
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    private void attachSeekListener(final Object player) {
        // The stream backend has no seek-complete event; seeking it swaps in a MediaPlayer whose
        // seek listener is bound in seekTo.
        if (player instanceof StreamAudioPlayer) {
        } else if (player instanceof MediaPlayer) {
            final MediaPlayer innerPlayer = (MediaPlayer) player;
            innerPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    if (seekListener != null) {
                        seekListener.OnSeekComplete(DiskCachePlayer.this);
                    }
                }
            });
        }
    }

    // 直播 - 缓冲区数据不足
    private void attachBufferLowListener(final Object player) {
        if (player instanceof StreamAudioPlayer) {
            final StreamAudioPlayer innerPlayer = (StreamAudioPlayer) player;
            innerPlayer.setOnStreamBufferLowListener(new StreamAudioPlayer.StreamBufferLowListener() {
                public void OnStreamBufferLow(StreamAudioPlayer player) {
                    if (bufferLowListener != null) {
                        bufferLowListener.OnStreamBufferLow(DiskCachePlayer.this);
                    }
                }
            });
        } else if (player instanceof MediaPlayer) {
        }
    }

    // 直播 - 数据已达到缓冲区最大值
    private void attachBufferEnoughListener(final Object player) {
        if (player instanceof StreamAudioPlayer) {
            final StreamAudioPlayer innerPlayer = (StreamAudioPlayer) player;
            innerPlayer.setOnStreamBufferEnoughListener(new StreamAudioPlayer.StreamBufferEnoughListener() {
                public void OnStreamBufferEnough(StreamAudioPlayer player) {
                    if (bufferEnoughListener != null) {
                        bufferEnoughListener.OnStreamBufferEnough(DiskCachePlayer.this);
                    }
                }
            });
        } else if (player instanceof MediaPlayer) {
        }
    }

    // 一次性绑定所有监听器的方法
    private void attachListeners(Object player) {
        // Each attach method that has nothing to bind for a backend type does nothing, so calling
        // all of them is harmless for either backend.
        attachBufferingListener(player);
        attachPreparedListener(player);
        attachCompletionListener(player);
        attachErrorListener(player);
        attachSeekListener(player);
        attachBufferLowListener(player);
        attachBufferEnoughListener(player);
    }

    /**
     * Only a MediaPlayer backend seeks in place; seekTo on a stream can only swap to a cached
     * file.
     */
    public boolean canSeek() {
        return !(player instanceof StreamAudioPlayer) && player instanceof MediaPlayer;
    }


    //////////////////////////////
    //Cache
    //////////////////////////////

    private void openCache() {
        // MAX_CACHE_SIZE is 100 MiB; with 30 MiB usable it halves to 50, then 25 MiB, and stops
        // because 30 is not below 25. A usable-space reading of 0 or less skips the loop and keeps
        // 100 MiB.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        synchronized (cacheLock) {
            long size = MAX_CACHE_SIZE;
            long availSpace = ImageCache.getUsableSpace(cacheDir);

            while (availSpace > 0 && availSpace < size) {
                size /= 2;
            }

            try {
                // App version 1 and one value per entry; value 0 holds the audio bytes. Failure
                // leaves diskCache null, which sends later sources to MediaPlayer.
                diskCache = DiskLruCache.open(cacheDir, 1, 1, size);
            } catch (IOException e) {
                diskCache = null;
            }

            // Cleared and notified whether or not open succeeded, so createPlayer waiters are
            // released in both cases.
            cacheOpening = false;
            cacheLock.notifyAll();
        }
    }

    /**
     * delete removes every entry and the directory; cacheOpening is raised and openCache recreates
     * the directory and reopens an empty cache while the lock is still held, which Java's
     * reentrant monitors allow.
     */
    private void clearCache() {
        synchronized (cacheLock) {
            if (diskCache != null && !diskCache.isClosed()) {
                try {
                    diskCache.delete();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "clearCacheInternal - " + e);
                }

                diskCache = null;
                cacheOpening = true;

                openCache();
            }
        }
    }

    /**
     * Forces DiskLruCache's buffered journal writes to disk; release calls it before closing.
     */
    private void flushCache() {
        synchronized (cacheLock) {
            if (diskCache != null) {
                try {
                    diskCache.flush();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "flush - " + e);
                }
            }
        }
    }

    /**
     * diskCache is set to null only after a successful close; a close that throws leaves the field
     * set.
     */
    private void closeCache() {
        synchronized (cacheLock) {
            if (diskCache != null) {
                try {
                    if (!diskCache.isClosed()) {
                        diskCache.close();
                        diskCache = null;
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "closeCacheInternal - " + e);
                }
            }
        }
    }

    ///有用的实现

    //获得时间谨慎使用
    @Override
    public int getMillDuration() {
        int ret = 0;
        try {
            ret = getDuration();
        } catch (Exception exp) {

        }

        return ret;
    }

    @Override
    public int getMillCurrentTime() {
        // Reports the timer estimate, not the backend's own position, and turns any exception into
        // 0.
        int ret = 0;
        try {
            ret = getCurrentPosition();
        } catch (java.lang.Exception e) {

        }

        return ret;
    }

    /**
     * Exceptions from stop are swallowed.
     */
    @Override
    public void stopPlay() {
        try {
            stop();
        } catch (java.lang.Exception e) {
        }
    }

    /**
     * Throws when there is no backend: before setDataSource, after release, or when createPlayer
     * returned null.
     */
    @Override
    public PlayType getPlayType() {
        //特殊效果,只有再setdatasource后才能使用
        if (player instanceof StreamAudioPlayer) {
            return PlayType.JMP123_Player;
        }
        else if (player instanceof MediaPlayer) {
            return PlayType.System_Player;
        }
        else {
            throw new IllegalStateException("you must setDataSource first!");
        }
    }

    //淡入淡出效果
    public void fadeIn(int duration) {
        // Cancels a running fade-out; its timer sees the cleared flag on its next tick and stops.
        stopFadeOut();

        //如果是0需要立刻设定音量到100

        if (duration > 0) {
            // A positive duration starts silent; zero or negative jumps straight to full volume
            // without a timer.
            fadeLevel = MIN_PERCENT;
        } else {
            fadeLevel = MAX_PERCENT;
        }
        adjustFadeLevel(0);

        if (duration > 0) {
            // A daemon timer, so a running fade does not keep the JVM alive; each fade owns its
            // own timer.
            final Timer timer = new Timer(true);
            TimerTask task = new TimerTask() {

                public void run() {
                    adjustFadeLevel(1);
                    // Ends at full level, or when stopFadeIn or cancelFade cleared the flag, in
                    // which case volume is forced to full rather than left mid-fade.
                    if (fadeLevel == MAX_PERCENT || !fadeInActive) {
                        if (!fadeInActive) {//点击取消,需要在最大音量取消
                            fadeLevel = MAX_PERCENT;
                            adjustFadeLevel(0);
                        }
                        timer.cancel();
                        timer.purge();
                        fadeInActive = false;
                    }
                }
            };

            // A duration of 3000 gives a 30 ms step, so 100 steps from level 0 to 100 take about 3
            // s; durations under 100 give 0, raised to 1 ms, finishing in about 100 ms.
            int speed = duration / MAX_PERCENT;
            if (speed == 0) {
                speed = 1;
            }
            // Set before scheduling so the first tick does not see it false and stop at once.
            fadeInActive = true;
            timer.schedule(task, speed, speed);
        }
    }

    /**
     * Mirrors fadeIn downward: a positive duration starts at full and steps down by one per tick;
     * zero or negative silences at once.
     */
    public void fadeOut(int duration) {
        stopFadeIn();

        if (duration > 0) {
            fadeLevel = MAX_PERCENT;
        } else {
            fadeLevel = MIN_PERCENT;
        }
        adjustFadeLevel(0);

        if (duration > 0) {
            final Timer timer = new Timer(true);
            TimerTask task = new TimerTask() {

                public void run() {
                    adjustFadeLevel(-1);
                    if (fadeLevel == MIN_PERCENT || !fadeOutActive) {
                        // A cancelled fade-out also ends at full volume, not at the level reached.
                        if (!fadeOutActive) {//点击取消,需要在最大音量取消
                            fadeLevel = MAX_PERCENT;
                            adjustFadeLevel(0);
                        }
                        timer.cancel();
                        timer.purge();
                        fadeOutActive = false;
                    }
                }
            };

            int speed = duration / MAX_PERCENT;
            if (speed == 0) {
                speed = 1;
            }
            fadeOutActive = true;
            timer.schedule(task, speed, speed);
        }
    }

    /**
     * Current fade step, clamped to MIN_PERCENT..MAX_PERCENT by adjustFadeLevel.
     */
    private int fadeLevel;
    /**
     * Volatile because fade timer threads poll these flags, which other threads set.
     */
    private volatile boolean fadeInActive = false;
    private volatile boolean fadeOutActive = false;

    private synchronized void adjustFadeLevel(int adjustment) {
        fadeLevel += adjustment;
        if (fadeLevel < MIN_PERCENT) {
            fadeLevel = MIN_PERCENT;
        } else if (fadeLevel > MAX_PERCENT) {
            fadeLevel = MAX_PERCENT;
        }
        // vol = 1 - ln(100-level)/ln(100): level 0 gives 1-1 = 0, level 90 gives 1-ln10/ln100 =
        // 0.5, level 99 gives 1-0 = 1, and level 100 gives ln 0 = -infinity, so vol becomes
        // +infinity and clamps to 1. Half of the volume range is covered in the last ten steps.
        float vol = MAX_VOLUME - ((float) Math.log(MAX_PERCENT - fadeLevel) / (float) Math.log(MAX_PERCENT));
        if (vol < MIN_VOLUME) {
            vol = MIN_VOLUME;
        } else if (vol > MAX_VOLUME) {
            vol = MAX_VOLUME;
        }
        // Backend errors are ignored so a fade tick does not throw out of its TimerTask.
        try {
            setVolume(vol, vol);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only clears the flag; the fade timer stops at its next tick.
     */
    private synchronized void stopFadeIn() {
        fadeInActive = false;
    }

    private synchronized void stopFadeOut() {
        fadeOutActive = false;
    }

    public boolean isFadeOut() {
        return fadeOutActive;
    }

    public boolean isFadeIn() {
        return fadeInActive;
    }

    public void resetVolume() {
        setVolume(MAX_VOLUME, MAX_VOLUME);
    }

    /**
     * Each cancelled fade restores full volume on its next tick.
     */
    public void cancelFade() {
        stopFadeIn();
        stopFadeOut();
    }


}
