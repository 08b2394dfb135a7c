/*
 * Tests two behaviours of Global. One checks that task start and finish notifications reach
 * registered listeners in registration order, share a single event per notification and stop after
 * removal. The other checks that err, with no main frame and off the event dispatch thread, writes
 * the problem to standard error and rethrows it as an IllegalStateException.
 */
package xcnf.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XCNFSettingsConfigurator;

class GlobalTest {

	/**
	 * Every recording listener appends to the same two lists, so the calls list shows the order
	 * across all listeners.
	 */
	private static final class RecordingListener implements GlobalListener {
		private final String name;
		private final List<String> calls;
		private final List<GlobalEvent> events;

		RecordingListener(String name, List<String> calls, List<GlobalEvent> events) {
			this.name = name;
			this.calls = calls;
			this.events = events;
		}

		@Override
		public void taskStarted(GlobalEvent event) {
			calls.add(name + " started");
			events.add(event);
		}

		@Override
		public void taskFinished(GlobalEvent event) {
			calls.add(name + " finished");
			events.add(event);
		}
	}

	@Test
	void taskEventsReachTheListenersInRegistrationOrderWithOneEvent() {
		List<String> calls = new ArrayList<>();
		List<GlobalEvent> events = new ArrayList<>();
		List<GlobalListener> listeners = List.of(new RecordingListener("first", calls, events),
				new RecordingListener("second", calls, events), new RecordingListener("third", calls, events));
		listeners.forEach(Global::addGlobalListener);
		Object source = new Object();
		try {
			Global.fireTaskStarted(source);
			Global.fireTaskFinished(source);
		} finally {
			// Removal happens in finally so that a failed fire does not leave listeners registered
			// for other tests.
			listeners.forEach(Global::removeGlobalListener);
		}

		assertEquals(List.of("first started", "second started", "third started", "first finished",
				"second finished", "third finished"), calls);
		assertSame(source, events.get(0).getSource());
		// Index 2 is the third listener's start event, so both assertions together show one event
		// object passed to every listener.
		assertSame(events.get(0), events.get(2), "one event is shared by all listeners of a notification");

		calls.clear();
		Global.fireTaskStarted(source);
		assertTrue(calls.isEmpty(), "removed listeners are not notified");
	}

	@Test
	void errLogsTheProblemAndRethrowsItWhileItCannotBeShown() {
		// Settings are configured only if still unconfigured, so the test works both alone and
		// after others.
		if (!XCNFSettings.isConfigured()) {
			XCNFSettingsConfigurator.configurator().configure();
		}
		Exception failure = new Exception("database gone");
		PrintStream stderr = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		IllegalStateException rethrown;
		// A PrintStream with autoflush on the buffer captures what err logs; the original stream
		// is restored in finally.
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		try {
			// no main frame is set and the test does not run on the event dispatch thread
			rethrown = assertThrows(IllegalStateException.class,
					() -> Global.err(null, "Speichern fehlgeschlagen", failure));
		} finally {
			System.setErr(stderr);
		}

		assertSame(failure, rethrown.getCause());
		assertTrue(rethrown.getMessage().contains("Speichern fehlgeschlagen"), rethrown.getMessage());
		String logged = log.toString(StandardCharsets.UTF_8);
		assertTrue(logged.contains("Speichern fehlgeschlagen") && logged.contains("database gone"), logged);
	}
}
