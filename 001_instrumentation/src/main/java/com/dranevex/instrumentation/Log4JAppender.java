/*
 * Bridges Log4J logging events into RuntimeIntelligence reporting. Log4J first sets the bean-style
 * properties from its configuration, then calls activateOptions. That call builds the binary
 * descriptor and the two pattern formatters. Only when no application is started yet, it also
 * resets RuntimeIntelligence, applies the settings, installs a shutdown hook that calls close, and
 * starts the application. Each append then turns an event into a message report, an exception
 * report, or both, with properties parsed from the properties layout, and close stops the
 * application.
 */
package com.dranevex.instrumentation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * Log4J appender reporting log events through RuntimeIntelligence.
 */
public class Log4JAppender extends AppenderSkeleton
{
	private String applicationId;
	private String applicationInstance;
	private String applicationName;
	private String applicationType;
	private String applicationVersion;
	private String companyId;
	private String companyName;
	private boolean fullDataMode;
	private boolean sendDisabled;
	/**
	 * Defaults to true, and activateOptions always forwards it, so SSL stays on unless configured
	 * off.
	 */
	private boolean useSsl = true;
	/**
	 * -1 marks the interval as not configured: activateOptions forwards only values of zero or
	 * more, so any negative value leaves the RuntimeIntelligence interval untouched.
	 */
	private int sendInterval = -1;
	private String endpoint;
	private boolean supportOfflineMode;
	private String binaryId;
	private String binaryName;
	private String binaryVersion;
	private BinaryInfo binaryInfo;
	private String flowControllerName;
	/**
	 * Both layouts start with a preset pattern; their setters replace it with a trimmed value or
	 * null, and a null or empty pattern leaves the matching formatter null, which turns that
	 * output off in append.
	 */
	private String nameLayout = Uuid.unscramble("");
	private String propertiesLayout = Uuid.unscramble("");
	private EnhancedPatternLayout nameLayoutFormatter;
	private EnhancedPatternLayout propertiesLayoutFormatter;
	private boolean systemProfile;

	/**
	 * Log4J need not assign a layout here; events are formatted only through the two pattern
	 * formatters built in activateOptions.
	 */
	public boolean requiresLayout()
	{
		return false;
	}

	public synchronized void activateOptions()
	{
		// Built before the startup block so that startApplication, systemProfile, append and close
		// all share the same descriptor.
		initBinaryInfo();

		if (!isBlank(this.nameLayout))
		{
			try
			{
				this.nameLayoutFormatter = new EnhancedPatternLayout(this.nameLayout);
			}
			catch (Exception e)
			{
				// A malformed pattern goes to the Log4J error handler and leaves that formatter
				// null, so activation continues.
				super.errorHandler.error(Uuid.unscramble(""),e,0);
			}
		}

		if (!isBlank(this.propertiesLayout))
		{
			try
			{
				this.propertiesLayoutFormatter = new EnhancedPatternLayout(this.propertiesLayout);
			}
			catch (Exception e)
			{
				super.errorHandler.error(Uuid.unscramble(""),e,0);
			}
		}

		// RuntimeIntelligence state is shared through static calls, so the configuration is
		// applied only by the first appender to activate; if the application is already started,
		// this appender only builds its formatters and binary info and its other settings are
		// ignored.
		if (!RuntimeIntelligence.isApplicationStarted())
		{
			// Make sure library is in virgin state
			RuntimeIntelligence.reset();

			// Blank values are skipped so RuntimeIntelligence keeps its own values; the setters
			// have already turned whitespace-only input into null.
			if (!isBlank(this.applicationId))
			{
				RuntimeIntelligence.setApplicationId(this.applicationId);
			}

			if (!isBlank(this.applicationInstance))
			{
				RuntimeIntelligence.setApplicationInstance(this.applicationInstance);
			}

			if (!isBlank(this.applicationName))
			{
				RuntimeIntelligence.setApplicationName(this.applicationName);
			}

			if (!isBlank(this.applicationType))
			{
				RuntimeIntelligence.setApplicationType(this.applicationType);
			}

			if (!isBlank(this.applicationVersion))
			{
				RuntimeIntelligence.setApplicationVersion(this.applicationVersion);
			}

			if (!isBlank(this.companyId))
			{
				RuntimeIntelligence.setCompanyId(this.companyId);
			}

			if (!isBlank(this.companyName))
			{
				RuntimeIntelligence.setCompanyName(this.companyName);
			}

			// Booleans are forwarded unconditionally, so an unset flag sends false.
			RuntimeIntelligence.setFullDataMode(this.fullDataMode);
			RuntimeIntelligence.setSendDisabled(this.sendDisabled);

			if (this.sendInterval >= 0)
			{
				RuntimeIntelligence.setSendInterval(this.sendInterval);
			}

			if (this.endpoint != null)
			{
				RuntimeIntelligence.setServiceEndpoint(this.endpoint);
			}

			RuntimeIntelligence.setUseSsl(this.useSsl);
			RuntimeIntelligence.setSupportOfflineMode(this.supportOfflineMode);

			// Initialize inner flow controller
			loadFlowController();

			// A failure to register the hook, such as addShutdownHook throwing
			// IllegalStateException while the JVM is already shutting down, is only reported, and
			// startup still proceeds.
			try
			{
				Thread shutdownHookThread = new Thread(new Runnable()
					{
						public void run()
						{
							close();
						}
					});

				try
				{
					// Raising the priority may be refused by a security manager; the refusal is
					// ignored so the hook is still registered.
					shutdownHookThread.setPriority(Thread.MAX_PRIORITY);
				}
				catch (SecurityException ignored)
				{
				}

				shutdownHookThread.setName(Uuid.unscramble("")+shutdownHookThread.hashCode());

				Runtime.getRuntime().addShutdownHook(shutdownHookThread);
			}
			catch (Throwable t)
			{
				super.errorHandler.error(t.toString());
			}

			// Start reporting
			RuntimeIntelligence.startApplication(null,this.binaryInfo,null);

			// Checked again because startApplication can return without starting; the system
			// profile is sent only after a successful start, and otherwise an error is reported.
			if (RuntimeIntelligence.isApplicationStarted())
			{
				if (this.systemProfile)
				{
					RuntimeIntelligence.systemProfile(this.binaryInfo,null);
				}
			}
			else
			{
				super.errorHandler.error(Uuid.unscramble(""));
			}
		}
	}

	public void append(LoggingEvent event)
	{
		// Locks on the RuntimeIntelligence class and reads its enabled and sending fields under
		// that lock; an event arriving while either is false is dropped, not queued.
		synchronized (RuntimeIntelligence.class)
		{
			if (RuntimeIntelligence.enabled && RuntimeIntelligence.sending)
			{
				ThrowableInformation throwableInfo = event.getThrowableInformation();

				// An event without a throwable is reported only when a name layout exists. For
				// example, a plain info event with no name formatter produces nothing, while an
				// event with both a throwable and a name formatter produces a message report and
				// an exception report that share the same location and properties.
				if (throwableInfo != null || this.nameLayoutFormatter != null)
				{
					Properties properties = formatProperties(event);

					LocationInfo locInfo = event.getLocationInformation();
					KeyValuePair location = null;

					if (locInfo != null)
					{
						location = new KeyValuePair(locInfo.getClassName(),locInfo.getMethodName());
					}

					if (this.nameLayoutFormatter != null)
					{
						// The event formatted by the name layout becomes the message text.
						RuntimeIntelligence.reportMessage(location,this.binaryInfo,this.nameLayoutFormatter.format(event),0,properties);
					}

					if (throwableInfo != null)
					{
						Throwable t = throwableInfo.getThrowable();

						RuntimeIntelligence.report(t,0,null,null,this.binaryInfo,location,properties);
					}
				}
			}
		}
	}

	public void close()
	{
		try
		{
			// Both Log4J and the shutdown hook call close, so stopApplication can run twice; any
			// exception goes to the error handler instead of propagating.
			RuntimeIntelligence.stopApplication(this.binaryInfo,null);
		}
		catch (Exception e)
		{
			super.errorHandler.error(Uuid.unscramble(""),e,0);
		}
	}

	public String getApplicationId()
	{
		return this.applicationId;
	}

	public void setApplicationId(String value)
	{
		this.applicationId = trimToNull(value);
	}

	public String getApplicationInstance()
	{
		return this.applicationInstance;
	}

	public void setApplicationInstance(String value)
	{
		this.applicationInstance = trimToNull(value);
	}

	public String getApplicationName()
	{
		return this.applicationName;
	}

	public void setApplicationName(String value)
	{
		this.applicationName = trimToNull(value);
	}

	public String getApplicationType()
	{
		return this.applicationType;
	}

	public void setApplicationType(String value)
	{
		this.applicationType = trimToNull(value);
	}

	public String getApplicationVersion()
	{
		return this.applicationVersion;
	}

	public void setApplicationVersion(String value)
	{
		this.applicationVersion = trimToNull(value);
	}

	public String getCompanyId()
	{
		return this.companyId;
	}

	public void setCompanyId(String value)
	{
		this.companyId = trimToNull(value);
	}

	public String getCompanyName()
	{
		return this.companyName;
	}

	public void setCompanyName(String value)
	{
		this.companyName = trimToNull(value);
	}

	public boolean isFullDataMode()
	{
		return this.fullDataMode;
	}

	public void setFullDataMode(boolean value)
	{
		this.fullDataMode = value;
	}

	public boolean isSendDisabled()
	{
		return this.sendDisabled;
	}

	public void setSendDisabled(boolean value)
	{
		this.sendDisabled = value;
	}

	public boolean isUseSsl()
	{
		return this.useSsl;
	}

	public void setUseSsl(boolean value)
	{
		this.useSsl = value;
	}

	public int getSendInterval()
	{
		return this.sendInterval;
	}

	public void setSendInterval(int value)
	{
		this.sendInterval = value;
	}

	public String getEndpoint()
	{
		return this.endpoint;
	}

	public void setEndpoint(String value)
	{
		this.endpoint = trimToNull(value);
	}

	public boolean isSupportOfflineMode()
	{
		return this.supportOfflineMode;
	}

	public void setSupportOfflineMode(boolean value)
	{
		this.supportOfflineMode = value;
	}

	public String getBinaryId()
	{
		return this.binaryId;
	}

	public void setBinaryId(String value)
	{
		this.binaryId = trimToNull(value);
	}

	public String getBinaryName()
	{
		return this.binaryName;
	}

	public void setBinaryName(String value)
	{
		this.binaryName = trimToNull(value);
	}

	public String getBinaryVersion()
	{
		return this.binaryVersion;
	}

	public void setBinaryVersion(String value)
	{
		this.binaryVersion = trimToNull(value);
	}

	public String getNameLayout()
	{
		return this.nameLayout;
	}

	public void setNameLayout(String value)
	{
		this.nameLayout = trimToNull(value);
	}

	public String getPropertiesLayout()
	{
		return this.propertiesLayout;
	}

	public void setPropertiesLayout(String value)
	{
		this.propertiesLayout = trimToNull(value);
	}

	public String getFlowController()
	{
		return this.flowControllerName;
	}

	public void setFlowController(String value)
	{
		this.flowControllerName = trimToNull(value);
	}

	public boolean isSystemProfile()
	{
		return this.systemProfile;
	}

	public void setSystemProfile(boolean value)
	{
		this.systemProfile = value;
	}

	private void initBinaryInfo()
	{
		// A descriptor exists only if at least one part is set; the three-argument constructor
		// drops an id that is not a valid UUID and leaves the build time at 0.
		if (isBlank(this.binaryId) && isBlank(this.binaryName) && isBlank(this.binaryVersion))
		{
			this.binaryInfo = null;
		}
		else
		{
			this.binaryInfo = new BinaryInfo(this.binaryId,this.binaryName,this.binaryVersion);
		}
	}

	private Properties formatProperties(LoggingEvent event)
	{
		Properties properties = null;

		if (this.propertiesLayoutFormatter != null)
		{
			try
			{
				properties = new Properties();
				// The layout output is parsed as properties text, with one key=value pair per
				// line. If the charset lookup or the parsing fails, the error is reported and the
				// empty or partly filled object is still returned; the result is null only when
				// there is no formatter.
				properties.load(new ByteArrayInputStream(this.propertiesLayoutFormatter.format(event).getBytes(Uuid.unscramble(""))));
			}
			catch (IOException e)
			{
				super.errorHandler.error(Uuid.unscramble(""),e,0);
			}
		}

		return properties;
	}

	private void loadFlowController()
	{
		if (!isBlank(this.flowControllerName))
		{
			try
			{
				// The class is loaded through this class's own loader, must implement
				// FlowController, and needs an accessible no-argument constructor. A missing
				// class, a wrong type or a failed instantiation is reported, and then no
				// controller is set here.
				RuntimeIntelligence.setFlowController(getClass().getClassLoader().loadClass(this.flowControllerName).asSubclass(FlowController.class).newInstance());
			}
			catch (Exception e)
			{
				super.errorHandler.error(Uuid.unscramble(""),e,0);
			}
		}
	}

	private static boolean isBlank(String value)
	{
		// Unlike trimToNull, whitespace counts as content here, but the setters already trim their
		// input.
		return value == null || value.length() == 0;
	}

	/**
	 * Examples: "  " becomes null and " x " becomes "x", so blank configuration values are stored
	 * as null.
	 */
	private static String trimToNull(String value)
	{
		if (value == null)
		{
			return null;
		}

		String str = value.trim();

		return str.length() == 0 ? null : str;
	}
}
