package unnamed;

/**
 * Posted when preparation fails: resets to UNINIT, notifies listeners, then reports error codes -1
 * and -1.
 */
class MusicPlayerImpl$PrepareTask$1 implements Runnable {

    MusicPlayerImpl$PrepareTask$1(MusicPlayerImpl.PrepareTask task)
    {
        super();
        owner = task;
    }

    @Override
    public void run()
    {
        owner.this$0.setPlayState(MusicPlayer.PlayerState.UNINIT);
        owner.this$0.notifyPlayStateChanged();
        MusicPlayerImpl.access$4400(owner.this$0, -1, -1);
    }

    final MusicPlayerImpl.PrepareTask owner;
}
