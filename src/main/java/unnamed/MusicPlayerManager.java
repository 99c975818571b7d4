/*
 * Plays one song at a time through a DiskCachePlayer and reports its state to listeners. play
 * builds a fresh player via createPlayer, whose callbacks move the current song through WAITING,
 * PLAYING and PAUSE, while the previous player is paused and released on a background thread.
 * updatePlayStatus stores the status on the song, notifies listeners and, on PAUSE, forgets the
 * song, so progress and status calls are ignored until the next play. Player callbacks compare
 * their player with the field to ignore players that were replaced.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.syvobex.express.common.Globel;
import com.syvobex.express.util.DateUtils;
import com.syvobex.express.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class MusicPlayerManager {
    
    private static MusicPlayerManager instance;
    
    private static final String TAG = MusicPlayerManager.class.getSimpleName();
    
    private DiskCachePlayer player;
    
    /**
     * 上次播放的歌曲
     */
    private Song lastSongInfo;
    
    /**
     * The song listener events refer to; while null, notifyBufferProgress, notifyPlayProgress and
     * updatePlayStatus do nothing.
     */
    private Song currentSong;
    
    public void setLastSongInfo(Song lastSongInfo) {
        this.lastSongInfo = lastSongInfo;
    }
    
    public Song getLastSongInfo() {
        return lastSongInfo;
    }
    
    private List<PlayStatusListener> listeners = new ArrayList<PlayStatusListener>();
    
    public static enum PlayStatus {
        
        /**
         * 等待播放
         */
        WAITING,
        
        /**
         * 正在播放
         */
        PLAYING,
        
        /**
         * 停止播放
         */
        PAUSE
    }
    
    private MusicPlayerManager() {
        
    }
    
    public static MusicPlayerManager getInstance() {
        if (instance == null) {
            instance = new MusicPlayerManager();
        }
        
        return instance;
    }
    
    public void addOnPlayStatusChangeListener(PlayStatusListener l) {
        // Adding clears the list first, so only the most recently added listener is notified.
        listeners.clear();
        listeners.add(l);
    }
    
    public void removeOnPlayStatusChangeListener(PlayStatusListener l) {
        listeners.remove(l);
    }
    
    /**
     * 播放歌曲
     */
    public void play(Context context, Song info) {
        String url = info.getPlayUrl();
        // A song without a play url leaves the current player and status untouched.
        if (StringUtil.isNullorEmpty(url)) {
            return ;
        }
        
        createPlayer();
        // This PAUSE still refers to the previous song, so its listeners see it stop and it is
        // cleared before info becomes current.
        updatePlayStatus(PlayStatus.PAUSE);
        
        currentSong = info;
        
        // currentSong is set before this check, so the PAUSE below reaches listeners for the new
        // song and then clears it.
        if (!player.setDataSource(url)) {
        	//如果设置数据源失败，则停止播放
        	updatePlayStatus(PlayStatus.PAUSE);
            return;
        } 
        // 准备
        boolean prepare = player.prepare();
        // A true prepare leaves the song WAITING until onPrepared sets PLAYING or PAUSE; a false
        // one reports PLAYING at once.
        if (prepare) { // 等待resume
            updatePlayStatus(PlayStatus.WAITING);
        } else { // 直接开始播放
            updatePlayStatus(PlayStatus.PLAYING);
        }
    }
    
    private void updatePlayStatus(PlayStatus status) {
        
        Log.d(TAG, "onPlayStatusChange, status = " + status + ", mCurPlaySong = " + (currentSong == null ? "null" : currentSong.toString()));
        if (currentSong != null) {
            currentSong.setPlayStatus(status);
            Log.d(TAG, "onPlayStatusChange, mStatusChangeListeners.size() = " + listeners.size());
            for (PlayStatusListener l : listeners) {
                Log.d(TAG, "onPlayStatusChange, l = " + l);
                l.onPlayStatusChange(status);
            }
            
            // Cleared only after notifying, so listeners can still read the song through
            // getCurPlaySong during the PAUSE callback.
            if (status == PlayStatus.PAUSE) {
                currentSong = null;
            }
        }
    }
    
    private void notifyBufferProgress(int percent) {
        if (currentSong != null) {
            for (PlayStatusListener l : listeners) {
                l.onBufferProgressChange(percent);
            }
        }
    }
    
    private void notifyPlayProgress(String remainingTime, int percent) {
        if (currentSong != null) {
            for (PlayStatusListener l : listeners) {
                l.onPlayProgressChange(remainingTime, percent);
            }
        }
    }
    
    /**
     * 播放状态变更监听器<br/>
     */
    public interface PlayStatusListener {
        
        void onPlayStatusChange(PlayStatus status);
        
        /**
         * 缓冲进度变化
         */
        void onBufferProgressChange(int percent);
        
        /**
         * 播放进度变化
         */
        void onPlayProgressChange(String progress, int percent);
        
        /**
         * 播放出错了
         */
        void onPlayError();
    }
    
    public void pauseMusicPlayer() {
    	pausePlayer();
        // The player is kept but the song is forgotten, so no further progress from it reaches
        // listeners.
        updatePlayStatus(PlayStatus.PAUSE);
    }
    
    public void stopMusicPlayer() {
        releasePlayer();
        updatePlayStatus(PlayStatus.PAUSE);
    }
    
    private void createPlayer() {
    	
    	// Held so the replaced player can be released off this thread once the new one is in the
    	// field.
    	final DiskCachePlayer oldPlayer = player;
    	
        // Uses the application context from Globel rather than play's context argument.
        player = new DiskCachePlayer(Globel.application);
        player.setUseFragmentDownload(false);
        
        // 播放前准备工作完毕，然后开始播放
        player.setOnPreparedListener(new DiskCachePlayer.PreparedListener() {
            
            @Override
            public void onPrepared(DiskCachePlayer mediaPlayer) {
            	
                // A player stopped or replaced meanwhile is not the field any more; it is not
                // started.
                if (mediaPlayer != player) {
                    return;
                }
                if (player.play()) {
                    updatePlayStatus(PlayStatus.PLAYING);
                } else {
                    updatePlayStatus(PlayStatus.PAUSE);
                }
            }
        });
        // 音频段加载进度
        player.setOnBufferingUpdateListener(new DiskCachePlayer.BufferingUpdateListener() {
            
            @Override
            public void onBufferingUpdate(DiskCachePlayer mediaPlayer, int bufferProgress) {
                notifyBufferProgress(bufferProgress);
            }
        });
        
        // 已播放时长监听
        player.setPlayTimeListener(new DiskCachePlayer.PlayTimeListener() {
            
            @Override
            public void onCurrentTime(int currentTime) {
                // Read once: release on another thread may clear the field. Until the duration is
                // known there is no progress to show.
                DiskCachePlayer current = player;
                int duration = current == null ? 0 : current.getDuration();
                if (duration <= 0) {
                    return;
                }
                int remainTime = duration - currentTime;
                // Seconds are truncated, e.g. 90500 ms remaining passes 90.
                String time = DateUtils.getFormatTime(remainTime / 1000);
                // Percent of duration played, e.g. 30000 of 120000 ms gives 25.
                notifyPlayProgress(time, currentTime * 100 / duration);
            }
        });
        
        // 播放完成监听器
        player.setOnCompletionListener(new DiskCachePlayer.CompletionListener() {
            
            @Override
            public void onCompletion(DiskCachePlayer mediaPlayer) {
                // A replaced player finishing must not end the song that replaced it.
                if (mediaPlayer != player) {
                    return;
                }
                // releasePlayer nulls the field, so later time callbacks find no player and stop
                // reporting.
                releasePlayer();
                updatePlayStatus(PlayStatus.PAUSE);
            }
        });

        // 播放错误监听器
        player.setOnErrorListener(new DiskCachePlayer.ErrorListener() {
            
            @Override
            public boolean onError(DiskCachePlayer mediaPlayer, int what, int extra) {
                if (mediaPlayer != player) {
                    return true;
                }
                releasePlayer();
                updatePlayStatus(PlayStatus.PAUSE);
                // Listeners get onPlayError after the PAUSE status, when the song is already
                // cleared.
                for (PlayStatusListener l : listeners) {
                    l.onPlayError();
                }
                return true;
            }
        });
        
        // 在后台线程中释放旧的播放器
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Null on the first call, when no earlier player exists.
				if(null != oldPlayer){
			    	oldPlayer.pause();
			    	oldPlayer.release();
				}
			}
		}).start();
    }
    
    public void resumePlayer() {

    }
    
    /**
     * 暂停播放
     */
    public void pausePlayer() {
    	
        if (player != null) {
            player.pause();
        }
    }
    
    /**
     * 释放播放器player实例
     */
    public void releasePlayer() {

        // A second call finds the field null and does nothing.
        if (player != null) {
        	player.pause();
        	player.release();
            player = null;
        }
    }
    
    public Song getCurPlaySong() {
        
        return currentSong;
    }
    
    /**
     * Pauses and releases the player it was given, then drops its reference.
     */
    public class PlayerReleaseThread extends Thread {
        private DiskCachePlayer player;
        public PlayerReleaseThread(DiskCachePlayer player) {
            this.player = player;
        }
        
        @Override
        public synchronized void run() {
            player.pause();
            player.release();
            player = null;
            super.run();
        }
        
    }
}
