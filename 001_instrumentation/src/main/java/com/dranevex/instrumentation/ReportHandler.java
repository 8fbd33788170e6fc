package com.dranevex.instrumentation;

/**
 * ReportHandler provides an interface for handling report sections.
 */
public interface ReportHandler {
	/**
	 * Sets a flag indicating whether the handler is active.
	 * @param isActive true to make the handler active.
	 */
	void setActive( boolean isActive );
	
	/**
	 * Sets a flag indicating whether debug mode is enabled.
	 * @param debugging true to enable debug mode.
	 */
	void setDebug( boolean debugging );
	
	/**
	 * Retrieves the configuration of this handler.
	 * @return configuration in effect for this handler.
	 */
	Uuid getConfig();
	
	/**
	 * Sets a ClassElement to be notified.
	 * @param element receiver of notifications. 
	 */
	void setListener( ClassElement element );
	
	/**
	 * Performs pending work.
	 */
	void flush();
	
	/**
	 * Closes the handler.
	 */
	void close();
	
	/**
	 * Attaches the handler to the given section.
	 * @param defaultReceiver section to attach to.
	 */
	void attachTo( AbstractParamSection defaultReceiver );
}
