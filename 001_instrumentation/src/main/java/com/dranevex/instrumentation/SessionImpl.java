package com.dranevex.instrumentation;

import java.util.Vector;

/**
 * SessionImpl queues the report sections of one session under flow control.
 * <p>A flush wraps the queued sections in one envelope and hands it to the
 * agent's log; no transport is part of this library, so nothing is sent.
 */
final class SessionImpl implements ReportHandler {

	private final ConnectionConfig config;
	private final FlowController flowController;
	private final LogSink logger = AgentProvider.getInstance().getLogger();
	private final Vector queue = new Vector();
	private ClassElement listener;
	private boolean active = true;
	private boolean debug;

	SessionImpl(ConnectionConfig connectionConfig, ProxySettings proxySettings, FlowController flow,
			ConfigSource configSource) {
		this.config = connectionConfig;
		this.flowController = flow == null ? new ConfigurableFlowController() : flow;
	}

	public synchronized void setActive(boolean isActive) {
		active = isActive;
	}

	public void setDebug(boolean debugging) {
		debug = debugging;
	}

	public Uuid getConfig() {
		return config.config;
	}

	public synchronized void setListener(ClassElement element) {
		listener = element;
	}

	public synchronized void attachTo(AbstractParamSection section) {
		if (!active) {
			return;
		}
		queue.addElement(section);
		int drop = Math.min(flowController.messagesToDrop(queue.size()), queue.size());
		for (int i = 0; i < drop; i++) {
			queue.removeElementAt(0);
		}
	}

	public void flush() {
		String sections;
		String start = "";
		synchronized (this) {
			if (queue.isEmpty() && listener == null) {
				return;
			}
			sections = JoinedSection.joinSections(queue);
			queue.removeAllElements();
			if (listener != null) {
				start = listener.toString();
				listener = null;
			}
		}
		String envelope = new JoinedSection(config.config, start, "", "", sections).toString();
		if (debug) {
			logger.info(envelope);
		} else {
			logger.fine(envelope);
		}
	}

	public void close() {
		flush();
		setActive(false);
	}
}
