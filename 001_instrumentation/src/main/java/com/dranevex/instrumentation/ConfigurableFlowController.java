package com.dranevex.instrumentation;

/**
 * Configurable implementation of FlowController. 
 * <p>
 * Delay increases up to <i>maximumInterval</i> in steps of <i>intervalStep</i> when the size 
 * of the queue of messages to be sent is less than or equal to rangeMin. Conversely, the delay decreases 
 * down to 10ms in steps of <i>intervalStep</i> when the size of the queue of messages to be 
 * sent is equal to or greater than rangeMax. The delay is set to 10ms when the size of the queue is 
 * equal to or greater than flushPoint. When the size of the queue is equal to or greater than 
 * dropPoint, dropping the messages beyond rangeMax is suggested.
 */
public final class ConfigurableFlowController implements FlowController
{
	private int rangeMax;
	private int rangeMin;
	private int flushPoint;
	private int dropPoint;
	private int intervalStep;
	private int maximumInterval;
	private int currentInterval;

	/**
	 * Constructor. Default values for queue defined range: 32 - 128;
	 * message dropping: 288; forced effective message sending: 192.
	 */
	public ConfigurableFlowController()
	{
		setRange(32,128);
		setFlushPoint(192);
		setDropPoint(288);
		setMaximumInterval(30*1000);
		setIntervalStep(50);

		currentInterval = 1000/4;  // always start delay at 250ms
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
		int value = currentInterval;

		if (queueSize >= this.flushPoint)
		{
			//
			// Keep sending messages with a 10ms delay whenever the size of the queue reaches the flush point
			//

			value = 10;
		}
		else if (queueSize <= this.rangeMin)
		{
			//
			// Lower effective sending frequency down to the maximum interval whenever the size of the queue decreases under the defined range 
			//

			value = Math.min(this.currentInterval+this.intervalStep,this.maximumInterval);
		}
		else if (queueSize >= this.rangeMax)
		{
			//
			// Increase effective sending frequency up to 10ms whenever the size of the queue grows over the defined range
			//

			value = Math.max(this.currentInterval-this.intervalStep,10);
		}

		this.currentInterval = value;

		return value;
	}

	/**
	 * Suggest dropping messages.
	 *
	 * @param queueSize Current size of the queue.
	 * @return Suggested number of messages to drop.
	 */
	public int messagesToDrop(int queueSize)
	{
		if (queueSize >= this.dropPoint)
		{
			return queueSize-this.rangeMax;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Simple description of the flow controller dynamic behavior.
	 *
	 * @return Controller "status".
	 */
	public String toString()
	{
		return super.toString()+Uuid.unscramble("")+this.currentInterval+Uuid.unscramble("")+
				this.intervalStep+Uuid.unscramble("")+this.maximumInterval+Uuid.unscramble("")+
				this.rangeMin+Uuid.unscramble("")+this.rangeMax+Uuid.unscramble("")+
				this.flushPoint+Uuid.unscramble("")+this.dropPoint+Uuid.unscramble("");
	}

	/**
	 * Sets the maximum interval allowed between sendings, in milliseconds. The minimum
	 * value is 10.
	 *
	 * @param maximumInterval Maximum interval, in milliseconds.
	 */
	public void setMaximumInterval(int maximumInterval)
	{
		this.maximumInterval = Math.max(10,maximumInterval);
	}

	/**
	 * Sets the step used to increase or decrease between sendings delay, in milliseconds. The minimum
	 * value is 50.
	 *
	 * @param intervalStep Interval step, in milliseconds.
	 */
	public void setIntervalStep(int intervalStep)
	{
		this.intervalStep = Math.max(50,intervalStep);
	}

	/**
	 * Sets the range of values to be considered for message sending rate calculation.
	 * The minimum value for the range minimum value is zero, and for the maximum value is 1.
	 *
	 * @param rangeMin Minimum value. Use zero for no min.
	 * @param rangeMax Maximum value.
	 */
	public void setRange(int rangeMin,int rangeMax)
	{
		this.rangeMin = Math.max(rangeMin,0);
		this.rangeMax = Math.max(Math.max(rangeMax,1),this.rangeMin);

		setFlushPoint(this.flushPoint);
		setDropPoint(this.dropPoint);
	}

	/**
	 * Sets the number of messages pending to be sent for which messages are dropped by
	 * this controller. The specified value is possibly increased to guarantee it is greater
	 * than or equal to the maximum range values.
	 *
	 * @param dropPoint Number of messages.
	 */
	public void setDropPoint(int dropPoint)
	{
		this.dropPoint = Math.max(this.rangeMax,dropPoint);
	}

	/**
	 * Sets the number of messages pending to be sent for which messages are sent as fast
	 * as possible by this controller. The specified value is possibly increased to guarantee it is greater
	 * than or equal to the maximum range values.
	 *
	 * @param flushPoint Number of messages.
	 */
	public void setFlushPoint(int flushPoint)
	{
		this.flushPoint = Math.max(this.rangeMax,flushPoint);
	}
}
