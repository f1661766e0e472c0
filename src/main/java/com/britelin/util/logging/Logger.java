package com.britelin.util.logging;

import java.util.logging.Level;

/**
 * Logs through java.util.logging. Each message names where it comes from; a Throwable detail is
 * logged with its stack trace, any other detail is appended to the message.
 */
public class Logger {

	private final java.util.logging.Logger logger;

	private Logger(java.util.logging.Logger logger) {
		this.logger = logger;
	}

	public static Logger getLogger(String name) {
		return new Logger(java.util.logging.Logger.getLogger(name));
	}

	public void info(String where, String message, Object detail) {
		log(Level.INFO, where, message, detail);
	}

	public void error(String where, String message, Object detail) {
		log(Level.SEVERE, where, message, detail);
	}

	private void log(Level level, String where, String message, Object detail) {
		if (detail instanceof Throwable) {
			logger.logp(level, where, null, message, (Throwable) detail);
		} else if (detail != null) {
			logger.logp(level, where, null, message + ": " + detail);
		} else {
			logger.logp(level, where, null, message);
		}
	}
}
