package com.dranevex.instrumentation;

/** Provides the interface for logging methods. */
public interface LogSink {
	/** Logs a warning message. */
	void warning( String text );
	/** Logs an informational message. */
	void info( String text );
	/** Logs a severe error message. */
	void severe( String text );
	/** Logs a detail message at a low priority level. */
	void fine( String text );
}
