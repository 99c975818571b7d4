/*
 * Drives a FadeMediaPlayer for music from URLs, raw resources and assets, tracks a coarse
 * PlayerState, and forwards player events to registered listeners. URL playback prepares
 * asynchronously, and the prepared callback starts playback and moves the state to PLAYING. Raw
 * and asset playback build a new player, prepare it on the calling thread and start it directly.
 * stop swaps in a freshly configured player and releases the old one on a background thread. After
 * a server error, playOnResError reloads the URL and seeks back to the position last read through
 * getCurrentTime.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MusicPlayer implements Player {

    private FadeMediaPlayer player;
    /**
     * Notified by index over the live list in the order added, so a listener added during a
     * callback is also reached in the same pass.
     */
    private List<PlayerListener> listeners;
    private PlayerState state;

    private Context context = null;
    private String currentUrl = null;

    public MusicPlayer(Context context) {
        player = new FadeMediaPlayer();
        listeners = new ArrayList<MusicPlayer.PlayerListener>();
        state = PlayerState.READY;
        this.context = context;
        // 设置唤醒（目前必须有这个权限才行）<uses-permission
        // android:name="android.permission.WAKE_LOCK" />
        setupPlayer();
    }

    /**
     * 设置播放器
     */
    private void setupPlayer() {
        player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Every new player needs these listeners attached again, which is why resetPlayer and the
        // server-died branch call setupPlayer after replacing player.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                setState(PlayerState.READY);
                notifyFinished();
            }
        });

        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                notifyBuffering(percent);
            }
        });

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts as soon as preparation ends, and then any pending recovery seek
                // is applied; a position of 0 needs no seek. That seek later fires onSeekComplete,
                // which restarts the player and reports onStarted a second time.
                notifyPrepared();
                player.start();
                setState(PlayerState.PLAYING);
                notifyStarted();

                if (seekPending) {
                    seekPending = false;
                    if (seekPosition > 0) {
                        player.seekTo(seekPosition);
                    }
                }
            }
        });

        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer arg0) {
                // Also runs after seekToProgress, so each seek restarts playback and sets PLAYING
                // even if the player was paused.
                player.start();
                setState(PlayerState.PLAYING);
                notifyStarted();
            }
        });

        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer arg0, int arg1, int arg2) {
                return false;
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                switch (what) {
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    // stop replaces the player and reports onStopped before the error code reaches
                    // listeners.
                    stop();
                    notifyError(8);
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    // The old player is released and, after a 300 ms pause on the callback thread,
                    // replaced by a newly configured one; state is left unchanged.
                    player.release();
                    try{
                        Thread.sleep(300);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    player = new FadeMediaPlayer();
                    setupPlayer();
                    notifyError(9);
                    break;
                default:
                    notifyError(11);
                    break;
                }

                // Returning true marks the error as handled, so the platform does not also call
                // the completion listener.
                return true;
            }
        });
    }

    /**
     * Updated only by getDuration. seekToProgress reads this copy, so it is 0 until getDuration
     * has been called.
     */
    private int duration;

    /** 错误恢复后的跳转*/
    private boolean seekPending = false;
    /**
     * Refreshed on every getCurrentTime call. A recovery reload seeks to the last polled value,
     * because the player is reset before reloading.
     */
    private int seekPosition = 0;

    /**
     * 侦听播放器状态与事件
     * 
     * @param listener
     */
    public void addPlayerListener(PlayerListener listener) {
        listeners.add(listener);
    }

    /**
     * 取消侦听播放器状态与事件
     * 
     * @param listener
     */
    public void removePlayerListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    public void clearPlayerListener() {
        listeners.clear();
    }

    /**
     * 获取播放器状态
     * 
     * @return 状态
     */
    public PlayerState getState() {
        return state;
    }

    public void setState(PlayerState _state) {
        this.state = _state;
    }

    /**
     * Returns 0 when the player call throws.
     */
    public int getDuration() {
        try {
            duration = player.getDuration();
            return duration;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;

    }

    public int getCurrentTime() {
        try {
            seekPosition = player.getCurrentPosition();
        } catch (Exception e) {
            seekPosition = 0;
        }

        return seekPosition;

    }

    public void play(String sUrl) {
        currentUrl = sUrl;
        // A normal play drops any pending recovery seek, so a new song starts from the beginning.
        seekPending = false;
        setState(PlayerState.OPENING);
        notifyOpening();
        loadUrl(sUrl);
    }

    /**
     * 跳转进度
     * 
     * @param progress
     *            0-100;
     */
    public void seekToProgress(int progress) {
        if (player == null)
            return;

        // For example, a duration of 240000 ms and a progress of 25 give 60000 ms.
        int position = duration * progress / 100;

        player.seekTo(position);

    }

    /**
     * 服务器错误，网络恢复呼叫,需要跳转
     * 
     * @param sUrl
     */
    public void playOnResError(String sUrl) {
        currentUrl = sUrl;
        // Unlike play, this sends no onOpening; the prepared callback will seek to seekPosition.
        seekPending = true;// 当前状态为挂起
        setState(PlayerState.OPENING);
        loadUrl(sUrl);
    }

    /**
     * 播放服务器资源
     * @param sUrl
     */
    private void loadUrl(String sUrl) {
        try {
            // Back to idle first: a player that has played or failed takes no new data source.
            player.reset();
            player.setDataSource(sUrl);
            // Returns at once: playback begins in the prepared listener, and failures arrive
            // through the error listener.
            player.prepareAsync();
        } catch (IllegalArgumentException e) {
            // Error codes by cause are: bad argument 10, illegal state 11, I/O 8. Any other
            // exception is only printed.
            stop();
            notifyError(10);
            e.printStackTrace();
        } catch (IllegalStateException e) {
            stop();
            notifyError(11);
            e.printStackTrace();
        } catch (IOException e) {
            stop();
            notifyError(8);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放本地资源
     * 
     * @param resid
     *            R.id.xxxxxx
     */
    public void play(int resid) {
        seekPending = false;
        setState(PlayerState.OPENING);
        notifyOpening();

        loadRawResource(resid);
    }

    /**
     * 播放本地raw资源
     * @param resId
     */
    private void loadRawResource(int resId) {
        try {
            AssetFileDescriptor afd = context.getResources()
                    .openRawResourceFd(resId);
            if (afd == null) {
                return;
            }
            // The replacement player is not passed through setupPlayer, so the completion,
            // prepared, seek and error callbacks are not attached to it, and state is not moved to
            // PLAYING here.
            releasePlayer();
            player = new FadeMediaPlayer();
            player.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            // The platform allows the descriptor to be closed as soon as setDataSource returns.
            afd.close();

            // Blocks the calling thread until the source is prepared.
            player.prepare();
        } catch (Exception e) {
            // 加载失败时直接返回
            return;
        }
        try {
            player.start();
        } catch (IllegalArgumentException e) {
            stop();
            notifyError(10);
            e.printStackTrace();
        } catch (IllegalStateException e) {
            stop();
            notifyError(11);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放本地Asset资源
     * 
     * @param resname
     *            比如：assets文件夹下的music/welcom.mp3，resname = music/welcom.mp3
     */
    public void playMp3(String resname) {

        seekPending = false;
        setState(PlayerState.OPENING);
        notifyOpening();

        loadAsset(resname);
    }

    /**
     * 播放本地Asset资源
     * 
     * @param resname
     */
    private void loadAsset(String resname) {
        try {
            // openFd throws IOException for a missing or compressed asset. That exception falls to
            // the last catch and is only printed.
            AssetFileDescriptor afd = context.getAssets().openFd(resname);
            releasePlayer();
            player = new FadeMediaPlayer();
            player.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            player.prepare();
            player.start();
        } catch (IllegalArgumentException e) {
            stop();
            notifyError(10);
            e.printStackTrace();

        } catch (IllegalStateException e) {
            stop();
            notifyError(11);
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        // 需要重置,释放
        resetPlayer();
        notifyStopped();
    }

    /**
     * reset media player
     */
    private void resetPlayer() {
        // Swaps first so callers see a configured player at once, then releases the old one on a
        // new thread so the caller does not wait for release.
        final MediaPlayer oldPlayer = player;
        player = new FadeMediaPlayer();
        setupPlayer();
        setState(PlayerState.READY);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // FadeMediaPlayer.release also stops any running fade on the old player.
                    oldPlayer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void setLeftChannle() {
        // Sets the gains directly; a running fade overwrites them on its next tick with equal left
        // and right values.
        player.setVolume(1f, 0f);
    }

    public void setRightChannle() {
        player.setVolume(0f, 1f);
    }

    public boolean pause() {
        // Only PLAYING pauses. The state moves to PAUSED and listeners are told even if
        // player.pause throws.
        if (getState() == PlayerState.PLAYING) {
            try {
                player.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setState(PlayerState.PAUSED);
            notifyPaused();
            return true;
        } else {
            return false;
        }
    }

    public boolean resume() {
        // Only PAUSED resumes. The state and notifications change even if start throws.
        if (getState() == PlayerState.PAUSED) {
            try {
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }

            setState(PlayerState.PLAYING);
            notifyResumed();

            return true;
        } else {
            return false;
        }
    }

    private void notifyStarted() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onStarted();
        }
    }

    private void notifyPrepared() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPrepare();
        }
    }

    private void notifyFinished() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onFinished();
        }
    }

    private void notifyPaused() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPaused();
        }
    }

    private void notifyResumed() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onResumed();
        }
    }

    private void notifyStopped() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onStopped();
        }
    }

    private void notifyBuffering(int percent) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onBuffering(percent);
        }
    }

    private void notifyError(int errorCode) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onErrorOccured(errorCode);
        }
    }

    private void notifyOpening() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onOpening();
        }
    }

    public boolean getMediaPlayState() {
        try {
            return player.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    public void releasePlayer() {
        // player stays null until a stop or a raw or asset load creates a new one; seekToProgress
        // and the fade methods check for that.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public interface PlayerListener {

        void onStarted();

        void onPrepare();

        void onOpening();

        void onFinished();

        void onPaused();

        void onResumed();

        void onStopped();

        void onBuffering(int percent);

        void onErrorOccured(int errorCode);
    }

    @Override
    public int getMillDuration() {
        // The Player interface methods delegate to the millisecond getters and to stop.
        return getDuration();
    }

    @Override
    public int getMillCurrentTime() {
        return getCurrentTime();
    }

    @Override
    public void stopPlay() {
        stop();
    }

    @Override
    public PlayType getPlayType() {

        return Player.PlayType.System_Player;
    }

    public enum PlayerState {
        UNINIT, READY, PREPARE, OPENING, PLAYING, PAUSED
    }

    public void fadeIn(int duration){
    	// Acts on the current player only; stop releases that player, which ends its fade.
    	if(player!=null)
    	    player.fadeIn(duration);
    }
    
    public void fadeOut(int duration){
    	if(player!=null)
    	    player.fadeOut(duration);
    }
    
    public boolean isFadeOut(){
        return player != null?player.isFadeOut():false;
    }
    
    public boolean isFadeIn(){
        return player != null?player.isFadeIn():false;
    }
}
