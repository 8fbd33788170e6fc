package com.dranevex.instrumentation;

/**
 * PollingThread provides a dedicated daemon thread that repeatedly polls
 * a single StreamStore with its StreamConsumer instance.
 * @see StreamStore
 */
public class PollingThread extends Thread {
	/** Prefix string used for thread names. */
	private static final String threadNamePrefix =
		Uuid.unscramble( "SI0McdkogmOoaeykciS" );
	
	/** Singleton instance of the agent context. */
	private final AgentContext factory = AgentProvider.getInstance();
	/** Provides output for logging. */
	private final LogSink logger = factory.getLogger();
	/** Store polled by this thread. */
	private final StreamStore source;
	/** Consumer passed to the store on each poll. */
	final StreamStore.StreamConsumer callback;
	
	/** True while the thread should keep polling. */
	protected boolean running;
	
	/** Step in milliseconds by which the delay grows or shrinks. */
	private int delayStep = 500;
	/** Minimum milliseconds to wait between polls. */
	private int minDelay = 2000;
	/** Maximum milliseconds to wait between polls. */
	private int maxDelay = 300000;
	/** Number of milliseconds to wait before the next poll. */
	private int currentDelay = 30000;
	
	/**
	 * Constructs a PollingThread with the given source name and callback.
	 * @param sourceType name used to look up the store.
	 * @param dataReceiver consumer passed to the store on each poll.
	 */
	public PollingThread(String sourceType, StreamStore.StreamConsumer dataReceiver) {
		this.source = factory.findSource( sourceType );
		this.callback = dataReceiver;
		setName( threadNamePrefix + hashCode() );
		setPriority( Thread.MIN_PRIORITY + 1 );
		setDaemon( true );
	}
	
	/**
	 * Stops the thread, waking it if it is waiting.
	 */
	public synchronized void stopRunning() {
		running = false;
		notify();
	}
	
	/**
	 * Sets the step by which the delay is increased or decreased.
	 * @param millisec step in milliseconds, at least 1
	 */
	public void setDelayStep(int millisec) {
		delayStep = Math.max(1, millisec);
	}
	
	/**
	 * Sets the minimum interval in milliseconds to wait between polls.
	 * @param millisec minimum time in milliseconds between polls
	 */
	public void setMinDelay(int millisec) {
		minDelay = Math.max(100, Math.min(millisec, maxDelay));
	}
	
	/**
	 * Sets the maximum interval to wait between polls.
	 * @param millisec maximum time in milliseconds to wait between polls.	
	 */
	public void setMaxDelay(int millisec) {
		maxDelay = Math.max(Math.max(1, millisec), minDelay);
	}
	
	/**
	 * Enables running and starts the thread if a store was found.
	 */
	@Override
	public synchronized void start() {
		if (source != null) {
			running = true;
			super.start();
		}
	}
	
	/**
	 * Repeatedly polls the store until stopped,
	 * pausing between polls.
	 */
	@Override
	public void run() {
		while (true) {
			synchronized (this) {
				if (!running) {
					return;
				}
			}
			adjustDelay( source.consume( callback ) );
		}
	}
	
	/**
	 * Adjusts the delay between polls based on the result
	 * of the last poll, then waits.
	 * @param result the value returned by the store.
	 */
	protected void adjustDelay(int result) {
		switch (result) {
		// negative results: back off up to the maximum delay
		case -2:
		case -1:
			currentDelay = Math.min( currentDelay + delayStep, maxDelay );
			pause( currentDelay );
			break;
		// shorten the delay towards the minimum
		case 1:
			currentDelay = Math.max( minDelay, currentDelay - delayStep );
			pause( minDelay );
			break;
		default:
			pause( currentDelay );
			break;
		}
	}
	
	/**
	 * Waits for the given amount of time or until the thread is stopped.
	 */
	private synchronized void pause(
		int milliseconds ) {
		if (running) {
			try {
				wait( milliseconds );
			} catch (InterruptedException ie) {
				logger.fine( ie.toString() );
			}
		}
	}
}
