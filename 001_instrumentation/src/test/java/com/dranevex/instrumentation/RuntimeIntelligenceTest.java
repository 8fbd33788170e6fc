package com.dranevex.instrumentation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RuntimeIntelligenceTest {

	@BeforeEach
	@AfterEach
	void virginState() {
		RuntimeIntelligence.reset();
		RuntimeIntelligence.pending.clear();
	}

	@Test
	void featureCallsOfTheSuiteBecomeReportSections() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("connections", "2");

		RuntimeIntelligence.featureStart("ConnectionsView");
		RuntimeIntelligence.featureTick("ConnectionsView", properties);
		RuntimeIntelligence.featureStop("ConnectionsView");

		awaitPending(3);
		assertFalse(RuntimeIntelligence.isApplicationStarted());
		String start = RuntimeIntelligence.pending.get(0).toString();
		String tick = RuntimeIntelligence.pending.get(1).toString();
		String stop = RuntimeIntelligence.pending.get(2).toString();
		assertTrue(start.contains("\"ConnectionsView\"") && start.contains("type=\"start\""), start);
		assertTrue(tick.contains("type=\"tick\"") && tick.contains("connections") && tick.contains("2"), tick);
		assertTrue(stop.contains("\"ConnectionsView\"") && stop.contains("type=\"stop\""), stop);
	}

	@Test
	void sectionsGoToASessionOnlyOnceAnEndpointIsSetAndStayOnThisMachine() throws Exception {
		Logger log = (Logger) AgentProvider.getInstance().getLogger();
		List<String> delivered = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				delivered.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		log.setLevel(Level.FINE);
		log.addHandler(handler);
		try {
			RuntimeIntelligence.featureTick("SqlExecutor", new Properties());
			awaitPending(1);

			Log4JAppender appender = new Log4JAppender();
			appender.activateOptions();
			assertFalse(RuntimeIntelligence.isApplicationStarted());
			assertEquals(1, RuntimeIntelligence.pending.size());

			appender.setEndpoint("https://localhost:9/");
			appender.activateOptions();
			assertTrue(RuntimeIntelligence.isApplicationStarted());
			assertTrue(RuntimeIntelligence.pending.isEmpty());

			appender.close();
			assertFalse(RuntimeIntelligence.isApplicationStarted());
			assertTrue(delivered.stream().anyMatch(m -> m.contains("\"SqlExecutor\"")), delivered::toString);
		} finally {
			log.removeHandler(handler);
		}
	}

	@Test
	void agentContextIsMadeWhenTheDigestCannotBe() {
		assertArrayEquals("host".getBytes(), AgentProvider.getInstance().hash("host"));
	}

	@Test
	void uuidsOfOneValueAreEqualAndFindEachOther() {
		Uuid uuid = Uuid.generate();
		Uuid same = new Uuid(uuid.toString());
		assertEquals(uuid, same);
		assertTrue(new HashSet<>(List.of(uuid)).contains(same));
		assertFalse(uuid.equals(uuid.toString()));
	}

	private static void awaitPending(int count) throws InterruptedException {
		for (int i = 0; i < 200 && RuntimeIntelligence.pending.size() < count; i++) {
			Thread.sleep(50);
		}
		assertEquals(count, RuntimeIntelligence.pending.size());
	}
}
