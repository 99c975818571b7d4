package unnamed;

/**
 * Marks the player READY and notifies listeners, without calling onPrepared.
 */
class MusicPlayerImpl$PrepareTask$3 implements Runnable {

    MusicPlayerImpl$PrepareTask$3(MusicPlayerImpl.PrepareTask task)
    {
        super();
        owner = task;
    }

    @Override
    public void run()
    {
        owner.this$0.setPlayState(MusicPlayer.PlayerState.READY);
        owner.this$0.notifyPlayStateChanged();
    }

    final MusicPlayerImpl.PrepareTask owner;
}
