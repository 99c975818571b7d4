/*
 * Adds timed volume fades to the platform media player. fadeIn and fadeOut each cancel the
 * opposite fade, set a starting level on a 0–100 scale, then run a daemon Timer that steps the
 * level by one. adjustVolume maps that level to a player gain through a log curve. The volatile
 * fadingIn and fadingOut flags are shared with the timer threads: clearing one ends its task after
 * at most one more step, which is how the opposite fade and release halt a running fade.
 */
package unnamed;

import android.media.MediaPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class FadeMediaPlayer extends MediaPlayer {

    private volatile boolean fadingIn = false; 
    
    private volatile boolean fadingOut = false; 
    
    /** 最大音量  */
    private static final int MAX_VOLUME = 100; 
    /** 最小音量 */
    private static final int MIN_VOLUME = 0;

    /** 完全音量 */
    private static final float FULL_VOLUME = 1.0f; 
    /** 最低音量 */
    private static final float SILENT_VOLUME = 0.0f;

    private int volume;

    /**
     * fade in
     * @param duration
     */
    public void fadeIn(int duration){

        // Clearing the flag makes a running fade-out task stop at its next tick, so two timers do
        // not fight over the volume.
        cancelFadeOut(); 

        // 调整初始音量
        if (duration > 0) { // Start from silent state
            volume = MIN_VOLUME;
        } else { // undo prior fading out, resume full volume
            volume = MAX_VOLUME;
        }
        // Applies the start level at once: silent when a fade will follow, full volume when
        // duration is zero or negative.
        adjustVolume(0);

        // 如果时间>0
        if (duration > 0) {
            final Timer timer = new Timer(true);
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    adjustVolume(1);
                    if (volume == MAX_VOLUME||!fadingIn) {//if the fading is cancelled, too.
                        timer.cancel();
                        timer.purge();
                        fadingIn = false;
                    }
                }
            };
            
            // Spreads 100 one-step changes over the duration, so 2000 ms gives a 20 ms period.
            // Below 100 ms, integer division gives 0, which is raised to 1 ms so that schedule
            // accepts it.
            int deltaT = duration / MAX_VOLUME; // 每次改变音量的延迟时间
            if (deltaT == 0) {
                deltaT = 1;
            }
            // Set before scheduling, so the first tick does not see false and stop at once.
            fadingIn = true;
            timer.schedule(timerTask, deltaT, deltaT);
        }
    }

    /**
     * fade out
     * @param duration
     */
    public void fadeOut(int duration){

        cancelFadeIn(); 
 
        // 调整初始音量
        if (duration > 0) { // undo prior fading in, resume full volume
            volume = MAX_VOLUME;
        } else {
            // Silent immediately
            volume = MIN_VOLUME;
        }
        adjustVolume(0);

        // 如果时间>0
        if (duration > 0) {
            final Timer timer = new Timer(true);
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    adjustVolume(-1);
                    if (volume == MIN_VOLUME || !fadingOut) {//add the task-cancel flag
                        timer.cancel();
                        timer.purge();
                        fadingOut = false;
                    }
                }
            };

            int deltaT = duration / MAX_VOLUME; // 每次改变音量的延迟时间
            if (deltaT == 0) {
                deltaT = 1;
            }
            fadingOut = true;
            timer.schedule(timerTask, deltaT, deltaT);
        }
    }

    private synchronized void adjustVolume(int deltaV) {
        volume += deltaV;// 计算下次的变音量
        if (volume < MIN_VOLUME) {
            volume = MIN_VOLUME;
        } else if (volume > MAX_VOLUME) {
            volume = MAX_VOLUME;
        }

        // Log curve: level 0 gives 1 - log100/log100 = 0, level 90 gives 1 - log10/log100 = 0.5,
        // and level 99 gives 1. At 100, log(0) is negative infinity, the result is positive
        // infinity, and the clamp brings it to 1.0.
        float volumeF = FULL_VOLUME
                - (float) Math.log(MAX_VOLUME - volume) / (float) Math.log(MAX_VOLUME);
        if (volumeF < SILENT_VOLUME) {
            volumeF = SILENT_VOLUME;
        } else if (volumeF > FULL_VOLUME) {
            volumeF = FULL_VOLUME;
        }

        try {
            setVolume(volumeF, volumeF);
        } catch (Exception e) {
            // 播放器状态不允许设置音量时忽略
        }
    }

    @Override
    public void release() {
        // Stopping both fades before releasing lets their timers end on the next tick.
        cancelFadeIn();
        cancelFadeOut();
        super.release();
    }

    /**
     * 取消淡入
     */
    private synchronized void cancelFadeIn() {
        fadingIn = false;
    }

    /**
     * 取消淡出
     */
    private synchronized void cancelFadeOut() {
        fadingOut = false;
    }

    public boolean isFadeOut() {
        return fadingOut;
    }
    public boolean isFadeIn(){
        return fadingIn;
    }
}
