package com.dranevex.instrumentation;

import java.util.logging.Logger;

/* package */ final class LoggingAdapter extends Logger implements LogSink {
	LoggingAdapter( String loggerName ) {
		super( loggerName, null );
	}
	
	@Override
	public void fine( String text ) { super.fine( text ); }
	
	@Override
	public void info( String text ) { super.info( text ); }

	@Override
	public void severe( String text ) { super.severe( text ); }

	@Override
	public void warning( String text ) { super.warning( text ); }
}
