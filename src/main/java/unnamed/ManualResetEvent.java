package unnamed;

/**
 * This class represents a thread synchronization event which will make a thread
 * wait in waitOne until set is called. 手动重置信号以重启阻塞的线程
 * 
 */
public class ManualResetEvent {
	private final Object lock = new Object();
	private volatile boolean signaled = false;

	public ManualResetEvent(boolean open) {
		signaled = open;
	}

	/**
	 * This method blocks a thread until a call to this.set() is made.
	 *
	 * @throws InterruptedException
	 *             If an interrupt is sent while the thread is waiting.
	 */
	public void waitOne() throws InterruptedException {
		synchronized (lock) {
			// Loops so a spurious wakeup does not let a thread through before set is called.
			while (!signaled)
				lock.wait();
		}
	}

	/**
	 * This method blocks a thread until a call to this.set() is made.
	 *
	 * @throws InterruptedException
	 *             If an interrupt is sent while the thread is waiting.
	 * @param milliseconds
	 *            The time to wait in milliseconds.
	 * @return If the Manual reset event got signaled.
	 */
	public boolean waitOne(long milliseconds) throws InterruptedException {
		synchronized (lock) {
			if (signaled)
				return true;
			// Returns false on timeout unless set was called meanwhile; a spurious wakeup can also
			// return early with false. A zero timeout only polls, as wait(0) would wait forever.
			if (milliseconds != 0)
				lock.wait(milliseconds);
			return signaled;
		}
	}

	/**
	 * This signals to threads that they are free to pass.
	 */
	public void set() {
		synchronized (lock) {
			signaled = true;
			lock.notifyAll();
		}
	}

	/**
	 * This resets the event.
	 */
	public void reset() {
		// Not under the lock; threads already released stay released, later waiters block again.
		signaled = false;
	}
}
