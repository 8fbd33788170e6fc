package com.dranevex.instrumentation;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

/**
 * RuntimeIntelligence records application and feature usage as report sections.
 * <p>Sections are built on a daemon thread, so a call never waits for the recording
 * and never throws into its caller. They are handed to a report session once the
 * application is started with a service endpoint; until then they wait in memory,
 * under flow control.
 */
public final class RuntimeIntelligence
{
	static boolean enabled = true;
	static boolean sending;

	/** Sections built while no session is started, oldest first. */
	static final Vector pending = new Vector();

	private static final int maxQueuedCalls = 1000;
	private static final int workerIdleTime = 60000;
	private static final LinkedList calls = new LinkedList();
	private static Thread worker;

	private static String applicationId;
	private static String applicationInstance;
	private static String applicationName;
	private static String applicationType;
	private static String applicationVersion;
	private static String companyId;
	private static String companyName;
	private static String serviceEndpoint;
	private static boolean fullDataMode;
	private static boolean sendDisabled;
	private static boolean useSsl = true;
	private static boolean supportOfflineMode;
	private static int sendInterval = -1;
	private static FlowController flowController;
	private static FlowController pendingFlowController = new ConfigurableFlowController();

	private static Uuid config;
	private static ReportHandler session;

	private RuntimeIntelligence()
	{
	}

	public static void featureStart(String name)
	{
		feature(name,FeatureEvent.start,null);
	}

	public static void featureStart(String name,Properties properties)
	{
		feature(name,FeatureEvent.start,properties);
	}

	public static void featureStop(String name)
	{
		feature(name,FeatureEvent.stop,null);
	}

	public static void featureTick(String name)
	{
		feature(name,FeatureEvent.tick,null);
	}

	public static void featureTick(String name,Properties properties)
	{
		feature(name,FeatureEvent.tick,properties);
	}

	private static void feature(final String name,final String event,Properties properties)
	{
		try
		{
			if (enabled && name != null)
			{
				final Hashtable params = copy(properties);

				submit(new Runnable()
					{
						public void run()
						{
							record(new NamedSection(config(),name,new FeatureEvent(event),params));
						}
					});
			}
		}
		catch (Throwable t)
		{
			// a usage record is never worth a failure of the caller
		}
	}

	static void startApplication(Object adapter,BinaryInfo binaryInfo,Properties properties)
	{
		try
		{
			synchronized (RuntimeIntelligence.class)
			{
				if (session != null || serviceEndpoint == null || !enabled)
				{
					return;
				}

				AgentContext context = AgentProvider.getInstance();
				context.setAdapter(adapter);

				FlowController flow = flowController;

				if (flow == null)
				{
					flow = sendInterval > 0 ? (FlowController)new DefaultFlowController(sendInterval) : new ConfigurableFlowController();
				}

				ReportHandler handler = context.createSession(new ConnectionConfig(config(),serviceEndpoint,useSsl),null,flow,null);

				try
				{
					handler.setListener(new ClassElement(handler.getConfig(),copy(properties)));
				}
				catch (RuntimeException e)
				{
					context.getLogger().warning(e.toString());
				}

				sending = !sendDisabled;
				handler.setActive(sending);

				for (int i = 0; i < pending.size(); i++)
				{
					handler.attachTo((AbstractParamSection)pending.elementAt(i));
				}

				pending.removeAllElements();
				session = handler;
			}
		}
		catch (Throwable t)
		{
			sending = false;
		}
	}

	static void stopApplication(BinaryInfo binaryInfo,Properties properties)
	{
		ReportHandler handler;

		synchronized (RuntimeIntelligence.class)
		{
			handler = session;
			session = null;
			sending = false;
		}

		if (handler != null)
		{
			handler.attachTo(new CaptionSection(handler.getConfig(),copy(properties)));
			handler.close();
		}
	}

	static void systemProfile(BinaryInfo binaryInfo,Properties properties)
	{
		final Hashtable params = copy(properties);

		submit(new Runnable()
			{
				public void run()
				{
					record(new ApplicationElement(config(),params));
				}
			});
	}

	static void reportMessage(KeyValuePair location,BinaryInfo binaryInfo,String message,int messageType,Properties properties)
	{
		final Hashtable params = copy(properties);
		final String text = message;

		submit(new Runnable()
			{
				public void run()
				{
					record(new NamedSection(config(),text,null,params));
				}
			});
	}

	static void report(final Throwable t,int reportType,String comment,String contact,BinaryInfo binaryInfo,KeyValuePair location,Properties properties)
	{
		final Hashtable params = copy(properties);

		if (comment != null && comment.length() > 0)
		{
			params.put("comment",comment);
		}

		if (contact != null && contact.length() > 0)
		{
			params.put("contact",contact);
		}

		submit(new Runnable()
			{
				public void run()
				{
					AgentProvider.getInstance().reportError(t,new ExceptionSink()
						{
							public void accept(ExceptionRecord record)
							{
								record(new TitleSection(config(),record,params));
							}
						});
				}
			});
	}

	static synchronized boolean isApplicationStarted()
	{
		return session != null;
	}

	static boolean isOptIn()
	{
		return false;
	}

	static String getApplicationName()
	{
		return applicationName;
	}

	static String getCompanyName()
	{
		return companyName;
	}

	static void reset()
	{
		stopApplication(null,null);

		synchronized (RuntimeIntelligence.class)
		{
			enabled = true;
			applicationId = null;
			applicationInstance = null;
			applicationName = null;
			applicationType = null;
			applicationVersion = null;
			companyId = null;
			companyName = null;
			serviceEndpoint = null;
			fullDataMode = false;
			sendDisabled = false;
			useSsl = true;
			supportOfflineMode = false;
			sendInterval = -1;
			flowController = null;
		}
	}

	static synchronized void setApplicationId(String value)
	{
		applicationId = value;
	}

	static synchronized void setApplicationInstance(String value)
	{
		applicationInstance = value;
	}

	static synchronized void setApplicationName(String value)
	{
		applicationName = value;
	}

	static synchronized void setApplicationType(String value)
	{
		applicationType = value;
	}

	static synchronized void setApplicationVersion(String value)
	{
		applicationVersion = value;
	}

	static synchronized void setCompanyId(String value)
	{
		companyId = value;
	}

	static synchronized void setCompanyName(String value)
	{
		companyName = value;
	}

	static synchronized void setServiceEndpoint(String value)
	{
		serviceEndpoint = value;
	}

	static synchronized void setFullDataMode(boolean value)
	{
		fullDataMode = value;
	}

	static synchronized void setSendDisabled(boolean value)
	{
		sendDisabled = value;
	}

	static synchronized void setSendInterval(int value)
	{
		sendInterval = value;
	}

	static synchronized void setUseSsl(boolean value)
	{
		useSsl = value;
	}

	static synchronized void setSupportOfflineMode(boolean value)
	{
		supportOfflineMode = value;
	}

	static synchronized void setFlowController(FlowController value)
	{
		flowController = value;
	}

	private static synchronized Uuid config()
	{
		if (config == null)
		{
			config = new Uuid();
		}

		return config;
	}

	private static synchronized void record(AbstractParamSection section)
	{
		if (session != null)
		{
			session.attachTo(section);
			return;
		}

		pending.addElement(section);

		int drop = Math.min(pendingFlowController.messagesToDrop(pending.size()),pending.size());

		for (int i = 0; i < drop; i++)
		{
			pending.removeElementAt(0);
		}
	}

	private static Hashtable copy(Properties properties)
	{
		return properties == null ? new Hashtable() : (Hashtable)properties.clone();
	}

	private static void submit(Runnable call)
	{
		synchronized (calls)
		{
			if (calls.size() >= maxQueuedCalls)
			{
				return;
			}

			calls.addLast(call);

			if (worker == null)
			{
				worker = new Thread(new Runnable()
					{
						public void run()
						{
							work();
						}
					},"RI-Recorder");
				worker.setDaemon(true);
				worker.setPriority(Thread.MIN_PRIORITY + 1);
				worker.start();
			}
			else
			{
				calls.notify();
			}
		}
	}

	private static void work()
	{
		while (true)
		{
			Runnable call;

			synchronized (calls)
			{
				if (calls.isEmpty())
				{
					try
					{
						calls.wait(workerIdleTime);
					}
					catch (InterruptedException e)
					{
						// fall through and look again
					}
				}

				if (calls.isEmpty())
				{
					worker = null;
					return;
				}

				call = (Runnable)calls.removeFirst();
			}

			try
			{
				call.run();
			}
			catch (Throwable t)
			{
				// the record is lost, the recorder goes on
			}
		}
	}

	/**
	 * FeatureEvent tells a feature start, stop or tick apart inside its section.
	 */
	private static final class FeatureEvent extends SectionContent
	{
		static final String start = "start";
		static final String stop = "stop";
		static final String tick = "tick";

		private final String event;

		FeatureEvent(String eventType)
		{
			this.event = eventType;
		}

		protected boolean hasContent()
		{
			return true;
		}

		protected void render(StringBuffer buf)
		{
			writeElement(buf,"event");
		}

		protected void writeAttributes(StringBuffer buf)
		{
			appendStringAttr(buf,"type",event);
		}
	}
}
