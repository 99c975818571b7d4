package unnamed;

/**
 * Posted after successful preparation; the state is set to READY and notified before onPrepared
 * runs.
 */
class MusicPlayerImpl$PrepareTask$2 implements Runnable {

    MusicPlayerImpl$PrepareTask$2(MusicPlayerImpl.PrepareTask task)
    {
        super();
        owner = task;
    }

    @Override
    public void run()
    {
        owner.this$0.setPlayState(MusicPlayer.PlayerState.READY);
        owner.this$0.notifyPlayStateChanged();
        owner.this$0.onPrepared();
    }

    final MusicPlayerImpl.PrepareTask owner;
}
