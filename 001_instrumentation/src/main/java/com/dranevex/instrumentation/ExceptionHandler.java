package com.dranevex.instrumentation;

import java.util.Properties;

/**
 * Convenience class using the RuntimeIntelligence class for common reporting conditions.
 *
 * @see RuntimeIntelligence
 */
public final class ExceptionHandler
{
	private static final AgentContext reporter = AgentProvider.getInstance();

	/**
	 * Passes the specified exception to RuntimeIntelligence "report" method with report type 2.
	 * Convenience method, reporting asynchronously.
	 *
	 * @param t Throwable to report.
	 * @see RuntimeIntelligence#report(Throwable,int,String,String,BinaryInfo,KeyValuePair,Properties)
	 */
	public static void showDialog(Throwable t)
	{
		report(null,t,2,null,reporter.getCaller(1),null);
	}

	/**
	 * Passes the specified exception to RuntimeIntelligence "report" method.
	 * Convenience method, reporting asynchronously.
	 *
	 * @param t          Throwable to report.
	 * @param reportType Report type; with type 2 the application exits after reporting an Error.
	 * @param contextObject   The instance in which this api is used;  a reference to the context matters  (good for debugging).
	 *                  For static usage, it's fine to pass the parent class, or just null as the source object.
	 * @see RuntimeIntelligence#report(Throwable,int,String,String,BinaryInfo,KeyValuePair,Properties)
	 */
	public static void showDialog(Throwable t,int reportType,Object contextObject)
	{
		report(contextObject,t,reportType,null,reporter.getCaller(1),null);
	}

	/**
	 * Passes the specified exception to RuntimeIntelligence "report" method,
	 * including a collection of additional properties to be reported.
	 * Convenience method, reporting asynchronously.
	 *
	 * @param t          Throwable to report.
	 * @param reportType Report type; with type 2 the application exits after reporting an Error.
	 * @param contextObject   The instance in which this api is used;  a reference to the context matters  (good for debugging).
	 *                  For static usage, it's fine to pass the parent class, or just null as the source object.
	 * @param properties A collection of additional (custom) properties reported with the exception.
	 * @see RuntimeIntelligence#report(Throwable,int,String,String,BinaryInfo,KeyValuePair,Properties)
	 */
	public static void showDialog(Throwable t,int reportType,Object contextObject,Properties properties)
	{
		report(contextObject,t,reportType,null,reporter.getCaller(1),properties);
	}

	/**
	 * Passes the specified exception to RuntimeIntelligence "report" method,
	 * associating the specified binary with the report and also including a collection of additional
	 * properties to be reported.
	 * Convenience method, reporting asynchronously.
	 *
	 * @param t					Throwable to report.
	 * @param reportType		Report type; with type 2 the application exits after reporting an Error.
	 * @param contextObject	The instance in which this api is used;  a reference to the context matters  (good for debugging).
	 *                  			For static usage, it's fine to pass the parent class, or just null as the source object.
	 * @param binaryInfo  	The binary with which to associate this report,
	 *								or null to use the default binary.
	 * @param properties		A collection of additional (custom) properties reported with the exception.
	 * @see RuntimeIntelligence#report(Throwable,int,String,String,BinaryInfo,KeyValuePair,Properties)
	 */
	public static void showDialog(Throwable t,int reportType,Object contextObject,BinaryInfo binaryInfo,Properties properties)
	{
		report(contextObject,t,reportType,binaryInfo,reporter.getCaller(1),properties);
	}

	/**
	 * Installs a dialog uncaught exception handler on the current thread.
	 *
	 * @param contextObject   The instance in which this api is used;  a reference to the context matters  (good for debugging).
	 *                  For static usage, it's fine to pass the parent class, or just null as the source object.
	 */
	public static void addThreadUncaughtExceptionDialog(Object contextObject)
	{
		new ThreadUncaughtDialogHandler(false,contextObject,null,reporter.getCaller(1));
	}

	/**
	 * Installs a dialog uncaught exception handler on the current thread.
	 *
	 * @param contextObject   The instance in which this api is used;  a reference to the context matters  (good for debugging).
	 *                  For static usage, it's fine to pass the parent class, or just null as the source object.
	 * @param binaryInfo		The binary with which to associate reports related to this handler,
	 *                  	or null to use the default binary.
	 * @see BinaryInfo
	 */
	public static void addThreadUncaughtExceptionDialog(Object contextObject,BinaryInfo binaryInfo)
	{
		new ThreadUncaughtDialogHandler(false,contextObject,binaryInfo,reporter.getCaller(1));
	}

	/**
	 * Installs a silent uncaught exception handler on the current thread. When the user opted in,
	 * uncaught exceptions are passed to RuntimeIntelligence "report" method.
	 */
	public static void addThreadUncaughtExceptionHandler()
	{
		new ThreadUncaughtHandler(false,null,reporter.getCaller(1));
	}

	/**
	 * Installs a silent uncaught exception handler on the current thread. When the user opted in,
	 * uncaught exceptions are reported using RuntimeIntelligence's "report" method.
	 *
	 * @param binaryInfo  	The binary with which to associate reports related to this handler,
	 *                        or null to use the default binary.
	 * @see BinaryInfo
	 */
	public static void addThreadUncaughtExceptionHandler(BinaryInfo binaryInfo)
	{
		new ThreadUncaughtHandler(false,binaryInfo,reporter.getCaller(1));
	}

	/**
	 * Installs a dialog uncaught exception handler as the Thread's default handler.
	 *
	 * @param contextObject   The instance in which this api is used;  a reference to the context matters  (good for debugging).
	 *                  For static usage, it's fine to pass the parent class, or just null as the source object.
	 */
	public static void addDefaultUncaughtExceptionDialog(Object contextObject)
	{
		new ThreadUncaughtDialogHandler(true,contextObject,null,reporter.getCaller(1));
	}

	/**
	 * Installs a dialog uncaught exception handler as the Thread's default handler.
	 *
	 * @param contextObject   The instance in which this api is used;  a reference to the context matters  (good for debugging).
	 *                  For static usage, it's fine to pass the parent class, or just null as the source object.
	 * @param binaryInfo  	The binary with which to associate reports related to this handler,
	 *                        or null to use the default binary.
	 * @see BinaryInfo
	 */
	public static void addDefaultUncaughtExceptionDialog(Object contextObject,BinaryInfo binaryInfo)
	{
		new ThreadUncaughtDialogHandler(true,contextObject,binaryInfo,reporter.getCaller(1));
	}

	/**
	 * Installs a silent uncaught exception handler as the Thread's default handler. When the user opted in,
	 * uncaught exceptions are reported using RuntimeIntelligence's "report" method.
	 */
	public static void addDefaultUncaughtExceptionHandler()
	{
		new ThreadUncaughtHandler(true,null,reporter.getCaller(1));
	}

	/**
	 * Installs a silent uncaught exception handler as the Thread's default handler. When the user opted in,
	 * uncaught exceptions are reported using RuntimeIntelligence's "report" method.
	 *
	 * @param binaryInfo  	The binary with which to associate reports related to this handler,
	 *                        or null to use the default binary.
	 * @see BinaryInfo
	 */
	public static void addDefaultUncaughtExceptionHandler(BinaryInfo binaryInfo)
	{
		new ThreadUncaughtHandler(true,binaryInfo,reporter.getCaller(1));
	}

	private static void report(Object contextObject,final Throwable t,final int reportType,final BinaryInfo binaryInfo,final KeyValuePair location,final Properties properties)
	{
		final MutableEntry context = new MutableEntry(RuntimeIntelligence.getApplicationName(),RuntimeIntelligence.getCompanyName());

		if (reporter.handleFailure(contextObject,t,context))
		{
			if (context.selected)
			{
				// Report on a separate thread
				Thread thread = new Thread()
				{
					public void run()
					{
						Thread.currentThread().setPriority(Thread.NORM_PRIORITY+1);
						Thread.currentThread().setName(Uuid.unscramble("")+hashCode());

						RuntimeIntelligence.report(t,reportType,context.title,context.comment,binaryInfo,location,properties);

						if (reportType == 2)
						{
							exitOnError(t);
						}
					}
				};

				thread.start();
			}
		}
	}

	private static void exitOnError(Throwable t)
	{
		if (t instanceof Error && !(t instanceof ThreadDeath))
		{
			System.exit(-1);
		}
	}

	private static class ThreadUncaughtHandler extends AbstractUncaughtHandler
	{
		ThreadUncaughtHandler(boolean isDefault,BinaryInfo binaryInfo,KeyValuePair sourceLocation)
		{
			super(isDefault,binaryInfo,sourceLocation);
		}

		public void uncaughtException(Thread t,Throwable e)
		{
			// Thread termination and interruption are only forwarded
			if (e instanceof ThreadDeath || e instanceof InterruptedException)
			{
				forwardToPrevious(t,e);
				return;
			}

			synchronized (this)
			{
				if (this.handling)
				{
					// Avoid recursive reporting
					RuntimeIntelligence.report(e,2,null,null,super.info,super.location,null);
					forwardToPrevious(t,e);
					return;
				}

				this.handling = true;
			}

			try
			{
				if (RuntimeIntelligence.isOptIn())
				{
					RuntimeIntelligence.report(e,2,null,null,super.info,super.location,null);
					exitOnError(e);
				}
				else
				{
					forwardToPrevious(t,e);
				}
			}
			catch (ThreadDeath th)
			{
				throw th;
			}
			catch (Throwable th)
			{
				// Ignore any error while handling
			}
			finally
			{
				synchronized (this)
				{
					this.handling = false;
				}
			}
		}
	}

	private static class ThreadUncaughtDialogHandler extends AbstractUncaughtHandler
	{
		private final Object target;

		ThreadUncaughtDialogHandler(boolean isDefault,Object target,BinaryInfo binaryInfo,KeyValuePair sourceLocation)
		{
			super(isDefault,binaryInfo,sourceLocation);

			this.target = target;
		}

		public void uncaughtException(Thread t,Throwable e)
		{
			// Thread termination and interruption are only forwarded
			if (e instanceof ThreadDeath || e instanceof InterruptedException)
			{
				forwardToPrevious(t,e);
				return;
			}

			synchronized (this)
			{
				if (this.handling)
				{
					// Avoid recursive reporting
					RuntimeIntelligence.report(e,2,null,null,super.info,super.location,null);
					forwardToPrevious(t,e);
					return;
				}

				this.handling = true;
			}

			try
			{
				MutableEntry context = new MutableEntry(RuntimeIntelligence.getApplicationName(),RuntimeIntelligence.getCompanyName());

				if (reporter.handleFailure(this.target,e,context))
				{
					if (context.selected)
					{
						RuntimeIntelligence.report(e,2,context.title,context.comment,super.info,super.location,null);
					}
					else
					{
						forwardToPrevious(t,e);
					}

					exitOnError(e);
				}
				else if (RuntimeIntelligence.isOptIn())
				{
					RuntimeIntelligence.report(e,2,null,null,super.info,super.location,null);
				}
				else
				{
					forwardToPrevious(t,e);
				}
			}
			catch (ThreadDeath th)
			{
				throw th;
			}
			catch (Throwable th)
			{
				// Ignore any error while handling
			}
			finally
			{
				synchronized (this)
				{
					this.handling = false;
				}
			}
		}
	}

	private static abstract class AbstractUncaughtHandler implements Thread.UncaughtExceptionHandler
	{
		protected final BinaryInfo info;
		protected final KeyValuePair location;
		private final Thread.UncaughtExceptionHandler previousHandler;
		protected boolean handling;

		protected AbstractUncaughtHandler(boolean isDefault,BinaryInfo binaryInfo,KeyValuePair sourceLocation)
		{
			this.info = binaryInfo;
			this.location = sourceLocation;

			if (isDefault)
			{
				this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
				Thread.setDefaultUncaughtExceptionHandler(this);
			}
			else
			{
				Thread t = Thread.currentThread();
				this.previousHandler = t.getUncaughtExceptionHandler();
				t.setUncaughtExceptionHandler(this);
			}
		}

		protected void forwardToPrevious(Thread t,Throwable e)
		{
			try
			{
				if (this.previousHandler != null && !(this.previousHandler instanceof AbstractUncaughtHandler))
				{
					this.previousHandler.uncaughtException(t,e);
				}
				else
				{
					// No usable previous handler: print the stack trace
					e.printStackTrace(System.err);
				}
			}
			catch (ThreadDeath th)
			{
				throw th;
			}
			catch (Throwable th)
			{
				// Ignore any error while handling
			}
		}
	}
}
