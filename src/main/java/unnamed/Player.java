/*
 * Common playback contract: stop, millisecond position and duration, backend kind.
 */
package unnamed;

public interface Player
{
    enum PlayType{
        JMP123_Player,
        System_Player,
    }

    //根据格式自动变化
    void stopPlay();
    int getMillCurrentTime();
    int getMillDuration();
    PlayType getPlayType();

}
