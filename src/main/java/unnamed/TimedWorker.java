package unnamed;

public abstract class TimedWorker implements Runnable {

	public int period;
	public boolean signaled = false;
	public long timestamp = 0L;

	public TimedWorker(int period)
	{
		this.period = period;
	}

	public abstract void run();

	public final void signal() {
		// Set before notifying so a woken waiter sees the signal.
		this.signaled = true;
		this.notifyWaiters();
	}

	public final synchronized void notifyWaiters() {
		this.notify();
	}

	// Waits until notified, or at most timeout milliseconds when timeout is positive; a signal
	// given before the wait ends it at once.
	public final synchronized void waitFor(int timeout) {
		try {
			if(this.signaled) {
				return;
			}
			if(timeout <= 0) {
				this.wait();
			} else {
				this.wait(timeout);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

	}

}
