package game.match;

/**
 * Counts whole seconds on its own thread while counting is set. It stops itself once seconds
 * passes 20, that is at 21.
 */
public final class IdleTimer implements Runnable {
	private volatile boolean counting;
	private boolean running;
	
	public volatile int seconds;
	
	private Thread thread;

	public IdleTimer() {
		this.counting = false;
		this.running = true;
		this.seconds = 0;

		this.thread = new Thread(this);
		this.thread.start(); // 启动线程
	}

	public final void run() {
		while (this.running) {
			try {
				Thread.sleep(30L);
			} catch (Exception e) {
			}

			while (this.counting) {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
				}

				// Checked again after the sleep so that stopping mid-second adds nothing; under the
				// lock startCounting takes, so its reset to zero is not overwritten.
				synchronized (this) {
					if (this.counting) {
						this.seconds += 1;
					}
				}

				if (this.seconds > 20) {
					// 暂停计时
					stopCounting();
				}
			}
		}
	}
	
	public final synchronized void startCounting() {
		this.seconds = 0; // 重置计时器
		this.counting = true; // 开始计时
	}
	
	public final void stopCounting() {
		this.counting = false; // 停止计时
	}
}
