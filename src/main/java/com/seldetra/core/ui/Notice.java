package com.seldetra.core.ui;

import com.seldetra.core.log.FdbcLog;

import java.awt.GraphicsEnvironment;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shows a message to the user: in a window when one can be opened, otherwise
 * on the console.
 *
 * <p>The core itself has no UI toolkit. The window is opened reflectively, so
 * the core has no direct dependency on GUI code.
 */
public final class Notice {

	private static final Logger LOG = FdbcLog.of(Notice.class);

	private static final String WINDOW = "com.seldetra.core.ui.NoticeWindow";

	public static final String PROP_DISABLED = "fdbc.notices.disabled";

	/** The messages already shown, so each one is shown only once. */
	private static final Set<String> SEEN = ConcurrentHashMap.newKeySet();

	private Notice() {
	}

	/** Shows a message once; the same message is not raised twice. */
	public static void show(String title, String message) {
		if (message == null || message.isBlank()) {
			return;
		}
		// Boolean.getBoolean reads a system property, and only "true" (any case) suppresses
		// notices.
		if (Boolean.getBoolean(PROP_DISABLED)) {
			return;
		}
		// add is atomic, so two threads raising the same message show it once. The key is the
		// message alone, and the title is ignored. A message counts as seen even if showing it
		// then fails.
		if (!SEEN.add(message)) {
			return;
		}
		always(title, message);
	}

	/** Shows a message every time, without the once-only suppression. */
	public static void always(String title, String message) {
		if (message == null || message.isBlank()) {
			return;
		}
		if (Boolean.getBoolean(PROP_DISABLED)) {
			return;
		}
		// A headless JVM cannot open a window, so the reflective lookup is skipped.
		if (GraphicsEnvironment.isHeadless()) {
			toConsole(title, message);
			return;
		}

		// Throwable is caught so that a missing class or a linkage error also falls back to the
		// console.
		try {
			Class<?> window = Class.forName(WINDOW);
			window.getMethod("show", String.class, String.class).invoke(null, title, message);
		} catch (Throwable e) {
			// The display layer is optional after all; a message that cannot
			// be shown in a window still needs to be shown somehow.
			LOG.log(Level.FINE, "could not show a window, falling back to the console", e);
			toConsole(title, message);
		}
	}

	private static void toConsole(String title, String message) {
		System.err.println();
		System.err.println("=== " + (title == null || title.isBlank() ? "Fusion DB Connect" : title) + " ===");
		System.err.println(message);
		System.err.println();
	}

	/** Forgets the messages already shown. */
	static void reset() {
		SEEN.clear();
	}
}
