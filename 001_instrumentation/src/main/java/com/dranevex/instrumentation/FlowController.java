package com.dranevex.instrumentation;

/**
 * Provides a flow control interface for the agent to adjust dynamically message sending rate and
 * potentially drop messages.
 */
public interface FlowController
{
	/**
	 * Control the message effective send rate and possibly drop messages.
	 *
	 * @param queueSize Outgoing messages pending size.
	 * @param timeStamp Control request timestamp as a number of milliseconds
	 *                  since January 1, 1970, 00:00:00.000 GMT.
	 * @return Max allowed delay between message sendings, in ms.
	 */
	int control(int queueSize,long timeStamp);

	/**
	 * Suggest dropping messages.
	 *
	 * @param queueSize Current size of the queue.
	 * @return Suggested number of messages to drop.
	 */
	int messagesToDrop(int queueSize);
}
