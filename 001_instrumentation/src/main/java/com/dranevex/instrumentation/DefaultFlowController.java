package com.dranevex.instrumentation;

/**
 * Returns a constant execution report automatic send interval.
 */
public class DefaultFlowController implements FlowController
{
	private final int interval;

	/**
	 * Constructor.
	 *
	 * @param interval Messages auto-send interval, in milliseconds.
	 */
	public DefaultFlowController(int interval)
	{
		if (interval <= 0)
		{
			throw new IllegalArgumentException();
		}

		this.interval = interval;
	}

	/**
	 * Control the message effective send rate and possibly drop messages.
	 *
	 * @param queueSize Outgoing messages pending size.
	 * @param timeStamp Control request timestamp as a number of milliseconds
	 *                  since January 1, 1970, 00:00:00.000
	 * @return Max allowed delay between message sendings, in ms.
	 */
	public int control(int queueSize,long timeStamp)
	{
		return this.interval;
	}

	/**
	 * Suggest dropping messages.
	 *
	 * @param queueSize Current size of the queue.
	 * @return Suggested number of messages to drop.
	 */
	public int messagesToDrop(int queueSize)
	{
		return 0;
	}
}
