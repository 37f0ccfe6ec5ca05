package org.zalsario.brownies.core.logback;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;

/**
 * Access to logback loggers, their levels and the console appender. The console level is the
 * level of the root logger, which decides what reaches the console.
 */
public class LogbackTools {

	static final String CONSOLE_APPENDER = "CONSOLE";
	static final String CONSOLE_PATTERN = "%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n";

	static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	static LoggerContext getContext() {
		return (LoggerContext) LoggerFactory.getILoggerFactory();
	}

	/**
	 * Returns the logger named after the calling class.
	 */
	public static Logger getLogger() {
		return getContext().getLogger(WALKER.getCallerClass());
	}

	/**
	 * Returns the logger named after the calling class, after making sure that the root logger
	 * writes to the console.
	 */
	public static Logger getConsoleLogger() {
		setConsoleAppender();
		return getContext().getLogger(WALKER.getCallerClass());
	}

	/**
	 * Returns the root logger.
	 */
	public static Logger getRootLogger() {
		return getContext().getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
	}

	/**
	 * Adds a console appender to the root logger if it has none.
	 */
	public static void setConsoleAppender() {
		Logger root = getRootLogger();
		for (var iter = root.iteratorForAppenders(); iter.hasNext();) {
			Appender<ILoggingEvent> appender = iter.next();
			if (appender instanceof ConsoleAppender) {
				return;
			}
		}
		LoggerContext ctx = getContext();
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(ctx);
		encoder.setPattern(CONSOLE_PATTERN);
		encoder.start();
		ConsoleAppender<ILoggingEvent> appender = new ConsoleAppender<>();
		appender.setContext(ctx);
		appender.setName(CONSOLE_APPENDER);
		appender.setEncoder(encoder);
		appender.start();
		root.addAppender(appender);
	}

	/**
	 * Returns the level of the console (the root logger).
	 */
	public static Level getConsoleLevel() {
		return getRootLogger().getLevel();
	}

	/**
	 * Sets the level of the console (the root logger).
	 */
	public static void setConsoleLevel(Level level) {
		getRootLogger().setLevel(level);
	}

	/**
	 * Returns the levels of all known loggers. A null level means the logger inherits its level.
	 */
	public static Map<Logger, Level> getLogLevels() {
		Map<Logger, Level> levels = new LinkedHashMap<>();
		for (Logger logger : getContext().getLoggerList()) {
			levels.put(logger, logger.getLevel());
		}
		return levels;
	}

	/**
	 * Sets the levels of the loggers.
	 */
	public static void setLogLevels(Map<Logger, Level> levels) {
		for (Map.Entry<Logger, Level> entry : levels.entrySet()) {
			entry.getKey().setLevel(entry.getValue());
		}
	}

}
