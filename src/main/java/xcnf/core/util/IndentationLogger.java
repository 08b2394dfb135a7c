package xcnf.core.util;

import org.slf4j.Logger;

/**
 * A logger that indents its messages by the current level (two blanks a level), so the log of a
 * recursive process shows its depth.
 */
public class IndentationLogger {

	private final Logger logger;
	private int indentationLevel;

	public IndentationLogger(Logger logger) {
		this.logger = logger;
	}

	public void setIndentationLevel(int indentationLevel) {
		// Negative levels count as 0, since String.repeat throws for a negative count.
		this.indentationLevel = Math.max(0, indentationLevel);
	}

	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}

	/** Logs on trace level; the message is an slf4j format with <code>{}</code> placeholders. */
	public void trace(String format, Object... arguments) {
		// Checked first, so the indentation string is built only when trace is enabled.
		if (logger.isTraceEnabled()) {
			// The indentation goes in front of the format, and the arguments are filled in after
			// it.
			logger.trace("  ".repeat(indentationLevel) + format, arguments);
		}
	}
}
